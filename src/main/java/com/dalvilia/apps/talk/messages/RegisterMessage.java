package com.dalvilia.apps.talk.messages;

import com.dalvilia.apps.talk.domain.Client;

/**
 * Answer of /register: the user's own client entry and the profile of its entity.
 */
public class RegisterMessage {

    /**
     * Either field is null when the answer leaves its key out.
     */
    private Client client;
    private Profile profile;

    public Client getClient() {
        return client;
    }

    public Profile getProfile() {
        return profile;
    }
}
