/*
 * Plays received audio frames through an AudioTrack whose stream type follows how the phone is
 * used. It uses the voice-call stream when a Bluetooth headset is connected or the phone is held
 * to the ear, and the music stream otherwise. play() always tears down and rebuilds the
 * AudioTrack, SCO state and proximity listener, and the proximity callback calls play() again
 * whenever the wanted stream type changes. onAudioFrameReceive sends each frame to the echo
 * canceller, to the onFrame listener and, unless muted, to the AudioTrack. Writes and rebuilds
 * share the instance lock. Volume keys act on the current stream type.
 */
package ru.brinetia.intercom.ui._root.player.player_view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.view.KeyEvent;

import com.evsaria.dev.android.app.SupAndroid;
import com.evsaria.dev.android.libs.screens.navigator.Navigator;
import com.evsaria.dev.android.utils.UtilsProximity;
import com.evsaria.dev.java.classes.callbacks.Callback1;
import com.evsaria.dev.java.classes.items.Item;
import com.evsaria.dev.java.tools.ToolsMapper;
import com.evsaria.dev.java.tools.ToolsThreads;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.app.Constants;
import ru.brinetia.intercom.ui.call.ActivityCall;
import ru.brinetia.intercom.ui.video.ScreenVideo;
import ru.brinetia.libaecm.AEC;

public class Track extends ActivityCall implements BrinetiaMediaPlayer.OnAudioFrameListener {

    /**
     * Public and set to null on release; replaced on every play() while no headset is connected.
     */
    public UtilsProximity proximity;
    private boolean muted;

    private AudioTrack track;
    private Callback1<byte[]> onFrame;

    /**
     * Stream type wanted by the latest headset or proximity reading; play() copies it into
     * currentStreamType.
     */
    private int nextStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Starts at 0, which is also the value of STREAM_VOICE_CALL.
     */
    private int currentStreamType = 0;

    private int defaultAudioMode = AudioManager.MODE_NORMAL;

    private final AudioManager audioManager;
    private final AEC echoCanceller;
    /**
     * Time in milliseconds of the last proximity reading; 0 until the first one.
     */
    private final Item<Long> proxyLastUpdateTime = new Item<>(0L);

    public Item<Long> getProximityTime() {
        return proxyLastUpdateTime;
    }

    public Track() {

        audioManager = (AudioManager) SupAndroid.INSTANCE.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        echoCanceller = new AEC(Constants.INSTANCE.getEchoSampleRate(), Constants.INSTANCE.getEchoMode());

        if (checkBluetooth()) {
            nextStreamType = AudioManager.STREAM_VOICE_CALL;
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }

        // With no headset, STREAM_MUSIC differs from 0 and play() runs here. With a headset,
        // STREAM_VOICE_CALL equals 0, so playback waits for an explicit play().
        if (nextStreamType != currentStreamType) {
            play();
        }

    }

    /* checks whether a bluetooth headset is connected */

    private boolean checkBluetooth() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null
                &&
                BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
    }

    public void play() {

        currentStreamType = nextStreamType;
        // stop() also turns SCO off and releases the proximity sensor, so SCO is turned back on
        // here while a headset is connected.
        stop();
        if (checkBluetooth()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        // Locked so onAudioFrameReceive never writes to a track while it is being swapped.
        synchronized (this) {
            // 8000 Hz mono 16-bit PCM in stream mode, with the smallest buffer the platform allows
            // for that format.
            track = new AudioTrack(currentStreamType, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            track.play();
        }
        // if no bluetooth headset is connected, we use the proximity sensor
        if (!checkBluetooth()) {
            proximity = new UtilsProximity(near -> {
                // The sensor is released when the video screen is not current, on Android 5.1 or
                // older, or while the activity is hidden; the reading that triggered this is still
                // applied below.
                if (!isCurrentOnlineDevice() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || !SupAndroid.INSTANCE.getActivityIsVisible()) {
                    if (proximity != null) {
                        proximity.release();
                        proximity = null;
                    }
                }
                proxyLastUpdateTime.setA(System.currentTimeMillis());
                if (near) {
                    nextStreamType = AudioManager.STREAM_VOICE_CALL;
                    // Near the ear, the voice-call stream is used with the speakerphone off.
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    nextStreamType = AudioManager.STREAM_MUSIC;
                }

                // A change rebuilds the track; play() releases this proximity listener and
                // registers a new one.
                if (nextStreamType != currentStreamType)
                    play();

                return Unit.INSTANCE;
            });
        }

    }

    private boolean isCurrentOnlineDevice() {
        return Navigator.INSTANCE.getCurrent() instanceof ScreenVideo;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Changes the volume of the stream actually in use and consumes the key.
            audioManager.adjustStreamVolume(currentStreamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(currentStreamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Also consumes volume key releases, matching onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return false;
    }

    public void stop() {

        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }

        if (proximity != null) {
            proximity.release();
            proximity = null;
        }
        synchronized (this) {
            if (track != null) {
                track.release();
                track = null;
            }
        }

    }

    @Override
    public void onAudioFrameReceive(final short[] smps) {

        // Null or empty frames are dropped before they reach the echo canceller.
        if (smps == null || smps.length == 0) return;

        // Every frame goes to the echo canceller, whether muted or not.
        echoCanceller.farendBuffer(smps, smps.length);

        if (onFrame != null)
            ToolsThreads.INSTANCE.main(() -> {
                // onFrame is checked again inside the posted lambda because it may be cleared
                // before the lambda runs.
                if (onFrame != null) onFrame.callback(ToolsMapper.INSTANCE.toBytes(smps));
                return Unit.INSTANCE;
            });

        synchronized (this) {
            // Frames that arrive while muted, between rebuilds or when the track is not playing
            // are discarded, not queued.
            if (!muted && track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                track.write(smps, 0, smps.length);
        }

    }


    public void setOnFrame(Callback1<byte[]> onFrame) {
        this.onFrame = onFrame;
    }

    public void setMute(boolean muted) {
        // Only gates the writes in onAudioFrameReceive; the AudioTrack keeps running.
        this.muted = muted;
    }

    public AEC getEchoCanceller() {
        return echoCanceller;
    }

    public boolean isMuted() {
        return muted;
    }
}
