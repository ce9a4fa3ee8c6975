/*
 * Keeps the action bar in step with the navigation drawer. Opening shows the app name and hides
 * the keyboard, closing restores the activity's current title, and both rebuild the options menu.
 */
package com.dalvilia.apps.talk.screens;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.dalvilia.apps.talk.R;

final class DrawerToggle extends ActionBarDrawerToggle {
    final MainActivity activity;

    DrawerToggle(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout) {
        // The support toggle gets the host activity, the drawer icon and the open and close
        // description strings; the MainActivity is kept separately for the callbacks.
        super(activity, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        this.activity = mainActivity;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        this.activity.getActionBar().setTitle(this.activity.getString(R.string.app_name));
        // Invalidating makes the activity recreate its options menu to match the drawer's new
        // state.
        this.activity.invalidateOptionsMenu();
        this.activity.hideKeyboard();
   }

    @Override
    public final void onDrawerClosed(View drawerView) {
        this.activity.getActionBar().setTitle(this.activity.title);
        this.activity.invalidateOptionsMenu();
   }
}
