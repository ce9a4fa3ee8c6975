package com.dalvilia.apps.talk.messages;

import java.util.List;

/**
 * The socket's answer to "{ get_config=1 }": the server's UDP audio port and every user's status.
 */
public class Configuration {

    /**
     * Its one key as Gson writes it; a key followed by ':' cannot occur inside a JSON string.
     */
    public static final String IDENTIFIER = "\"userStatus\":";

    private int port;
    /**
     * Filled by Gson from the key IDENTIFIER names; null if the answer lacks it.
     */
    private List<Status> userStatus;

    public int getPort() {
        return port;
    }

    public List<Status> getUserStatus() {
        return userStatus;
    }
}
