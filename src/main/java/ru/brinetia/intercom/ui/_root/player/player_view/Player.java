/*
 * Plays a device's RTSP stream through BrinetiaMediaPlayer and rebuilds the player on each play()
 * and on disconnects. play() configures a new instance from the stored mute, buffer, surface and
 * alternate-stream settings. It starts cloud devices at once and waits for ToolsNetwork.hasLocalIp
 * to choose the protocol for the others. Player events come back through onCallback, which turns
 * them into reconnects or into onError, onPlay and onBuffer calls. isPlay is true only from the
 * first rendered video frame until stop or snapshot release.
 */
package ru.brinetia.intercom.ui._root.player.player_view;

import android.graphics.Bitmap;
import android.view.Surface;

import com.evsaria.dev.java.classes.callbacks.Callback;
import com.evsaria.dev.java.classes.callbacks.Callback1;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.controllers.archive.ControllerArchive;
import ru.brinetia.intercom.controllers.cloud.ControllerCloud;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.intercom.support.ToolsNetwork;

/**
 * Wraps one BrinetiaMediaPlayer at a time; each play() replaces it, and callbacks from a replaced
 * instance are ignored by identity checks.
 */
public class Player {

    private final BrinetiaMediaPlayer.OnAudioFrameListener audioFrameListener;
    private final Callback onPlay;
    private final Callback onError;
    private final Callback1<Boolean> onBuffer;

    /**
     * Current instance; null after stop() or captureSnapshotAndRelease(), so getters can return
     * null.
     */
    private BrinetiaMediaPlayer player;
    private boolean muted;
    private boolean alternateVideoStream = false;
    private boolean isPlay = false;
    private Device device;
    /**
     * Buffer length applied by play(); setBuffer changes only the next play().
     */
    private int buffer = 500;
    private Surface surface;

    public Player(BrinetiaMediaPlayer.OnAudioFrameListener audioFrameListener, Callback onPlay, Callback onError, Callback1<Boolean> onBuffer) {
        this.audioFrameListener = audioFrameListener;
        this.onPlay = onPlay;
        this.onError = onError;
        this.onBuffer = onBuffer;
    }

    public void play(Device device) {
        // Releases the previous instance first, so its late callbacks fail the identity check in
        // onCallback.
        stop();
        this.device = device;
        player = new BrinetiaMediaPlayer();
        player.setCustomAudioProcession();
        player.setConnectTimeout(6000);
        player.setReciveTimeout(10000);
        player.setOnAudioFrameListener(audioFrameListener);
        player.setOnErrorListener(this::onCallback);
        player.setOnInfoListener(this::onCallback);
        player.setBufferLength(buffer);
        player.setMute(muted);
        if (surface != null) player.setSurface(surface);

        // Local copy taken before the asynchronous local-IP check, so the lambda can tell whether
        // this instance is still current when the answer arrives.
        BrinetiaMediaPlayer player = this.player;

        if (ControllerCloud.INSTANCE.isCloud(device)) {
            // Cloud devices always use protocol 201 and send the device's cloud proxy value in the
            // X-Requested-Signature header.
            this.player.setPrimaryProtocol(201);

            HashMap<String, ArrayList<String>> map = new HashMap<>();
            map.put("X-Requested-Signature", new ArrayList<String>() {
                {
                    add(device.getCloudProxy());
                }
            });

            // Stream index 1 when the alternate stream is selected, otherwise the device's own
            // stream.
            this.player.setUrlWithHeaders(device.getRtspUrl(alternateVideoStream ? 1 : device.getStream()), map);
            this.player.play();

        } else {
            ToolsNetwork.hasLocalIp(device, isLocal -> {
                // ignore the result if the player was replaced meanwhile
                if (player != this.player) return;
                // Protocol 200 for a site-local server address and 201 otherwise, which includes a
                // failed resolution.
                this.player.setPrimaryProtocol(isLocal ? 200 : 201);
                this.player.setUrl(device.getRtspUrl(alternateVideoStream ? 1 : device.getStream()));
                this.player.play();
            });
        }

    }

    public void stop() {

        if (player != null) {
            isPlay = false;
            player.release();
            player = null;
        }

    }

    public void setSurface(Surface surface) {
        // Kept so that the next play() attaches it to the new instance.
        this.surface = surface;
        if (player != null)
            player.setSurface(surface);
    }

    public void captureSnapshotAndRelease() {

        if (isPlay) {

            // Muted before hand-off so the instance being archived makes no sound.
            player.setMute(true);
            BrinetiaMediaPlayer player = this.player;
            isPlay = false;

            // Detaching before the archive call makes onCallback ignore this instance and keeps
            // stop() from releasing it early; the archive callbacks release it on success and on
            // error.
            this.player = null;
            ControllerArchive.INSTANCE.captureSnapshotFromPlayerAndArchive(device, player, false, snapshotEntity -> {
                player.release();
                return Unit.INSTANCE;
            }, e -> {
                player.release();
                return Unit.INSTANCE;
            });

        } else {
            // No frame has rendered yet, so there is nothing to capture; the player is just
            // released.
            stop();
        }
    }


    private void onCallback(BrinetiaMediaPlayer player, int what) {

        // Drops events from replaced or released instances.
        if (this.player != player) return;
        switch (what) {
            case BrinetiaMediaPlayer.MEDIA_INFO_RENDERING_STOP:
            case BrinetiaMediaPlayer.MEDIA_ERROR_DISCONNECT: {
                // Both cases rebuild the player for the same device, so playback keeps retrying
                // with no limit.
                play(device);
                return;
            }
            case BrinetiaMediaPlayer.MEDIA_ERROR_CONNECT: {
                // A connect failure is not retried; the player is released and the error is
                // reported.
                stop();
                if (onError != null) onError.callback();
                return;
            }
            case BrinetiaMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                isPlay = true;
                if (onPlay != null) onPlay.callback();
                return;
            }
            case BrinetiaMediaPlayer.MEDIA_INFO_BUFFERING_START: {
                onBuffer.callback(true);
                return;
            }

            case BrinetiaMediaPlayer.MEDIA_INFO_BUFFERING_END: {
                onBuffer.callback(false);
                return;
            }
        }
    }

    public void setAlternateVideoStream(boolean alternateVideoStream) {
        // Read only by play(), so it takes effect on the next play().
        this.alternateVideoStream = alternateVideoStream;
    }

    public void setMute(boolean muted) {
        this.muted = muted;
        if (player != null) player.setMute(muted);
    }

    public void setBuffer(int buffer) {
        this.buffer = buffer;
    }

    public BrinetiaMediaPlayer getBrinetiaMediaPlayer() {
        return player;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public Bitmap getSnapshot(int width) {
        // Uses the current instance, which is null after stop().
        return getSnapshot(player, width);
    }

    public Bitmap getSnapshot(BrinetiaMediaPlayer player, int width) {
        // Returns null until the stream has reported its dimensions.
        if (player.getVideoHeight() <= 0 || player.getVideoWidth() <= 0) return null;
        // Height keeps the video's aspect ratio and multiplies before dividing: width 640 on
        // 1280x720 video gives 640*720/1280 = 360.
        return player.getSnapshot(width, width * player.getVideoHeight() / player.getVideoWidth());
    }

    public boolean isAlternateVideoStream() {
        return alternateVideoStream;
    }
}
