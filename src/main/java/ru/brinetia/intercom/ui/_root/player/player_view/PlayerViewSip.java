/*
 * Shows SDP-described video from a PlayerSip in an aspect-ratio layout, with no audio. play()
 * resets the ratio, starts PlayerSip and swaps in a new SurfaceView whose surface reaches the
 * player once created. When the first frame renders, onPlay resizes the layout to the video and
 * calls the listener set by setOnPlay. In the layout editor no player is built and a 16:9 preview
 * ratio is shown.
 */
package ru.brinetia.intercom.ui._root.player.player_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evsaria.dev.android.views.views.layouts.LayoutAspectRatio;
import com.evsaria.dev.java.classes.callbacks.Callback;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.models.Device;

public class PlayerViewSip extends LayoutAspectRatio {

    private Callback onPlay;
    private Callback onError;

    private final PlayerSip player;

    public PlayerViewSip(Context context) {
        this(context, null);
    }

    public PlayerViewSip(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            setRatio(16, 9);
        } else {
            setRatio(0, 0);
        }

        if (!isInEditMode()) {
            player = new PlayerSip(this::onPlay, this::onError);
        } else {
            // Null only in edit mode; the playback methods need a real player.
            player = null;
        }

    }

    public void play(Device device, String sdpVideo) {

        // Ratio stays 0:0 until onPlay learns the video size.
        setRatio(0, 0);
        player.play(device, sdpVideo);

        // Replaces the previous SurfaceView; its surface is attached later through surfaceCreated.
        removeAllViews();

        SurfaceView surfaceView = new SurfaceView(getContext());
        addView(surfaceView, -1, -1);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // PlayerSip also stores the surface, so a reconnect reattaches it.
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
        player.captureSnapshotAndRelease();
    }

    private void onPlay() {
        // Runs on the first rendered frame, when the current player reports its size.
        setRatio(player.getBrinetiaMediaPlayer().getVideoWidth(), player.getBrinetiaMediaPlayer().getVideoHeight());
        if (onPlay != null) onPlay.callback();
    }

    private void onError() {
        if (onError != null) onError.callback();
    }

    public void setOnPlay(Callback onPlay) {
        this.onPlay = onPlay;
    }

    public void setOnError(Callback onError) {
        this.onError = onError;
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player.getBrinetiaMediaPlayer();
    }

    public boolean isPlay() {
        return player.isPlay();
    }

}
