/*
 * Forwards a tap in the drawer list to MainActivity.selectDrawerItem with the tapped row's
 * position; the view and row id are ignored.
 */
package com.dalvilia.apps.talk.screens;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.selectDrawerItem(position);
    }
}
