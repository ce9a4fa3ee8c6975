package com.dalvilia.apps.talk.messages;

/**
 * The server's answer to a turn: above 0 the floor is granted, 0 ends the turn, STATUS gives the
 * refusals.
 */
public class PTTControl {

    public static final String IDENTIFIER = "\"status\":";

    public static final class STATUS {
        /** Someone else holds the channel's floor. */
        public static final int NOK = -1;
        /** Nobody else of the channel is connected. */
        public static final int EMPTY_GROUP = -2;

        private STATUS() {
        }
    }

    /**
     * Reads 0 when the answer lacks the key, which counts as the end of the turn.
     */
    private int status;

    public int getStatus() {
        return status;
    }
}
