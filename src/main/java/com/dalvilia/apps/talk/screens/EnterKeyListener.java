package com.dalvilia.apps.talk.screens;

import android.view.KeyEvent;
import android.view.View;

/**
 * Sends the typed message when Enter is pressed in the input.
 */
final class EnterKeyListener implements View.OnKeyListener {
    final DiscussFragment fragment;

    EnterKeyListener(DiscussFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Other keys go on to the input, so typing works as usual.
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // Both the press and the release are consumed, but only the press sends.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            DiscussFragment.sendMessage(this.fragment);
        }
        // Returning true keeps Enter from reaching the input itself.
        return true;
    }
}
