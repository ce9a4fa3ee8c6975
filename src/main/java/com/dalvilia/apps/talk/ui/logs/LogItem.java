package com.dalvilia.apps.talk.ui.logs;

import android.graphics.drawable.Drawable;

/**
 * One voice message of the PTT log: who spoke, on which channel, and when.
 */
public final class LogItem {
    /**
     * The channel's name, a group or a contact.
     */
    public String title;
    /**
     * The speaker's name.
     */
    public String name;
    /**
     * Shown as given, so the caller formats it.
     */
    public String date;
    public Drawable channelPhoto;
    /**
     * The speaker's photo; null shows the default picture.
     */
    public Drawable photo;
    /**
     * Chooses the outgoing or incoming icon in the log list.
     */
    public boolean outgoing = false;
    public int messageId;

    public LogItem(String title, String name, String date, Drawable channelPhoto, Drawable photo) {
        this.title = title;
        this.name = name;
        this.date = date;
        this.channelPhoto = channelPhoto;
        this.photo = photo;
    }
}
