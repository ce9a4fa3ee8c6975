// Stand-in for Sipdroid's codec type (org.sipdroid.codecs.Codec, seen here under its obfuscated
// name), with the members the audio classes call.
package org.sipdroid.codecs;

public interface a {

    /** Sample rate in Hz. */
    int a();

    /** Samples per frame. */
    int b();

    /** Opens the codec. */
    void c();

    /** True once the codec is open. */
    boolean e();

    /** Encodes samples from lin[offset] into out; returns the encoded length in bytes (0 on failure). */
    int encode(short[] lin, int offset, byte[] out, int samples);

    /** Decodes size bytes of in into out; returns the number of samples (0 on failure). */
    int decode(byte[] in, short[] out, int size);

    void release();
}
