// Stand-in for Sipdroid's native Opus codec: hands on to Concentus (pure-Java Opus).
// 8000 Hz mono, 20 ms frames, 8 kbit/s constant bitrate, so a frame encodes to 20 bytes.
package org.sipdroid.codecs;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public class Opus implements a {

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SIZE = 160;
    private static final int BITRATE = 8000;

    private OpusEncoder encoder;
    private OpusDecoder decoder;

    @Override
    public int a() {
        return SAMPLE_RATE;
    }

    @Override
    public int b() {
        return FRAME_SIZE;
    }

    @Override
    public void c() {
        try {
            encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(BITRATE);
            encoder.setUseVBR(false);
            decoder = new OpusDecoder(SAMPLE_RATE, 1);
        } catch (OpusException e) {
            encoder = null;
            decoder = null;
        }
    }

    @Override
    public boolean e() {
        return encoder != null;
    }

    @Override
    public int encode(short[] lin, int offset, byte[] out, int samples) {
        try {
            return encoder.encode(lin, offset, samples, out, 0, out.length);
        } catch (OpusException | IllegalArgumentException e) {
            // Concentus rejects a sample count that is no Opus frame size with IllegalArgumentException.
            return 0;
        }
    }

    @Override
    public int decode(byte[] in, short[] out, int size) {
        try {
            return decoder.decode(in, 0, size, out, 0, out.length, false);
        } catch (OpusException e) {
            return 0;
        }
    }

    @Override
    public void release() {
        encoder = null;
        decoder = null;
    }
}
