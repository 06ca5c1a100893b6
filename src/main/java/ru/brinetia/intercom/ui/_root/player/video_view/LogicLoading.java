/*
 * Shows or hides the progress indicator of a VideoView through ToolsView's alpha helpers; it
 * starts hidden and keeps no state of its own, so calling toggleVisible(true) twice simply repeats
 * the show call.
 */
package ru.brinetia.intercom.ui._root.player.video_view;

import android.view.View;

import com.evsaria.dev.android.tools.ToolsView;

import ru.brinetia.intercom.R;

public class LogicLoading {

    private final View loadingView;

    public LogicLoading(VideoView view) {
        loadingView = view.findViewById(R.id.progress);
        loadingView.setVisibility(View.GONE);
    }

    public void toggleVisible(boolean isVisible) {
        if (isVisible) {
            show();
        } else {
            hide();
        }
    }

    private void hide() {
        ToolsView.INSTANCE.toAlpha(loadingView);
    }

    private void show() {
        ToolsView.INSTANCE.fromAlpha(loadingView);
    }
}
