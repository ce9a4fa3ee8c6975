/*
 * Mutable holder for one row of GroupAdapter.
 */
package com.dalvilia.apps.talk.ui.groups;

import android.graphics.drawable.Drawable;

public final class GroupItem {
    public String name;
    public String note;
    public String description;
    public Drawable photo;
    public boolean hidden = false;
    public boolean online = false;
    public boolean statusVisible = true;

    public GroupItem(){

    }

    /**
     * The status flag sets online; note stays null and hidden and statusVisible keep their
     * defaults.
     */
    public GroupItem(String name, String description, Drawable photo, boolean status){
       this.name = name;
        this.description = description;
        this.photo = photo;
        this.online = status;
    }
}
