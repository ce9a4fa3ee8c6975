package com.dalvilia.apps.talk.messages;

/**
 * A user came online or went offline. Also the items of Configuration, which is tested first.
 */
public class Status {

    /**
     * Tested after Configuration's key, whose items also carry "online".
     */
    public static final String IDENTIFIER = "\"online\":";

    private String username;
    private boolean online;

    public String getUsername() {
        return username;
    }

    public boolean isOnline() {
        return online;
    }
}
