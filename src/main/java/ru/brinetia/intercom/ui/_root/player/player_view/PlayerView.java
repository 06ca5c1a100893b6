/*
 * Shows a device's video in an aspect-ratio layout and plays its audio through a Track. Player
 * gets the Track as its audio-frame listener, so decoded audio reaches the Track's AudioTrack.
 * Each play() puts a fresh SurfaceView into the layout and hands its surface to Player once it is
 * created. Player events pass through onPlay, onError and onBuffer here, which resize the layout
 * to the video and forward to the callbacks set by setCallbacks. In the layout editor no player or
 * track is built and a 16:9 preview ratio is used.
 */
package ru.brinetia.intercom.ui._root.player.player_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evsaria.dev.android.views.views.layouts.LayoutAspectRatio;
import com.evsaria.dev.java.classes.callbacks.Callback;
import com.evsaria.dev.java.classes.callbacks.Callback1;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.libaecm.AEC;

public class PlayerView extends LayoutAspectRatio {

    private final Player player;
    private final Track track;
    private Callback onPlay;
    private Callback onError;
    private Callback1<Boolean> onBuffer;
    private boolean bufferization;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            setRatio(16, 9);
        } else {
            setRatio(0, 0);
        }

        if (!isInEditMode()) {
            track = new Track();
            player = new Player(track, this::onPlay, this::onError, this::onBuffer);
        } else {
            track = null;
            // Both stay null in edit mode, so only layout preview works and the playback methods
            // would throw.
            player = null;
        }

    }

    public void play(Device device) {

        // Mute is set on the Track, not the Player, so muted audio is still decoded and sent to
        // the echo canceller.
        setMute(device.isMute());

        // Ratio stays 0:0 until onPlay reports the real video size.
        setRatio(0, 0);
        player.play(device);
        // Rebuilds the AudioTrack for the current stream type.
        track.play();

        // Drops the previous SurfaceView; the new surface arrives later through surfaceCreated,
        // and Player.setSurface passes it to whichever instance is current at that moment.
        removeAllViews();

        SurfaceView surfaceView = new SurfaceView(getContext());
        addView(surfaceView, -1, -1);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setSurface(surfaceView.getHolder().getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

    }

    public void captureSnapshotAndRelease() {
        // Audio stops first, then the player is snapshotted or released.
        track.stop();
        player.captureSnapshotAndRelease();
    }

    private void onPlay() {
        // Runs on the first rendered frame, when the current instance reports its video size.
        setRatio(player.getBrinetiaMediaPlayer().getVideoWidth(), player.getBrinetiaMediaPlayer().getVideoHeight());
        if (onPlay != null) onPlay.callback();
    }

    private void onError() {
        if (onError != null) onError.callback();
    }

    private void onBuffer(boolean s) {
        // Latest buffering state, returned by isBufferization.
        bufferization = s;
        if (onBuffer != null) onBuffer.callback(s);
    }

    public void setMute(boolean muted) {
        track.setMute(muted);
    }

    public void setAlternateVideoStream(boolean alternateVideoStream) {
        player.setAlternateVideoStream(alternateVideoStream);
    }

    public void setCallbacks(Callback onPlay, Callback onError, Callback1<Boolean> onBuffer) {
        this.onPlay = onPlay;
        this.onError = onError;
        this.onBuffer = onBuffer;
    }

    public void setBuffer(int buffer) {
        player.setBuffer(buffer);
    }

    public boolean isBufferization() {
        return bufferization;
    }

    public AEC getEchoCanceller() {
        return track.getEchoCanceller();
    }

    public Player getPlayer() {
        return player;
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player.getBrinetiaMediaPlayer();
    }

    public boolean isMuted() {
        return track.isMuted();
    }

    public boolean isPlay() {
        return player.isPlay();
    }

    public Bitmap getSnapshot(int width) {
        return player.getSnapshot(width);
    }

    public Track getTrack() {
        return track;
    }
}
