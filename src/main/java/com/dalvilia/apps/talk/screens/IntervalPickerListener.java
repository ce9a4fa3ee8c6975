/*
 * Positive-button handler of the interval dialog: it takes the picker's index into the fragment's
 * intervals list and starts a StartManDownTask with that interval.
 */
package com.dalvilia.apps.talk.screens;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.dalvilia.apps.talk.domain.ManDownInterval;

final class IntervalPickerListener implements DialogInterface.OnClickListener {
    final ManDownFragment fragment;
    final NumberPicker picker;

    IntervalPickerListener(ManDownFragment fragment, NumberPicker picker) {
        this.fragment = fragment;
        this.picker = picker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // The picker's 0-based value is used directly as the list index.
        ManDownInterval interval = fragment.intervals.get(picker.getValue());
        new StartManDownTask(this, interval).execute(new String[0]);
    }
}
