/*
 * Holds the playback side of a voice session, plus the state that AudioRecorder reads while it
 * captures: the codec, the echo canceller, the frame size, the playing flag and the network
 * target. The constructor prepares an 8 kHz echo canceller in its most aggressive mode and calls
 * c() on a new Opus codec. It then takes the frame size from codec.b() and builds a mono 16-bit
 * streaming AudioTrack at the rate codec.a() returns. stop() clears the flag the recorder loop
 * polls, and drain() waits for queued audio to finish before stopping the track.
 */
package com.dalvilia.apps.talk.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.android.webrtc.audio.MobileAEC;
import com.dalvilia.apps.talk.network.KeepAliveThread;
import com.dalvilia.apps.talk.settings.PreferenceStore;

import org.sipdroid.codecs.Opus;

public final class AudioPlayer {

    public  MobileAEC       echoCanceller;
    /**
     * Overwritten by codec.b() in the constructor; AudioRecorder sizes its sample and byte buffers
     * from it.
     */
    public  int             frameSize       = 33;
    private static int      defaultFrameSize = 50;
    private AudioManager    audioManager;

    public  double          volume          = 1.0;
    /**
     * Polled by AudioRecorder's loop, so it must already be true when the recorder thread starts
     * or the loop ends at once.
     */
    public  boolean         playing         = false;
    public  AudioTrack      track;
    public  org.sipdroid.codecs.a codec;
    public  Thread          playerThread;
    /**
     * Supplies the socket, server address and port that AudioRecorder sends each encoded frame to.
     */
    KeepAliveThread         target;

    public AudioPlayer(KeepAliveThread target, Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        echoCanceller = new MobileAEC(MobileAEC.SamplingFrequency.FS_8000Hz);
        echoCanceller.setAecmMode(MobileAEC.AggressiveMode.MOST_AGGRESSIVE).prepare();
        this.codec = new Opus();
        codec.c();
        this.frameSize = codec.b();
        int stream;
        // STREAM_RING plays at the ringer volume and STREAM_MUSIC at the media volume; the default
        // of false picks music.
        if(PreferenceStore.INSTANCE.preferences.getBoolean("output_by_device", false)) stream = AudioManager.STREAM_RING;
        else                                                                           stream = AudioManager.STREAM_MUSIC;
        int buffsize = AudioTrack.getMinBufferSize(codec.a(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Tripling gives headroom over the minimum, so a reported minimum of 1024 bytes yields a
        // 3072-byte buffer.
        buffsize = buffsize * 3;
        this.track = new AudioTrack(stream, codec.a(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
        this.target = target;
    }

    // Multiplies every sample by the gain, clipping to the 16-bit range
    static short[] applyGain(short[] samples, int gain) {
        for (int n = 0; n < samples.length; n++) {
            // A gain of 3 turns 20000 into 60000, which is clipped to 32767, and -15000 into
            // -45000, which is clipped to -32768; the array is changed in place and the same array
            // is returned.
            int value = samples[n] * gain;
            if (value < Short.MAX_VALUE && value > Short.MIN_VALUE) {
                samples[n] = (short) value;
            } else if (value >= Short.MAX_VALUE) {
                samples[n] = Short.MAX_VALUE;
            } else {
                samples[n] = Short.MIN_VALUE;
            }
        }
        return samples;
    }

    /**
     * Clearing playing first lets the recorder loop exit on its next check; any exception, such as
     * one from a null playerThread, is swallowed.
     */
    public void stop() {
        try {
            playing = false;
            playerThread.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Returns at once unless the track is playing; otherwise it sleeps 300 ms at a time until the
     * playback head stops moving while the state is still playing, then stops the track, ignoring
     * any exception.
     */
    public void drain() {
        try {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                return;
            }
            int old;
            do {
                old = track.getPlaybackHeadPosition();
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }
            }
            while (track.getPlaybackHeadPosition() != old || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING);
            track.stop();
        } catch (Exception e) {
        }
    }
}
