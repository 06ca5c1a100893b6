/*
 * Adapts the PlayerView found in a VideoView to the owner's callbacks, forwarding play, stop,
 * buffer and stream settings and exposing playback state and snapshots.
 */
package ru.brinetia.intercom.ui._root.player.video_view;

import android.graphics.Bitmap;
import android.view.View;

import com.evsaria.dev.java.classes.callbacks.Callback;
import com.evsaria.dev.java.classes.callbacks.Callback1;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.intercom.ui._root.player.player_view.PlayerView;

public class LogicPlayer {

    private final PlayerView playerView;
    private final Callback onPayerStart;

    public LogicPlayer(VideoView view, Callback onPayerStart, Callback onError, Callback1<Boolean> onBuffer) {
        this.onPayerStart = onPayerStart;
        playerView = view.findViewById(R.id.player);
        // The start callback is routed through this class's onPayerStart so the player view is
        // made visible before the owner hears of the start; error and buffer callbacks go straight
        // through.
        this.playerView.setCallbacks(this::onPayerStart, onError, onBuffer);
    }

    public void play(Device device) {
        playerView.play(device);
    }

    private void onPayerStart() {
        playerView.setVisibility(View.VISIBLE);
        onPayerStart.callback();
    }

    public void stop() {
        playerView.captureSnapshotAndRelease();
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public boolean isPlay() {
        return playerView.isPlay();
    }

    public Bitmap getFrame() {
        // Gives a snapshot at size 320 only while playing and null otherwise; VideoView.stop hands
        // this to the preview, which keeps its current image on null.
        return isPlay() ? playerView.getSnapshot(320) : null;
    }

    public void setAlternateVideoStream(boolean possible) {
        playerView.setAlternateVideoStream(possible);
    }

    public void setBuffer(int bufferTime) {
        playerView.setBuffer(bufferTime);
    }
}
