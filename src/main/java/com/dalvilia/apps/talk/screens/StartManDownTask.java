/*
 * Arms the man-down alert for a chosen interval. In the background it asks the shared alerter to
 * start, with the interval converted to milliseconds, and records any exception as an error flag
 * in the returned Intent. On the UI thread it then either shows a network-error toast or starts
 * ManDownService and shows the stop button.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.domain.ManDownInterval;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;
import com.dalvilia.apps.talk.services.manDown.ManDownService;
import com.dalvilia.apps.talk.settings.AppConstants;

final class StartManDownTask extends AsyncTask {
    final IntervalPickerListener pickerListener;
    final ManDownInterval interval;

    StartManDownTask(IntervalPickerListener pickerListener, ManDownInterval interval) {
        this.pickerListener = pickerListener;
        this.interval = interval;
    }

    private Intent startManDown() {
        Intent result = new Intent();
        Bundle data = new Bundle();
        // An interval of 5 becomes 5 * 60 * 1000 = 300000 ms; the long literals keep the product
        // in long arithmetic.
        try {
            // Interval is given in minutes
            ManDownAlerter.INSTANCE.startAlert(interval.getInterval() * 60L * 1000L, pickerListener.fragment.getActivity().getApplicationContext());
        } catch (Exception e) {
            data.putBoolean(AppConstants.ERROR_KEY, true);
            e.printStackTrace();
        }
        // The Intent is returned even when it has no extras, so onPostExecute can always test it
        // for the error key.
        result.putExtras(data);
        return result;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        return startManDown();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (((Intent) result).hasExtra(AppConstants.ERROR_KEY)) {
            Toast.makeText(pickerListener.fragment.getActivity().getBaseContext(), pickerListener.fragment.getString(R.string.md_network_error), Toast.LENGTH_SHORT).show();
        } else {
            // The service is started only after startAlert has returned without an exception.
            pickerListener.fragment.getActivity().startService(new Intent(pickerListener.fragment.getActivity(), ManDownService.class));
            pickerListener.fragment.stopButton.setVisibility(View.VISIBLE);
        }
    }
}
