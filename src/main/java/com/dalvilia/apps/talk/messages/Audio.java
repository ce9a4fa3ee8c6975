package com.dalvilia.apps.talk.messages;

/**
 * One encoded audio frame: the buffer and how many of its bytes are the frame.
 */
public class Audio {

    private byte[] audio;
    /**
     * Bytes of audio past size are not part of the frame.
     */
    private int size;

    public Audio(byte[] audio, int size) {
        this.audio = audio;
        this.size = size;
    }

    public byte[] getAudio() {
        return audio;
    }

    public int getSize() {
        return size;
    }
}
