/*
 * Holds one navigation menu entry's title, icon resource and optional counter text for
 * MenuAdapter.
 */
package com.dalvilia.apps.talk.ui.drawer;

public final class DrawerItem {
    String title;
    int iconRes;
    public boolean showCounter = false;
    public  String counterText = "0";

    public DrawerItem(){

    }

    public DrawerItem(String title,int iconRes){
        this.title = title;
        this.iconRes = iconRes;
    }
}
