package com.dalvilia.apps.talk.messages;

/**
 * A pushed user or group change: which one to fetch again, -1 meaning all of them.
 */
public class Control {

    /**
     * An Integer, so an absent group stays null, unlike -1, which means all.
     */
    private Integer groupId;
    private String username;

    public Integer getGroupId() {
        return groupId;
    }

    public String getUsername() {
        return username;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
