package com.dalvilia.apps.talk.messages;

/**
 * Start or end of a turn on a channel (a group id, or a username for a personal call). The app
 * sends it to ask for and to release the floor; the server sends it to the channel's members with
 * the sender and sendingAudio set.
 */
public class VoiceMessage {

    public static final String IDENTIFIER = "\"sendingAudio\":";

    private int timestamp;
    private String group;
    private String sender;
    private String senderName;
    /**
     * True asks for or announces the start of a turn, false its end.
     */
    private boolean start;
    private boolean sendingAudio;

    /**
     * Sender, senderName and sendingAudio stay unset here; only the server fills them.
     */
    public VoiceMessage(int timestamp, String group) {
        this.timestamp = timestamp;
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isSendingAudio() {
        return sendingAudio;
    }

    public void setStart(boolean start) {
        this.start = start;
    }
}
