/*
 * Mutable holder for one conversation row in MessageAdapter.
 */
package com.dalvilia.apps.talk.ui.messages;

import android.graphics.drawable.Drawable;

public final class MessageItem {
    public String title;
    public String subtitle;
    String date = "0";
    public String message = "";
    public boolean unread = false;
    Drawable image;

    public MessageItem() {
    }

    /**
     * The subtitle argument is stored in message, the text MessageAdapter shows; the subtitle
     * field stays null.
     */
    public MessageItem(String title, String subtitle, String date, Drawable image) {
        this.title = title;
        this.date = date;
        this.message = subtitle;
        this.image = image;
    }


}
