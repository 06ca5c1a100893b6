/*
 * Mixes several byte streams into fixed-size frames: producers push bytes into per-stream ring
 * buffers through Stream.addFrame, and each update call decides whether enough data or time has
 * passed, averages one frame from every stream that has one, and passes the result to onFrame.
 * Each Stream locks its own buffer, so producers may feed it from threads other than the one
 * calling update.
 */
package com.evsaria.dev.brinetia.medea_recorder;

import com.evsaria.dev.java.classes.callbacks.Callback1;

import java.util.ArrayList;

//Позволяет микшировать несколько аудио потоков в один
public class MediaAudioMuxer {

    private final ArrayList<Stream> streams = new ArrayList<>();

    private final int size;
    private final int maxSize;

    private final int firstWaitForFrame;
    private final int secondWaitForFrame;
    private final int minWaitForFrame;

    private Callback1<byte[]> onFrame;

    private long lastFrameTime;
    private boolean lastFrameCapture;

    public MediaAudioMuxer(int frameSize, int firstWaitForFrame, int secondWaitForFrame, int minWaitForFrame) {
        this.size = frameSize;
        // Two frames' worth of buffered bytes in any stream forces an emit without waiting.
        this.maxSize = size * 2;

        this.firstWaitForFrame = firstWaitForFrame;
        this.secondWaitForFrame = secondWaitForFrame;
        this.minWaitForFrame = minWaitForFrame;
    }

    public void setOnFrame(Callback1<byte[]> onFrame) {
        this.onFrame = onFrame;
    }

    public void update() {
        byte[] res = new byte[size];
        // The first call only records the time and goes on; later calls return until
        // minWaitForFrame milliseconds have passed since the last emitted frame.
        if (lastFrameTime == 0) lastFrameTime = System.currentTimeMillis();
        else if (lastFrameTime + minWaitForFrame > System.currentTimeMillis()) return;

        boolean allReady = !streams.isEmpty();
        boolean anyFrameCanNormalCaptured = false;
        boolean anyCanCapture2 = false;
        for (Stream s : streams) {
            if (!anyCanCapture2 && s.getSize() < maxSize) anyCanCapture2 = false;
            else anyCanCapture2 = true;
            if (!anyFrameCanNormalCaptured && s.getSize() < size) anyFrameCanNormalCaptured = false;
            else anyFrameCanNormalCaptured = true;
            if (!allReady || s.getSize() < size) allReady = false;
        }

        // When not every stream holds a frame and none holds two, wait firstWaitForFrame if the
        // previous emit found a full frame in some stream, else secondWaitForFrame. For example,
        // frameSize 320 with streams at 400 and 100 bytes waits.
        if (!allReady && !anyCanCapture2 && lastFrameTime + (lastFrameCapture ? firstWaitForFrame : secondWaitForFrame) > System.currentTimeMillis())
            return;

        int count = 0;
        for (Stream s : streams) {
            byte[] sourceBytes = s.getFrame();
            // Streams without a full frame are skipped; if none has one, the emitted frame stays
            // all zero.
            if (sourceBytes == null) continue;
            count++;
            // Each stream is folded into a running mean, so all streams weigh equally.
            for (int i = 0; i < res.length; i++)
                res[i] = (byte) (res[i] + (sourceBytes[i] - res[i]) / count);
        }


        lastFrameCapture = anyFrameCanNormalCaptured;
        if (onFrame != null) onFrame.callback(res);
        lastFrameTime = System.currentTimeMillis();
    }

    public Stream addStream() {
        Stream s = new Stream();
        streams.add(s);
        return s;
    }

    public class Stream {

        private final CircleByteBuffer buffer = new CircleByteBuffer();

        public void addFrame(byte[] bytes) {
            synchronized (buffer) {
                buffer.add(bytes);
            }
        }

        public int getSize() {
            synchronized (buffer) {
                return buffer.size();
            }
        }

        public byte[] getFrame() {
            synchronized (buffer) {
                if (buffer.size() < size) return null;
                return buffer.get(size);
            }
        }

    }


}
