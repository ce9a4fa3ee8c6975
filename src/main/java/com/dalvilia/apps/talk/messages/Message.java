/*
 * Carries one message between the app and the server as a mutable bean: sender, destination, text,
 * a time and three flags for read, signal and talk.
 */
package com.dalvilia.apps.talk.messages;

/**
 * A text message, signal or talk notice, as posted to /message and pushed by the server.
 */
public class Message {

    private int id;
    private String msgSrc;
    private String msgDst;
    private String msgContent;
    /**
     * A long in milliseconds when sending, since the send path fills it from
     * System.currentTimeMillis().
     */
    private long timestamp;
    private boolean read;
    private boolean signal;
    private boolean talk;

    /**
     * Leaves every field at its default: id 0, null strings and all three flags false until set.
     */
    public Message() {
    }

    /**
     * Sets only the four given values, so id stays 0 and read, signal and talk stay false; the
     * send path marks its own message read afterwards.
     */
    public Message(String msgSrc, String msgDst, String msgContent, long timestamp) {
        this.msgSrc = msgSrc;
        this.msgDst = msgDst;
        this.msgContent = msgContent;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getMsgSrc() {
        return msgSrc;
    }

    public String getMsgDst() {
        return msgDst;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSignal() {
        return signal;
    }

    public boolean isTalk() {
        return talk;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMsgSrc(String msgSrc) {
        this.msgSrc = msgSrc;
    }

    public void setMsgDst(String msgDst) {
        this.msgDst = msgDst;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSignal(boolean signal) {
        this.signal = signal;
    }

    public void setTalk(boolean talk) {
        this.talk = talk;
    }
}
