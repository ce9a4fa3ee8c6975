/*
 * Captures microphone audio while the shared AudioPlayer's playing flag stays true, and sends each
 * encoded frame as a UDP datagram to the player's target address and port. Each pass reads one
 * frame of samples, applies the extra mic gain, optionally runs the player's echo canceller,
 * encodes with the player's codec and wraps the bytes in an Audio message. Buffer sizes come from
 * player.frameSize. AudioPlayer.stop() ends the loop, after which the recorder and any platform
 * echo and noise effects are released.
 */
package com.dalvilia.apps.talk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Process;

import com.dalvilia.apps.talk.messages.Audio;
import com.dalvilia.apps.talk.network.KeepAliveThread;
import com.dalvilia.apps.talk.services.ptt.PttState;

import java.io.IOException;
import java.net.DatagramPacket;

public final class AudioRecorder implements Runnable {

    final AudioPlayer player;

    public AudioRecorder(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        AudioRecord audioRecord = null;
        try {

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Two bytes per 16-bit sample, so a frame size of 160 gives a 320-byte output buffer
            // for the encoder.
            int buffersize = player.frameSize * 2;
            byte[] audioData = new byte[buffersize];
            short[] lin = new short[player.frameSize];
            // Receives the echo-cancelled copy of lin and is sized at twice the frame.
            short[] lin_corrected = new short[player.frameSize*2];

            int num;
            // Read once per run, so a gain change takes effect only in the next session.
            int gain = PreferenceStoreAccess.micGain();

            int audioInputSource = AudioSource.MIC;
            // VOICE_COMMUNICATION exists from API 11; older devices fall back to the plain MIC
            // source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioInputSource = AudioSource.VOICE_COMMUNICATION;
            }

            int minBufferSize = AudioRecord.getMinBufferSize(player.codec.a(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Captures at the rate from codec.a(), the same rate the player uses for output, and
            // uses the minimum size as the record buffer.
            audioRecord = new AudioRecord(audioInputSource, player.codec.a(), AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

            // These effects need API 16 and attach by session id; create may return null, so each
            // is checked. Both are released with the recorder.
            android.media.audiofx.AudioEffect echoCanceler = null;
            android.media.audiofx.AudioEffect noiseSuppressor = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if(android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
                    echoCanceler =
                     android.media.audiofx.AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    if(echoCanceler != null) {
                        if(!echoCanceler.getEnabled())    {
                            echoCanceler.setEnabled(true);
                        }
                    }
                }
                if(android.media.audiofx.NoiseSuppressor.isAvailable()) {
                    noiseSuppressor =
                    android.media.audiofx.NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    if(noiseSuppressor != null) {
                        if(!noiseSuppressor.getEnabled())  {
                            noiseSuppressor.setEnabled(true);
                        }
                    }
                }
            }

            audioRecord.startRecording();
            while (player.playing) {

               // read returns the sample count or a negative error code; gain is applied to the
               // whole array either way, but only a positive count is encoded and sent.
               try {
                    // Read from Mic -> Data is placed in lin
                    num  = audioRecord.read(lin, 0, player.frameSize);
                    // Extra gain
                    lin = AudioPlayer.applyGain(lin, gain);

                    if (num > 0) {
                        int encoded_length;
                        // When codec.e() is false the frame is dropped, and control goes straight
                        // back to the playing check.
                        if (!player.codec.e()) {
                            continue;
                        }

                        // With the flag on, the echo canceller writes into lin_corrected and that
                        // array is encoded instead of lin; the flag is read every frame, so it can
                        // change mid-session.
                        if (PttState.INSTANCE.echoCancellationEnabled) {
                            player.echoCanceller.echoCancellation(lin, null, lin_corrected, (short) num, (short) 22);
                            encoded_length = player.codec.encode(lin_corrected, 0, audioData, num);
                        }
                        else encoded_length = player.codec.encode(lin, 0, audioData, num);

                        // A zero-length encode still builds and sends the datagram.
                        KeepAliveThread target = player.target;
                        // Audio wraps audioData with encoded_length, and the datagram is built
                        // from its getAudio and getSize; audioData is reused for the next frame.
                        Audio audio = new Audio(audioData, encoded_length);
                        // A send failure is logged and the loop moves on to the next frame.
                        try {
                            DatagramPacket packet = new DatagramPacket(audio.getAudio(), audio.getSize(), target.serverAddress, target.port);
                            target.socket.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any other per-frame failure is logged without ending the loop, so capture
                    // continues while playing stays true.
                    e.printStackTrace();
                }
            }
            // Reached only after playing turns false; the recorder is stopped and released before
            // the platform effects.
            audioRecord.stop();
            audioRecord.release();
            if (echoCanceler != null) {
                echoCanceler.release();
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
            }
        } catch (Exception e) {
            // Catches failures during setup or cleanup, for example an AudioRecord that cannot
            // start recording.
            System.out.println("Error reading audio" + e.getMessage());
            e.printStackTrace();
            // A recorder that failed to start is released too, so that the next session can record
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        return;
    }

    private static final class PreferenceStoreAccess {
        /**
         * Returns the stored extra gain plus one, so the default of 0 gives unity gain and a
         * stored 2 multiplies each sample by 3.
         */
        static int micGain() {
            return com.dalvilia.apps.talk.settings.PreferenceStore.INSTANCE.preferences.getInt("mic_extra_gain", 0) + 1;
        }
    }
}
