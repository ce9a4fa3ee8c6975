/*
 * Screen for the man-down alert and the hold-to-send SOS button. The man-down button either opens
 * a picker of stored intervals, which leads through IntervalPickerListener to StartManDownTask, or
 * runs StopManDownTask while the shared ManDownAlerter is running. The stop button runs
 * CancelManDownTask, and the SOS button is driven by SosTouchListener. While resumed, the fragment
 * is registered on the EventBus: Models events reload the interval list and Timer events update
 * the time label, both on the UI thread.
 */
package com.dalvilia.apps.talk.screens;

import android.app.AlertDialog;
import android.app.Fragment;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.manddown.ManDownIntervalDao;
import com.dalvilia.apps.talk.domain.ManDownInterval;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.events.Timer;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public final class ManDownFragment extends Fragment {
    /**
     * Read by IntervalPickerListener by picker position, and replaced by showIntervalPicker and
     * IntervalsReloader.
     */
    List<ManDownInterval> intervals;
    /**
     * One tone generator per fragment, at full notification volume. The SOS countdown starts it,
     * and it is stopped on release or after the SOS is sent.
     */
    ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    protected SosTouchListener sosTouchListener = new SosTouchListener(this);
    Button sosButton;
    private ImageButton manDownButton;
    ImageButton stopButton;
    TextView timeText;

    public ManDownFragment() {
    }

    /**
     * Static so the button listener can call it. It reads all intervals fresh and labels each one
     * "interval - description" in a NumberPicker whose values match list indexes, so three rows
     * give values 0 to 2.
     */
    static void showIntervalPicker(ManDownFragment fragment) {
        final NumberPicker picker = new NumberPicker(fragment.getActivity());
        AlertDialog.Builder buildr = new AlertDialog.Builder(
            new ContextThemeWrapper(fragment.getActivity(), R.style.TeamTalkDialog))
            .setIcon(R.drawable.ic_mandown)
            .setTitle(fragment.getString(R.string.select_md_time))
            .setNegativeButton(
                fragment.getString(R.string.cancel_bt), null)
            .setPositiveButton(
                fragment.getString(R.string.select_bt),
                new IntervalPickerListener(fragment, picker));

        ManDownIntervalDao intervalDao = new ManDownIntervalDao(fragment.getActivity()
            .getBaseContext());
        fragment.intervals = intervalDao.getAllIntervals();
        // A null or empty list would leave no valid range (max -1), so that case shows a toast and
        // no dialog.
        if (fragment.intervals != null && fragment.intervals.size() != 0) {

            List<String> durations = new ArrayList<String>();
            for (ManDownInterval interval : fragment.intervals) {
                durations.add(interval.getInterval() + " - " + interval.getDescription());
            }

            // The helper is closed once the rows have been copied into labels.
            intervalDao.helper.close();

            picker.setMaxValue(durations.size() - 1);
            picker.setMinValue(0);
            // Blocking descendant focus keeps the picker's inner text field from taking focus and
            // opening the keyboard.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            String[] vals = durations.toArray(new String[durations.size()]);
            // There is exactly one label per value from 0 to size-1, matching the range set above.
            picker.setDisplayedValues(vals);
            buildr.setView(picker);
            buildr.show();

        } else {
            intervalDao.helper.close();
            Toast.makeText(fragment.getActivity()
                .getBaseContext(), fragment.getString(R.string.md_intervals_error),
                Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        View rootView = aInflater.inflate(R.layout.man_down, aContainer, false);
        manDownButton = (ImageButton) rootView.findViewById(R.id.md_button);
        sosButton = (Button) rootView.findViewById(R.id.sos_bt);
        stopButton = (ImageButton) rootView.findViewById(R.id.md_stop);
        timeText = (TextView) rootView.findViewById(R.id.md_time);
        manDownButton.setOnClickListener(new ManDownButtonListener(this));
        stopButton.setOnClickListener(new CancelManDownListener(this));
        sosButton.setOnTouchListener(sosTouchListener);
        return rootView;
    }

    /**
     * Both handlers may run on the posting thread, so each hands its work to the UI thread.
     */
    public final void onEvent(Models event) {
        getActivity().runOnUiThread(new IntervalsReloader(this));
    }

    public final void onEvent(Timer event) {
        getActivity().runOnUiThread(new ManDownStatusUpdater(this, event));
    }

    @Override
    public final void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The stop button and the sent label are restored from the alerter's shared state, which
        // outlives this view. The label changes only once an SMS has gone out.
        if (ManDownAlerter.INSTANCE.running) {
            stopButton.setVisibility(View.VISIBLE);
            if (ManDownAlerter.INSTANCE.smsSent) {
                timeText.setText(this.getString(R.string.sos_sent));
            }
        }
        ((MainActivity) getActivity()).setTitle(getText(R.string.man_down));
    }
}
