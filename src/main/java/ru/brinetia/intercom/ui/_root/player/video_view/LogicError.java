/*
 * Controls the error overlay of a VideoView: a no-video container and a fog view, both hidden at
 * construction, then shown and hidden together through ToolsView's alpha helpers, with a retry
 * button that runs the owner's callback. The visible flag records the last show or hide so the
 * owner can replay the error state to a listener set later.
 */
package ru.brinetia.intercom.ui._root.player.video_view;

import android.view.View;

import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.java.classes.callbacks.Callback;

import ru.brinetia.intercom.R;

public class LogicError {

    private final View noVideoContainer;
    private final View errorFogView;

    private boolean visible = false;

    public LogicError(VideoView view, Callback callback) {
        noVideoContainer = view.findViewById(R.id.no_video);
        errorFogView = view.findViewById(R.id.error_fog_view);

        view.findViewById(R.id.vRetry).setOnClickListener(v -> callback.callback());

        noVideoContainer.setVisibility(View.GONE);
        errorFogView.setVisibility(View.GONE);
    }

    public void show() {
        visible = true;
        ToolsView.INSTANCE.fromAlpha(noVideoContainer);
        ToolsView.INSTANCE.fromAlpha(errorFogView);

    }

    public void hide() {
        visible = false;
        ToolsView.INSTANCE.toAlpha(noVideoContainer);
        ToolsView.INSTANCE.toAlpha(errorFogView);
    }

    public boolean isVisible() {
        return visible;
    }
}
