/*
 * Click handler for the man-down stop button: each click starts a new CancelManDownTask, which
 * cancels the alert off the UI thread.
 */
package com.dalvilia.apps.talk.screens;

import android.view.View;

final class CancelManDownListener implements View.OnClickListener {
    final ManDownFragment fragment;

    CancelManDownListener(ManDownFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        new CancelManDownTask(this).execute(new String[0]);
    }
}
