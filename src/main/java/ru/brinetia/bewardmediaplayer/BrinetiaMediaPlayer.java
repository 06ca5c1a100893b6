/*
 * Wraps a native media player behind a Java API: playback controls and settings go straight to
 * native methods, while the native side calls back into the static postEvent methods with a weak
 * reference to the player. Status and error codes become Handler messages and reach the info or
 * error listener on the looper thread chosen at construction. Decoded audio samples and encoded
 * audio/video frames reach their listeners directly on the calling thread. The static initializer
 * loads the libraries and runs nativeInit before any instance exists; the constructor binds the
 * native side through nativeSetup, and release clears listeners and frees it.
 */
package ru.brinetia.bewardmediaplayer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BrinetiaMediaPlayer {
    public static final String VERSION = "0.24.0.0";

    private static final String TAG = "BrinetiaMediaPlayer";

    public static final int TCP = 201;
    public static final int UDP = 200;

    /**
     * Info codes 1 to 11 and 999999 and error codes 101 to 103 are also the Message.what values
     * the handler switches on, so a new code needs its own case and must not collide with any
     * existing one.
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 1;
    public static final int MEDIA_INFO_AUDIO_RENDERING_START = 2;
    public static final int MEDIA_INFO_PREPARED = 3;
    public static final int MEDIA_INFO_RENDERING_STOP = 4;
    public static final int MEDIA_INFO_VIDEO_PARAMS_CHANGED = 5;
    public static final int MEDIA_INFO_AUDIO_PARAMS_CHANGED = 6;
    public static final int MEDIA_INFO_POSITION_CHANGED = 7;
    public static final int MEDIA_INFO_EOS = 8;
    public static final int MEDIA_INFO_BUFFERING_START = 9;
    public static final int MEDIA_INFO_BUFFERING_END = 10;
    public static final int MEDIA_INFO_STREAM_BEGIN_LAG = 11;
    public static final int MEDIA_INFO_SOURCE_SYNC = 999999;

    public static final int MEDIA_ERROR_CONNECT    = 101;
    public static final int MEDIA_ERROR_DISCONNECT = 102;
    public static final int MEDIA_ERROR_SYSTEM     = 103;

    /**
     * Null only when neither the current thread's looper nor the main looper exists;
     * postEventFromNative then drops every info and error event.
     */
    protected EventHandler mEventHandler;
    private long mNativeContext;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnAudioEncodeFrameListener onAudioEncodeFrameListener;
    private OnVideoEncodeFrameListener onVideoEncodeFrameListener;
    private OnAudioFrameListener        onAudioFrameListener;

    /**
     * Binds the handler to the current thread's looper so info and error callbacks run on the
     * constructing thread; a thread without a looper, such as a plain worker thread, falls back to
     * the main looper.
     */
    public BrinetiaMediaPlayer() {
        Log.d(TAG, "BrinetiaMediaPlayer version " + VERSION);
        Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            mEventHandler = new EventHandler(this, myLooper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                mEventHandler = new EventHandler(this, mainLooper);
            } else {
                mEventHandler = null;
            }
        }

        // The weak reference lets the native side reach this object without keeping it alive; once
        // it is collected, each postEvent method logs and returns.
        nativeSetup(new WeakReference<>(this));
    }

    /**
     * Nulls the error, info and decoded-audio listeners before freeing native resources, so
     * messages still queued in the handler find no listener and are dropped.
     */
    public void release () {
        Log.d(TAG, "release");
        mOnErrorListener = null;
        mOnInfoListener = null;
        onAudioFrameListener = null;

        nativeRelease();
    }

    // --------------------------------------- Interface Classes -----------------------------------------------------
    public interface OnErrorListener {
        void onError(BrinetiaMediaPlayer brinetiaMediaPlayer, int error);
    }

    public interface OnInfoListener {
        void onInfo(BrinetiaMediaPlayer brinetiaMediaPlayer, int info);
    }

    public interface OnAudioFrameListener {
        void onAudioFrameReceive(short[] audioFrame);
    }

    public interface OnVideoEncodeFrameListener {
        void onReceive(byte[] buff, long timeStamp, boolean isIFrame);
    }

    public interface OnAudioEncodeFrameListener {
        void onReceive(byte[] buff, long timeStamp, boolean isIFrame);
    }

    // --------------- Interface for playing with Bitmap -----------------------------------------------------
    public Bitmap getSnapshot(){
        // Uses the current native video size; if either dimension is zero, the overload returns
        // null.
        return getSnapshot(getVideoWidth(), getVideoHeight());
    }

    /**
     * Returns null when a dimension is zero or the native call yields no pixels; otherwise
     * original must hold at least width*height ints, one per pixel in row-major order.
     */
    public Bitmap getSnapshot(int width, int height){
        int[] original = nativeGetSnapshot(width, height);
        if(width == 0 || height == 0 || original == null){
            return null;
        }

        int[] tmp = new int[width * height];

        // Reorder native RGBA pixels into ARGB
        for(int i = 0 ; i < tmp.length ; i++){
            // Example: v = 0x443322FF gives alpha 0xFF from the low byte, red 0x22, green 0x33 and
            // blue 0x44 from the top byte; masking with 255 also strips the sign extension of v >>
            // 24 when the top bit is set.
            int v = original[i];
            tmp[i] = Color.argb((v & 255), ((v >> 8) & 255), ((v >> 16) & 255), ((v >> 24) & 255));

        }
        // Builds an immutable ARGB_8888 bitmap of exactly the requested size, reading tmp with a
        // stride equal to width.
        return Bitmap.createBitmap(tmp, width, height, Bitmap.Config.ARGB_8888);
    }

    // ------------------------------------ Interface Listener -----------------------------------------------------
    public void setOnErrorListener (OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener (OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnAudioFrameListener (OnAudioFrameListener listener){
        onAudioFrameListener = listener;
    }

    /**
     * Encoded-frame listeners are invoked on the native caller's thread, not through the handler.
     */
    public void setOnVideoEncodeFrameListener (OnVideoEncodeFrameListener listener) { onVideoEncodeFrameListener = listener; }

    public void setOnAudioEncodeFrameListener (OnAudioEncodeFrameListener listener) { onAudioEncodeFrameListener = listener; }

    // ------------------------------------ Native Methods Interface -----------------------------------------------------
    public native void      pause();
    public native void      play();
    public native void      prepare();
    public native void      stop();
    public native void      setUrl(String url);
    public native void      setUrlWithHeaders(String url, HashMap<String, ArrayList<String>> headers);
    public native void      setSurface(Surface surface);
    public native void      setBufferLength(int bufferLength);
    public native void      setUserAgent(String agent);
    public native void      setReciveTimeout(int microSecond);
    public native void      setConnectTimeout(int microSecond);
    public native void      setSdp(String sdp);
    public native void      setEncodeVideoProcession(boolean flag);
    public native void      setEncodeAudioProcession(boolean flag);
    public native long      getDuration();
    public native long      getCurrentPosition();
    public native void      seek(long position);
    public native boolean   setVolume(int value);
    public native boolean   setMute(boolean flag);
    public native void      setPrimaryProtocol(int protocol);
    public native int       getVideoWidth();
    public native int       getVideoHeight();
    public native void      setCustomAudioProcession();


    // ------------------------------------ BackEnd Interface -----------------------------------------------------
    private class EventHandler extends Handler {
        private BrinetiaMediaPlayer brinetiaMediaPlayer;

        public EventHandler(BrinetiaMediaPlayer brinetiaMediaPlayer, Looper mainLooper) {
            super(mainLooper);
            this.brinetiaMediaPlayer = brinetiaMediaPlayer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes without a case are ignored, so a native code not listed here never reaches a
            // listener.
            switch (msg.what) {
                case MEDIA_INFO_VIDEO_RENDERING_START:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_VIDEO_RENDERING_START);
                    }
                    break;
                case MEDIA_INFO_AUDIO_RENDERING_START:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_AUDIO_RENDERING_START);
                    }
                    break;
                case MEDIA_INFO_PREPARED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_PREPARED);
                    }
                    break;
                case MEDIA_INFO_RENDERING_STOP:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_RENDERING_STOP);
                    }
                    break;
                case MEDIA_INFO_VIDEO_PARAMS_CHANGED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_VIDEO_PARAMS_CHANGED);
                    }
                    break;
                case MEDIA_INFO_AUDIO_PARAMS_CHANGED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_AUDIO_PARAMS_CHANGED);
                    }
                    break;
                case MEDIA_INFO_POSITION_CHANGED:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_POSITION_CHANGED);
                    }
                    break;
                case MEDIA_INFO_EOS:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_EOS);
                    }
                    break;
                case MEDIA_INFO_BUFFERING_START:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_BUFFERING_START);
                    }
                    break;
                case MEDIA_INFO_BUFFERING_END:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_BUFFERING_END);
                    }
                    break;
                case MEDIA_INFO_STREAM_BEGIN_LAG:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_STREAM_BEGIN_LAG);
                    }
                    break;
                case MEDIA_INFO_SOURCE_SYNC:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(brinetiaMediaPlayer, MEDIA_INFO_SOURCE_SYNC);
                    }
                    break;
                case MEDIA_ERROR_CONNECT:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(brinetiaMediaPlayer, MEDIA_ERROR_CONNECT);
                    }
                    break;
                case MEDIA_ERROR_DISCONNECT:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(brinetiaMediaPlayer, MEDIA_ERROR_DISCONNECT);
                    }
                    break;
                case MEDIA_ERROR_SYSTEM:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(brinetiaMediaPlayer, MEDIA_ERROR_SYSTEM);
                    }
                    break;
            }
        }
    }

    // Called from the native layer
    private static void postEventFromNative(Object weakthiz, int what) {
        Log.d(TAG, "postEventFromNative1  what=" + what);
        // The cast assumes weakthiz is the WeakReference passed to nativeSetup; get returns null
        // once the player has been garbage-collected.
        BrinetiaMediaPlayer brinetiaMediaPlayer = (BrinetiaMediaPlayer) ((WeakReference) weakthiz).get();
        if (brinetiaMediaPlayer == null) {
            Log.e(TAG, "postEventFromNative BrinetiaMediaPlayer = null");
            return;
        }

        EventHandler eventHandler = brinetiaMediaPlayer.mEventHandler;
        if (eventHandler == null) {
            Log.e(TAG, "postEventFromNative mEventHandler = null");
            return;
        }

        // obtainMessage takes a pooled Message carrying only the code; sending it queues delivery
        // on the handler's looper thread, so this call returns without waiting for the listener.
        Message message = eventHandler.obtainMessage(what);

        brinetiaMediaPlayer.mEventHandler.sendMessage(message);
    }

    /**
     * Hands decoded audio samples straight to the listener on the calling thread with no queueing,
     * so a slow listener holds up that native thread and cannot assume it is on the main thread.
     */
    private static void postEventSendFromNative(Object weakthiz, short[] vals) {
        BrinetiaMediaPlayer brinetiaMediaPlayer = (BrinetiaMediaPlayer) ((WeakReference) weakthiz).get();
        if (brinetiaMediaPlayer == null) {
            Log.e(TAG, "postEventFromNative BrinetiaMediaPlayer = null");
            return;
        }

        OnAudioFrameListener eventHandler = brinetiaMediaPlayer.onAudioFrameListener;
        if (eventHandler == null) {
            Log.e(TAG, "postEventFromNative onAudioFrameListener = null");
            return;
        }
        eventHandler.onAudioFrameReceive(vals);
    }

    /**
     * Same pattern for encoded video: the buffer, timestamp and key-frame flag are forwarded
     * exactly as received.
     */
    private static void postEventSendVideoEncodeFrameFromNative(Object weakthiz, byte[] vals, long ts, boolean isIFrame) {
        BrinetiaMediaPlayer brinetiaMediaPlayer = (BrinetiaMediaPlayer) ((WeakReference) weakthiz).get();
        if (brinetiaMediaPlayer == null) {
            Log.e(TAG, "postEventSendVideoEncodeFrameFromNative BrinetiaMediaPlayer = null");
            return;
        }

        OnVideoEncodeFrameListener eventHandler = brinetiaMediaPlayer.onVideoEncodeFrameListener;
        if (eventHandler == null) {
            Log.e(TAG, "postEventSendVideoEncodeFrameFromNative onVideoEncodeFrameListener = null");
            return;
        }
        eventHandler.onReceive(vals, ts, isIFrame);
    }

    /**
     * Audio counterpart of the encoded-video callback; isIFrame is forwarded unchanged.
     */
    private static void postEventSendAudioEncodeFrameFromNative(Object weakthiz, byte[] vals, long ts, boolean isIFrame) {
        BrinetiaMediaPlayer brinetiaMediaPlayer = (BrinetiaMediaPlayer) ((WeakReference) weakthiz).get();
        if (brinetiaMediaPlayer == null) {
            Log.e(TAG, "postEventSendAudioEncodeFrameFromNative BrinetiaMediaPlayer = null");
            return;
        }

        OnAudioEncodeFrameListener eventHandler = brinetiaMediaPlayer.onAudioEncodeFrameListener;
        if (eventHandler == null) {
            Log.e(TAG, "postEventSendAudioEncodeFrameFromNative onAudioEncodeFrameListener = null");
            return;
        }
        eventHandler.onReceive(vals, ts, isIFrame);
    }

    /**
     * Runs once from the static initializer, before any instance calls nativeSetup.
     */
    private static native void nativeInit();
    private native void nativeSetup(Object weakThiz);
    private native void nativeRelease();
    /**
     * Returns packed pixels in the layout getSnapshot unpacks, or null, which getSnapshot turns
     * into a null Bitmap.
     */
    private native int[] nativeGetSnapshot(int width, int height);


    static {
        // Loads avutil first and the player library last, so each library is loaded before those
        // listed after it. An UnsatisfiedLinkError is only printed: the remaining loads in the
        // block are skipped and nativeInit still runs.
        try {
            System.loadLibrary("avutil");
            System.loadLibrary("swresample");
            System.loadLibrary("swscale");
            System.loadLibrary("avfilter");
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("avdevice");
            System.loadLibrary("BrinetiaMediaPlayer");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        nativeInit();
    }
}
