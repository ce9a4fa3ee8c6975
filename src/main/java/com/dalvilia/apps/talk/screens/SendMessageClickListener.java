/*
 * Send-button click handler that delegates to the static DiscussFragment.sendMessage, which
 * ignores empty input.
 */
package com.dalvilia.apps.talk.screens;

import android.view.View;

final class SendMessageClickListener implements View.OnClickListener {
    final DiscussFragment fragment;

    SendMessageClickListener(DiscussFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        DiscussFragment.sendMessage(this.fragment);
    }
}
