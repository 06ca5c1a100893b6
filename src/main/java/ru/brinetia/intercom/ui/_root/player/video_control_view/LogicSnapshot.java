/*
 * Runs the snapshot button: a tap flashes a gate overlay, marks the bottom half of LayoutArc
 * active, and asks ControllerArchive to capture a frame from the player and archive it. Success
 * briefly shows a small preview; failure logs the error and shows a snackbar for three known
 * exception types. Both outcomes clear the arc highlight and make the button clickable again, so a
 * second capture cannot start before the first one finishes. Touching the capture button also
 * drives the arc's bottom focus highlight.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.evsaria.dev.android.tools.ToolsBitmap;
import com.evsaria.dev.android.tools.ToolsToast;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.android.views.views.ViewIcon;
import com.evsaria.dev.java.libs.debug.Debug;
import com.evsaria.dev.java.tools.ToolsThreads;

import kotlin.Unit;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.archive.ControllerArchive;
import ru.brinetia.intercom.controllers.archive.SnapshotEntity;
import ru.brinetia.intercom.controllers.archive.StorageNotFoundException;
import ru.brinetia.intercom.models.exceptions.OutOfFreeSpaceException;
import ru.brinetia.intercom.models.exceptions.TimeOutConnectionServerException;

public class LogicSnapshot {

    private final VideoController videoController;

    private final View vGate;
    private final ViewIcon vCapture;
    private final LayoutArc vArc;


    public LogicSnapshot(VideoController videoController, View view) {
        this.videoController = videoController;

        vGate = view.findViewById(R.id.gate);
        vCapture = view.findViewById(R.id.vSnapshotCapture);
        vArc = view.findViewById(R.id.layout_arc);

        vCapture.setOnClickListener(v -> captureSnapshot());
        vCapture.setOnTouched(t -> {
            vArc.setFocusBottom(t);
            return Unit.INSTANCE;
        });

        // The gate overlay appears only during the capture flash.
        vGate.setVisibility(View.GONE);
    }

    public void onPlayerStart() {
        vCapture.setEnabled(true);
        vCapture.setFocusable(true);
        vCapture.setClickable(true);
    }

    /**
     * Clickable is left unchanged here; onPlayerStart restores all three flags together.
     */
    public void stop() {
        vCapture.setEnabled(false);
        vCapture.setFocusable(false);
    }

    private void captureSnapshot() {
        // Fades the gate in over 100 ms and starts a 300 ms fade-out 120 ms later, giving a short
        // shutter flash.
        ToolsView.INSTANCE.fromAlpha(vGate, 100);
        ToolsThreads.INSTANCE.main(120, () -> {
            ToolsView.INSTANCE.toAlpha(vGate, 300);
            return Unit.INSTANCE;
        });
        // The button stays unclickable until onArchive or onError restores it.
        vCapture.setClickable(false);
        vArc.setActiveBottom(true);
        ControllerArchive.INSTANCE.captureSnapshotFromPlayerAndArchive(videoController.getDevice(), videoController.getVideoView().getBrinetiaPlayer(), true, entity -> {
            onArchive(entity);
            return Unit.INSTANCE;
        }, e -> {
            onError(e);
            return Unit.INSTANCE;
        });
    }

    private void onArchive(SnapshotEntity entity) {
        vCapture.setClickable(true);
        vArc.setActiveBottom(false);

        // The preview view may be absent, in which case only the button and arc state are
        // restored.
        ImageView vSnapshotMini = videoController.getVideoView().findViewById(R.id.snapshot_mini);

        if (vSnapshotMini != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel, half of ARGB_8888, and 320 by 320 is passed as the
            // decode size.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            vSnapshotMini.setImageBitmap(ToolsBitmap.INSTANCE.decode(entity.getData(), 320, 320, options));
            ToolsView.INSTANCE.fromAlpha(vSnapshotMini);
            // After 600 ms the preview fades out and its bitmap is cleared only when the fade
            // ends.
            ToolsThreads.INSTANCE.main(600, () -> {
                ToolsView.INSTANCE.toAlpha(vSnapshotMini, () -> {
                    vSnapshotMini.setImageBitmap(null);
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });
        }

    }

    private void onError(Exception e) {
        vArc.setActiveBottom(false);
        vCapture.setClickable(true);
        Debug.INSTANCE.err(e);
        // Any other exception is only logged, with no snackbar.
        if (e instanceof OutOfFreeSpaceException) {
            ToolsToast.INSTANCE.showSnackIfLocked(vGate, R.string.archive_error_snapshot_out_of_free_space);
        } else if (e instanceof TimeOutConnectionServerException) {
            ToolsToast.INSTANCE.showSnackIfLocked(vGate, R.string.snapshot_error_snapshot_time_out_request);
        } else if (e instanceof StorageNotFoundException) {
            ToolsToast.INSTANCE.showSnackIfLocked(vGate, R.string.app_error_storage_not_found);
        }
    }


}
