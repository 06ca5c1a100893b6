package ru.brinetia.bewardmediaplayer;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the native part of BrinetiaMediaPlayer (an RTSP player on native libraries that are
 * not here), as a Robolectric shadow of its static block and native methods. play() connects to
 * the stream's host and port; when that answers (or for an SDP stream), the player reports
 * prepared, video parameters changed and video rendering start through the class's own event path,
 * postEventFromNative; otherwise it reports a connect error. It sends the station an RTSP DESCRIBE
 * of the URL. No video is decoded or drawn: once playing, the video size is 640x480 and a snapshot
 * is a black frame. With setEncodeVideoProcession(true) it hands the encoded-frame listener the
 * station stand-in's H.264 key frames (stubs.station.Media), 5 a second, as the stream's frames.
 */
@Implements(BrinetiaMediaPlayer.class)
public class ShadowBrinetiaMediaPlayer {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private Object weakThiz;
    private String url;
    private int connectTimeout = 6000;
    private boolean started;
    private volatile boolean rendering;
    private volatile boolean encodeVideo;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeInit() {
    }

    @Implementation
    protected void nativeSetup(Object weakThiz) {
        this.weakThiz = weakThiz;
    }

    @Implementation
    protected void nativeRelease() {
        weakThiz = null;
        rendering = false;
        encodeVideo = false;
    }

    @Implementation
    protected int[] nativeGetSnapshot(int width, int height) {
        if (!rendering) return null;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFF);
        return pixels;
    }

    @Implementation
    protected void setUrl(String url) {
        this.url = url;
    }

    @Implementation
    protected void setUrlWithHeaders(String url, HashMap<String, ArrayList<String>> headers) {
        this.url = url;
    }

    @Implementation
    protected void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Implementation
    protected void play() {
        if (started) return;
        started = true;
        Object weak = weakThiz;
        String url = this.url;
        new Thread(() -> {
            if (url != null && !connects(url)) {
                post(weak, BrinetiaMediaPlayer.MEDIA_ERROR_CONNECT);
                return;
            }
            rendering = true;
            post(weak, BrinetiaMediaPlayer.MEDIA_INFO_PREPARED);
            post(weak, BrinetiaMediaPlayer.MEDIA_INFO_VIDEO_PARAMS_CHANGED);
            post(weak, BrinetiaMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        }, "BrinetiaMediaPlayer").start();
    }

    @Implementation
    protected void stop() {
        rendering = false;
    }

    @Implementation
    protected int getVideoWidth() {
        return rendering ? WIDTH : 0;
    }

    @Implementation
    protected int getVideoHeight() {
        return rendering ? HEIGHT : 0;
    }

    // rtsp://user:password@host[:port]/path; the password may hold any character but '@'.
    private boolean connects(String url) {
        String address = url.substring(url.lastIndexOf('@') + 1);
        if (address.startsWith("rtsp://")) address = address.substring(7);
        if (address.contains("/")) address = address.substring(0, address.indexOf('/'));
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 554 : Integer.parseInt(address.substring(colon + 1));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            socket.setSoTimeout(1000);
            socket.getOutputStream().write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void post(Object weakThiz, int what) {
        if (weakThiz == null) return;
        try {
            Method method = BrinetiaMediaPlayer.class.getDeclaredMethod("postEventFromNative", Object.class, int.class);
            method.setAccessible(true);
            method.invoke(null, weakThiz, what);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void pause() {
    }

    @Implementation
    protected void prepare() {
    }

    @Implementation
    protected void setSurface(Surface surface) {
    }

    @Implementation
    protected void setBufferLength(int bufferLength) {
    }

    @Implementation
    protected void setUserAgent(String agent) {
    }

    @Implementation
    protected void setReciveTimeout(int microSecond) {
    }

    @Implementation
    protected void setSdp(String sdp) {
    }

    @Implementation
    protected void setEncodeVideoProcession(boolean flag) {
        if (encodeVideo == flag) return;
        encodeVideo = flag;
        Object weak = weakThiz;
        if (flag) new Thread(() -> {
            for (int f = 0; encodeVideo && rendering; f++) {
                try {
                    Method method = BrinetiaMediaPlayer.class.getDeclaredMethod("postEventSendVideoEncodeFrameFromNative", Object.class, byte[].class, long.class, boolean.class);
                    method.setAccessible(true);
                    method.invoke(null, weak, stubs.station.Media.h264Frame(f), f * 200L, true);
                    Thread.sleep(200);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "BrinetiaMediaPlayer encoder").start();
    }

    @Implementation
    protected void setEncodeAudioProcession(boolean flag) {
    }

    @Implementation
    protected long getDuration() {
        return 0;
    }

    @Implementation
    protected long getCurrentPosition() {
        return 0;
    }

    @Implementation
    protected void seek(long position) {
    }

    @Implementation
    protected boolean setVolume(int value) {
        return true;
    }

    @Implementation
    protected boolean setMute(boolean flag) {
        return true;
    }

    @Implementation
    protected void setPrimaryProtocol(int protocol) {
    }

    @Implementation
    protected void setCustomAudioProcession() {
    }
}
