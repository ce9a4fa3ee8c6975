// Stand-in for the native WebRTC mobile echo canceller (AECM) wrapper: cancels nothing, the
// near-end samples pass through unchanged.
package com.android.webrtc.audio;

public class MobileAEC {

    public enum SamplingFrequency {
        FS_8000Hz
    }

    public enum AggressiveMode {
        MOST_AGGRESSIVE
    }

    public MobileAEC(SamplingFrequency frequency) {
    }

    public MobileAEC setAecmMode(AggressiveMode mode) {
        return this;
    }

    public MobileAEC prepare() {
        return this;
    }

    /** The far-end (played) samples; kept by the native canceller only, this one has no use for them. */
    public void farendBuffer(short[] farend, short samples) {
    }

    /** Copies the first samples of nearend to out. */
    public void echoCancellation(short[] nearend, short[] noisy, short[] out, short samples, short delayMs) {
        System.arraycopy(nearend, 0, out, 0, samples);
    }
}
