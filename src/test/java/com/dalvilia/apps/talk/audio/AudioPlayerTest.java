/*
 * Checks that AudioPlayer.applyGain scales samples in place, returns the same array, and clamps
 * each product to the 16-bit range. For example, 20000×2 clips to 32767, -16384×2 is exactly
 * -32768, and 16383×2 stays 32766.
 */
package com.dalvilia.apps.talk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.dalvilia.apps.talk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void applyGainClipsToTheSixteenBitRange() {
        short[] samples = {20000, -20000, 100, -100, 16383, -16384, 0};
        assertSame(samples, AudioPlayer.applyGain(samples, 2));
        assertArrayEquals(new short[] {32767, -32768, 200, -200, 32766, -32768, 0}, samples);
        short[] limits = {32767, -32768};
        assertArrayEquals(new short[] {32767, -32768}, AudioPlayer.applyGain(limits, 1));
    }
}
