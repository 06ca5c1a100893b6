/*
 * Fixed 10 KiB ring of bytes: add appends at the write position and wraps, get consumes from the
 * read position, and size counts unread bytes, capped at the array length.
 */
package com.evsaria.dev.brinetia.medea_recorder;

public class CircleByteBuffer {

    private final byte[] buffer = new byte[1024 * 10];
    private int size;
    private int readPosition;
    private int writePosition;

    public void add(byte[] bytes) {
        for (byte b : bytes) {
            buffer[writePosition++] = b;
            if (writePosition == buffer.length) writePosition = 0;
        }
        size += bytes.length;
        if (size > buffer.length) size = buffer.length;
    }

    public byte[] get(int length) {
        byte[] res = new byte[length];
        // A request larger than the stored count returns an all-zero array of that length and
        // consumes nothing.
        if (length > size) return res;
        for (int i = 0; i < length; i++) {
            res[i] = buffer[readPosition++];
            if (readPosition == buffer.length) readPosition = 0;
        }
        size-=length;
        return res;
    }

    public int size() {
        return size;
    }
}
