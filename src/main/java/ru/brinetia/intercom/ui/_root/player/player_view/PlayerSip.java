/*
 * Plays video described by local SDP text through BrinetiaMediaPlayer, one instance at a time like
 * Player, but with no audio-frame forwarding, buffering events or stream choice. play() stores the
 * device and SDP so onCallback can rebuild the player with them after a disconnect or rendering
 * stop. Identity checks drop events from replaced instances. captureSnapshotAndRelease detaches a
 * rendering player and leaves its release to the archive callbacks.
 */
package ru.brinetia.intercom.ui._root.player.player_view;

import android.view.Surface;

import com.evsaria.dev.java.classes.callbacks.Callback;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.controllers.archive.ControllerArchive;
import ru.brinetia.intercom.models.Device;

public class PlayerSip {

    private final Callback onPlay;
    private final Callback onError;

    private BrinetiaMediaPlayer player;
    private boolean isPlay = false;
    private Device device;
    private String localSDPVideo;
    private Surface surface;

    public PlayerSip(Callback onPlay, Callback onError) {
        this.onPlay = onPlay;
        this.onError = onError;
    }

    public void play(Device device, String localSDPVideo) {
        // Releases any earlier instance, so its later callbacks fail the identity check.
        stop();
        this.device = device;
        this.localSDPVideo = localSDPVideo;
        player = new BrinetiaMediaPlayer();
        player.setCustomAudioProcession();
        player.setConnectTimeout(6000);
        player.setReciveTimeout(10000);
        player.setOnErrorListener(this::onCallback);
        player.setOnInfoListener(this::onCallback);
        // Fixed buffer of 200, while Player's buffer can be set and defaults to 500.
        player.setBufferLength(200);
        if (surface != null) player.setSurface(surface);

        // The source is the SDP text rather than a URL.
        player.setSdp(localSDPVideo);
        player.play();
    }

    public void stop() {

        if (player != null) {
            isPlay = false;
            player.release();
            player = null;
        }

    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null)
            player.setSurface(surface);
    }

    public void captureSnapshotAndRelease() {

        if (isPlay) {

            BrinetiaMediaPlayer player = this.player;
            isPlay = false;
            // Detached so onCallback ignores it and stop() does not release it; the archive
            // callbacks release it on success or error.
            this.player = null;

            if (device != null) {
                ControllerArchive.INSTANCE.captureSnapshotFromPlayerAndArchive(device, player, false, snapshotEntity -> {
                    player.release();
                    return Unit.INSTANCE;
                }, e -> {
                    player.release();
                    return Unit.INSTANCE;
                });
            }


        } else {
            stop();
        }
    }


    private void onCallback(BrinetiaMediaPlayer player, int what) {

        if (this.player != player) return;
        // Buffering events are not handled here and fall through.
        switch (what) {
            case BrinetiaMediaPlayer.MEDIA_INFO_RENDERING_STOP:
            case BrinetiaMediaPlayer.MEDIA_ERROR_DISCONNECT: {
                // Reconnects with the same stored device and SDP.
                play(device, localSDPVideo);
                return;
            }
            case BrinetiaMediaPlayer.MEDIA_ERROR_CONNECT: {
                stop();
                if (onError != null) onError.callback();
                return;
            }
            case BrinetiaMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                isPlay = true;
                if (onPlay != null) onPlay.callback();
                return;
            }
        }
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player;
    }

    public boolean isPlay() {
        return isPlay;
    }

}
