/*
 * Loads and displays a still preview for a device in a VideoView's preview image, sizing its
 * aspect-ratio container to the shown bitmap. During an active call the image comes from the
 * call's snapshot loader; otherwise a snapshot is fetched from cache or device through
 * ControllerArchive, decoded, and shown unless live video already plays. A request key ties each
 * asynchronous result to the request that started it, and stop clears it.
 */
package ru.brinetia.intercom.ui._root.player.video_view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.evsaria.dev.android.tools.ToolsBitmap;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.android.views.views.layouts.LayoutAspectRatio;
import com.evsaria.dev.java.libs.debug.Debug;

import kotlin.Unit;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.archive.ControllerArchive;
import ru.brinetia.intercom.controllers.call.ControllerCall;
import ru.brinetia.intercom.models.Device;

public class LogicPreview {

    final ImageView image;

    private final VideoView videoView;
    private final LayoutAspectRatio container;

    /**
     * Timestamp of the latest archive request; zero means none is current, so any pending result
     * is dropped.
     */
    private long requestKey = 0;

    public LogicPreview(VideoView videoView) {
        this.videoView = videoView;

        image = videoView.findViewById(R.id.preview);
        container = videoView.findViewById(R.id.preview_container);

        container.setRatio(0, 0);
    }

    public void loadPreview(Device device) {

        if (ControllerCall.INSTANCE.getCurrentCall() != null) {

            // This path only sets the image; visibility and the container ratio are left as they
            // are.
            ControllerCall.INSTANCE.getCurrentCall().getLoaderSnapshot().get(bitmap -> {
                image.setImageBitmap(bitmap);
                return Unit.INSTANCE;
            });

        } else {
            long key = System.currentTimeMillis();
            requestKey = key;

            ControllerArchive.INSTANCE.captureSnapshotFromCashOrDevice(device, false, b -> {
                // Ignore results of a request that was superseded or stopped
                if (key != requestKey) return Unit.INSTANCE;
                // A missing snapshot, or live video already playing, hides the preview instead of
                // covering the player.
                if (b == null || (videoView.getPlayerView() != null && videoView.getPlayerView().isPlay())) {
                    hide();
                } else {

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Decoded to fit within 320 by 320 in RGB_565, which uses two bytes per pixel
                    // instead of four.
                    Bitmap bitmap = ToolsBitmap.INSTANCE.decode(b, 320, 320, bitmapOptions);

                    if (bitmap == null) {
                        hide();
                    } else {
                        image.setImageBitmap(bitmap);
                        show(ToolsView.INSTANCE.getANIMATION_TIME());
                    }
                }
                return Unit.INSTANCE;
            }, e -> {
                // Errors from superseded requests are dropped silently; only those of the current
                // request are logged.
                if (key != requestKey) return Unit.INSTANCE;
                Debug.INSTANCE.err(e);
                return Unit.INSTANCE;
            });
        }
    }

    public void hide() {
        hide(ToolsView.INSTANCE.getANIMATION_TIME());
    }

    public void show(Bitmap bitmap) {
        if (bitmap != null)
            image.setImageBitmap(bitmap);
        // A duration of 1 makes the preview appear almost at once, as when stop hands it the last
        // frame.
        show(1);
    }

    public void stop() {
        requestKey = 0;
    }

    private void hide(int duration) {
        // The ratio is updated before the alpha animation and again after it, so it follows the
        // visibility and drawable the image has once the animation ends.
        updateRatio();
        ToolsView.INSTANCE.toAlpha(image, duration, () -> {
            updateRatio();
            return Unit.INSTANCE;
        });
    }

    private void show(int duration) {
        updateRatio();
        ToolsView.INSTANCE.fromAlpha(image, duration, () -> {
            updateRatio();
            return Unit.INSTANCE;
        });
    }

    private void updateRatio() {
        // A visible 640x360 bitmap sets the container ratio to 640:360; a hidden image or a
        // non-bitmap drawable falls back to 0:0.
        if (image.getVisibility() == View.VISIBLE && image.getDrawable() != null && image.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            container.setRatio(bitmap.getWidth(), bitmap.getHeight());
        } else {
            container.setRatio(0, 0);
        }
    }
}
