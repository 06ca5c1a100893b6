/*
 * Drives an MPEG-4 MediaMuxer from several MediaRecorderStream tracks. Streams are registered with
 * addStream, and start runs prepare and then repeated step calls, either in a loop on a thread
 * from ToolsThreads or, with ownThread false, once per addFrame on the caller. Each step first
 * updates the optional audio muxer and then steps every stream. The muxer starts only after every
 * stream reports inited, and finish releases the streams, then the muxer, posting onError on
 * failure and always onStop.
 */
package com.evsaria.dev.brinetia.medea_recorder;

import android.media.MediaMuxer;

import com.evsaria.dev.java.classes.callbacks.Callback1;
import com.evsaria.dev.java.tools.ToolsThreads;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.Unit;

public class MediaRecorder {

    public static final String ERROR_NO_FRAMES = "ERROR_NO_FRAMES";

    final MediaMuxer muxer;
    private final ArrayList<MediaRecorderStream> streams = new ArrayList<>();
    private File file;
    private MediaAudioMuxer audioMuxer;
    /**
     * Must be set before start: it picks between the internal loop and caller-driven steps, and
     * addFrame and stopAndRelease read it too.
     */
    private boolean ownThread = true;
    private Callback1<File> onStop;
    private Callback1<Exception> onError;
    private long timeOffset;

    private boolean started;
    private boolean muxerStarted;
    /**
     * Volatile because stopAndRelease writes it from a thread other than the loop that reads it.
     */
    private volatile boolean stop;

    public MediaRecorder(File dstFile) throws IOException {
        file = dstFile;
        muxer = new MediaMuxer(dstFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public int addStream(MediaRecorderStream stream) {
        streams.add(stream);
        stream.setMuxer(this);
        // The returned index is what addFrame expects as streamIndex.
        return streams.size() - 1;
    }

    //
    //  _presentationTimeUs is used when frames are processed on the caller thread ( ownThread == false )
    //

    public void addFrame(int streamIndex, byte[] bytes, boolean isKey) {
        addFrame(streamIndex, bytes, isKey, -1);
    }

    public void addFrame(int streamIndex, byte[] bytes, boolean isKey, long _presentationTimeUs) {
        streams.get(streamIndex).addFrame(bytes, isKey);
        // A time of -1 makes the streams stamp frames with getTime instead.
        if (!ownThread) step(_presentationTimeUs);
    }

    public void setOwnThread(boolean ownThread) {
        this.ownThread = ownThread;
    }

    void onStreamInited() {
        // MediaMuxer tracks must all be added before it starts, so the start waits for the last
        // stream to init and runs only once.
        for (MediaRecorderStream s : streams)
            if (!s.isInited()) return;
        if (muxerStarted) return;
        muxerStarted = true;
        muxer.start();
    }

    boolean isThereNoRecordedStream() {
        for (MediaRecorderStream s : streams)
            if (s.getRecordedFramesCount() == 0)
                return true;
        return false;
    }

    //
    //  Starts the loop on its own thread ( Default ownThread )
    //

    public void start() {
        if (ownThread) ToolsThreads.INSTANCE.thread(() -> {
            try {
                prepare();
                while (!stop) {
                    step(-1);
                }
            } catch (Exception e) {
                callbackError(e);
            }
            try {
                finish();
            } catch (Exception e) {
                callbackError(e);
            }
            return Unit.INSTANCE;
        });
        else {
            prepare();
        }
    }

    private void prepare() {
        timeOffset = System.nanoTime() / 1000;
        for (MediaRecorderStream s : streams) s.start();
        started = true;
    }

    private void step(long _presentationTimeUs) {
        if (audioMuxer != null) audioMuxer.update();
        for (MediaRecorderStream s : streams) s.step(_presentationTimeUs);
    }

    private void finish() {
        for (MediaRecorderStream s : streams) s.release();
        if (muxerStarted) {
            try {
                muxer.release();
            } catch (Exception e) {
                // A release failure when some stream wrote no samples is reported as
                // ERROR_NO_FRAMES instead of the raw exception.
                if (isThereNoRecordedStream())
                    callbackError(new IllegalStateException(ERROR_NO_FRAMES));
                else
                    callbackError(e);
            }
        }
        callbackStop();
    }

    //
    //  Stops the own thread loop, or releases immediately when ownThread == false
    //

    public void stopAndRelease() {
        if (!ownThread) {
            // Caller-driven mode releases at once on this thread; in thread mode the flag ends the
            // loop, which then calls finish itself.
            finish();
        }
        stop = true;
    }

    private void callbackStop() {
        ToolsThreads.INSTANCE.main(() -> {
            if (onStop != null) onStop.callback(file);
            return Unit.INSTANCE;
        });
    }

    private void callbackError(Exception e) {
        ToolsThreads.INSTANCE.main(() -> {
            if (onError != null) onError.callback(e);
            return Unit.INSTANCE;
        });
    }

    public void setAudioMuxer(MediaAudioMuxer audioMuxer) {
        this.audioMuxer = audioMuxer;
    }

    //    Getters Setters


    public void setOnError(Callback1<Exception> onError) {
        this.onError = onError;
    }

    public void setOnStop(Callback1<File> onStop) {
        this.onStop = onStop;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isMuxerStarted() {
        return muxerStarted;
    }

    public long getTime() {
        // Microseconds since prepare, used as the presentation time when a step gets -1.
        return System.nanoTime() / 1000 - timeOffset;
    }

    public File getFile() {
        return file;
    }
}
