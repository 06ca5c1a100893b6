/*
 * Records the shown stream to an MP4 file and hands it to the archive. Subclasses supply the
 * player, a callback with video parameters, and the input and output audio frame callbacks. start
 * waits for startCapture to report VideoInfo, then builds a MediaRecorder with one AAC stream
 * mixed from the two audio sources and one video stream fed with already encoded frames from the
 * player. stopCapture resets the UI and the timer. It then releases the recorder and, once the
 * file is written, archives it under the device name or deletes it. Both audio and video frames
 * are dropped until the first key frame arrives.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.media.MediaFormat;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.evsaria.dev.android.app.SupAndroid;
import com.evsaria.dev.android.tools.ToolsToast;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.android.utils.UtilsMetadata;
import com.evsaria.dev.android.views.views.ViewCircleImage;
import com.evsaria.dev.android.views.views.ViewIcon;
import com.evsaria.dev.brinetia.medea_recorder.MediaAudioMuxer;
import com.evsaria.dev.brinetia.medea_recorder.MediaRecorder;
import com.evsaria.dev.brinetia.medea_recorder.MediaRecorderCodecStream;
import com.evsaria.dev.brinetia.medea_recorder.MediaRecorderNoCodecStream;
import com.evsaria.dev.brinetia.medea_recorder.MediaRecorderStream;
import com.evsaria.dev.java.classes.Subscription;
import com.evsaria.dev.java.classes.callbacks.Callback1;
import com.evsaria.dev.java.classes.items.Item;
import com.evsaria.dev.java.classes.items.Switcher;
import com.evsaria.dev.java.libs.debug.Debug;
import com.evsaria.dev.java.tools.ToolsText;
import com.evsaria.dev.java.tools.ToolsThreads;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.archive.ControllerArchive;
import ru.brinetia.intercom.controllers.crashlytics.ControllerCrashlytics;
import ru.brinetia.intercom.models.Device;

public abstract class LogicVideoCapture {

    public final static int DEF_FRAME_RATE = 60;
    public final static int DEF_I_FRAME_INTERVAL = 20;
    public final static int DEF_BIT_RATE = 1600;

    protected final ViewIcon vCapture;
    /**
     * Not assigned in this class. A subclass must set these before start, since startTimer uses
     * them without null checks.
     */
    protected View vTimeContainer;
    protected TextView vTime;
    protected ViewCircleImage vTimeIcon;
    private final LayoutArc vArc;
    private MediaRecorder recorder;
    private Subscription subscriptionTimer;
    /**
     * Set by onPlayerStart; its name labels the archived video, so recording before that call
     * fails when saving.
     */
    private Device deviceEntity;

    public LogicVideoCapture(View bCapture) {

        vCapture = bCapture.findViewById(R.id.video_capture);
        vArc = bCapture.findViewById(R.id.layout_arc);

        // Touching the capture icon moves the arc's top focus to it.
        vCapture.setOnTouched(v -> {
            vArc.setFocusTop(v);
            return Unit.INSTANCE;
        });

    }

    public void onPlayerStart(Device device) {
        deviceEntity = device;
        vCapture.setEnabled(true);
        vArc.setEnabled(true);
    }

    public void toggleStart() {
        // Recording needs API level 18 or newer. Otherwise this toggles between stopping an active
        // recorder and starting a new one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ToolsToast.INSTANCE.show(R.string.app_not_support_on_device);
        else if (recorder != null) stopCapture();
        else start();
    }


    public void stop() {
        if (vArc != null) vArc.setEnabled(false);
        if (vCapture != null) vCapture.setEnabled(false);
        stopCapture();
    }

    protected void onCaptureError(Throwable t) {
        Debug.INSTANCE.err(t);
        stopCapture();
        // Errors whose message contains ERROR_NO_FRAMES are logged and stop capture but show no
        // toast.
        if (t.getMessage() == null || !t.getMessage().contains("ERROR_NO_FRAMES")) ToolsToast.INSTANCE.show(R.string.app_error_unknown);
    }

    /**
     * Joins every line of /proc/cpuinfo into one string and tests it for the fixed hardware
     * marker; the result selects the video format in start.
     */
    private boolean getCPUInfo() throws IOException {
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BufferedReader br = new BufferedReader(fr, 8192);
        String line;
        String ruslt = null;
        while ((line = br.readLine()) != null)
            ruslt += line;

        return ruslt.contains("Hardware\t: MT");

    }

    public void start() {

        // Clears any earlier recorder before waiting for the subclass; the callback stops again in
        // case one was started meanwhile.
        stopCapture();

        startCapture(info -> {
            try {
                stopCapture();

                // A unique cache file named by the current time in milliseconds; stopCapture's
                // onStop deletes or archives it.
                File file = new File(SupAndroid.INSTANCE.getAppContext().getCacheDir(), System.currentTimeMillis() + ".mp4");
                recorder = new MediaRecorder(file);
                recorder.setOnError(e -> onCaptureError(e));

                vArc.setActiveTop(true);
                vCapture.setImageResource(R.drawable.ic_stop_red_900_24dp);
                vCapture.setPadding((int) ToolsView.INSTANCE.dpToPx(8), (int) ToolsView.INSTANCE.dpToPx(8), (int) ToolsView.INSTANCE.dpToPx(8), (int) ToolsView.INSTANCE.dpToPx(8));
                ToolsView.INSTANCE.fromAlpha(vTimeContainer);

                startTimer();

                // Two streams are added below, one per audio direction; the muxer mixes them into
                // the single AAC stream.
                MediaAudioMuxer audioMuxer = new MediaAudioMuxer(640, 50, 40, 32);
                // Shared by the audio and video callbacks, and false until the first key frame, so
                // the file begins with a decodable frame.
                Item<Boolean> started = new Item(false);

                // Mono AAC at 8000 Hz sample rate and 128000 bit rate; the encoder is inside the
                // codec stream.
                int audioStream = recorder.addStream(new MediaRecorderCodecStream(MediaRecorderStream.instanceAudio(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 128_000, 1)));
                int videoStream;

                // When the marker matches, the format is built from the player's size with fixed
                // codec config buffers and ignores info; otherwise info supplies bitrate, frame
                // rate and key interval.
                if (getCPUInfo()) {
                    byte[] sps = new byte[]{0, 0, 0, 1, 103, 66, -64, 10, -90, 17, 17, -24, 64, 0, 0, -6, 64, 0, 58, -104, 35, -60, -119, -124, 96};
                    byte[] pps = new byte[]{0, 0, 0, 1, 104, -56, 66, 15, 19, 32};
                    MediaFormat videoMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getPlayer().getVideoWidth(), getPlayer().getVideoHeight());
                    videoMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                    videoMediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                    videoStream = recorder.addStream(new MediaRecorderNoCodecStream(videoMediaFormat));
                } else {
                    videoStream = recorder.addStream(new MediaRecorderNoCodecStream(
                            MediaRecorderStream.instanceVideo(
                                    MediaFormat.MIMETYPE_VIDEO_AVC, getPlayer().getVideoWidth(), getPlayer().getVideoHeight(),
                                    info.bitrate, info.frameRate, info.keyInterval, 0
                            )
                    ));
                }

                MediaAudioMuxer.Stream audioMuxerStreamI = audioMuxer.addStream();
                MediaAudioMuxer.Stream audioMuxerStreamO = audioMuxer.addStream();

                recorder.setAudioMuxer(audioMuxer);
                // Started before any frame callback is set, so addFrame only sees a started
                // recorder; the null check drops frames that arrive after stopCapture.
                recorder.start();

                audioMuxer.setOnFrame(frame -> {
                    if (started.getA()) if (recorder != null && recorder.isStarted()) recorder.addFrame(audioStream, frame, false);
                });
                setInputAudioCallback(frame -> audioMuxerStreamI.addFrame(frame));
                setOutputAudioCallback(frame -> audioMuxerStreamO.addFrame(frame));

                getPlayer().setOnVideoEncodeFrameListener((frame, id, isKey) -> {
                    // Once true it stays true: a key frame switches recording on for both streams.
                    started.setA(started.getA() || isKey);
                    if (started.getA()) if (recorder != null && recorder.isStarted()) recorder.addFrame(videoStream, frame, isKey);
                });

                // Enabled last, after the recorder and the frame listener are ready.
                getPlayer().setEncodeVideoProcession(true);
            } catch (Exception e) {
                onCaptureError(e);
            }
        });
    }


    /**
     * Safe to call with no recorder; the UI and timer reset runs each time. The constructor fields
     * are null-checked because the subclass lifecycle may call this early.
     */
    public void stopCapture() {

        if (vArc != null) vArc.setActiveTop(false);
        if (vCapture != null) {
            vCapture.setImageResource(R.drawable.shape_circle_red_900);
            vCapture.setPadding((int) ToolsView.INSTANCE.dpToPx(12), (int) ToolsView.INSTANCE.dpToPx(12), (int) ToolsView.INSTANCE.dpToPx(12), (int) ToolsView.INSTANCE.dpToPx(12));
        }
        if (vTimeContainer != null) ToolsView.INSTANCE.toAlpha(vTimeContainer);
        if (subscriptionTimer != null) {
            subscriptionTimer.unsubscribe();
            subscriptionTimer = null;
        }

        if (recorder != null) {

            // Registered before stopAndRelease so the finished file is handled. Example: a 1.5 s
            // recording fails the more-than-2000 ms check and is deleted, while a 3 s one is
            // archived.
            recorder.setOnStop(file -> {

                boolean isSave = false;

                try {
                    if (file.exists() && file.length() > 0) {
                        UtilsMetadata utilsMetadata = new UtilsMetadata(file.getPath());
                        if (utilsMetadata.getDurationMs() > 2000) isSave = true;
                    }
                } catch (Exception e) {
                    Debug.INSTANCE.err(e);
                }

                try {
                    if (isSave) {
                        // The cache copy is deleted only after the archive reports success; on
                        // failure it stays and a toast is shown.
                        ControllerArchive.INSTANCE.saveVideo(deviceEntity.getName(), file, System.currentTimeMillis(),
                                () -> {
                                    file.delete();
                                    return Unit.INSTANCE;
                                },
                                throwable -> {
                                    ToolsToast.INSTANCE.show(R.string.app_error_unknown);
                                    return Unit.INSTANCE;
                                });
                    } else {
                        file.delete();
                    }
                } catch (Exception e) {
                    Debug.INSTANCE.err(e);
                    ControllerCrashlytics.INSTANCE.sendError("Error while saving video:" + e.getMessage());
                    ToolsToast.INSTANCE.show(R.string.app_error_unknown);
                }
            });

            recorder.stopAndRelease();

            // Cleared here so the frame callbacks still held by the player and muxer stop writing.
            recorder = null;
        }
    }

    private void startTimer() {
        long start = System.currentTimeMillis();
        Switcher onOf = new Switcher(true, false);
        // Only one timer runs, and it is replaced on each recording.
        if (subscriptionTimer != null) subscriptionTimer.unsubscribe();
        // Ticks every 500 ms on the main thread. Each tick fades the record icon out or in, by the
        // Switcher's value, and shows elapsed time since start, for example 1500 ms after three
        // ticks.
        subscriptionTimer = ToolsThreads.INSTANCE.timerMain(500, v -> {

            if ((boolean) onOf.switcher()) ToolsView.INSTANCE.toAlpha(vTimeIcon);
            else ToolsView.INSTANCE.fromAlpha(vTimeIcon);

            vTime.setText(ToolsText.INSTANCE.toTime(System.currentTimeMillis() - start));
            return Unit.INSTANCE;
        });
    }

    /**
     * Must call back with VideoInfo once the stream parameters are known; recording starts only
     * then.
     */
    protected abstract void startCapture(Callback1<VideoInfo> callback);

    protected abstract void setInputAudioCallback(Callback1<byte[]> callback);

    protected abstract void setOutputAudioCallback(Callback1<byte[]> callback);

    protected abstract BrinetiaMediaPlayer getPlayer();

    /**
     * Parameters for the video stream in the non-marker branch of start, in the units
     * MediaRecorderStream.instanceVideo expects.
     */
    protected class VideoInfo {
        public int bitrate;
        public int frameRate;
        public int keyInterval;

        public VideoInfo(int bitrate, int frameRate, int keyInterval) {
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.keyInterval = keyInterval;
        }
    }
}
