package ru.brinetia.libaecm;

/**
 * Stand-in for the maker's echo canceller (a JNI wrapper around a native mobile echo canceller
 * whose library is not here): a pass-through. The far-end buffer keeps nothing and echo
 * cancellation returns its input.
 */
public class AEC {

    public enum SamplingFrequency { FS_8000Hz, FS_16000Hz }

    public enum AggressiveMode { MILD, MEDIUM, HIGH, AGGRESSIVE, MOST_AGGRESSIVE }

    public AEC(SamplingFrequency sampFreq, AggressiveMode mode) {
    }

    public void farendBuffer(short[] farend, int length) {
    }

    public short[] echoCancellation(short[] nearend, int numSamples, int delay) {
        return nearend;
    }
}
