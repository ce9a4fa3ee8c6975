/*
 * Plain data holder for a chat contact. It keeps a display name, photo bytes, a username and an
 * online flag, each read and written through a getter and setter with no validation.
 */
package com.dalvilia.apps.talk.domain;

public class Client {
    
    private String name;
    /**
     * The array reference is stored and returned as is, so the caller and this object share one
     * array.
     */
    private byte[] photo;
    private String username;
    private boolean online;

    public String getName() {
        return name;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public String getUsername() {
        return username;
    }

    public boolean isOnline() {
        return online;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
