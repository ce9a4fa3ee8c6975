/*
 * Handles a tap on a contact in the right-hand drawer list by closing the drawer and then showing
 * the tapped group in the PTT fragment.
 */
package com.dalvilia.apps.talk.screens;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.dalvilia.apps.talk.ui.groups.GroupItem;

final class ChannelItemClickListener implements AdapterView.OnItemClickListener {
    final PttFragment fragment;

    ChannelItemClickListener(PttFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((MainActivity) this.fragment.getActivity()).drawerLayout.closeDrawer(Gravity.RIGHT);
        // position indexes fragment.contacts directly, so that list must stay in the same order as
        // the list's rows.
        GroupItem group = this.fragment.contacts.get(position);
        this.fragment.showContact(group);
    }
}
