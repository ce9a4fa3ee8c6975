/*
 * Reloads the fragment's intervals list from the database, run on the UI thread after a Models
 * event. An exception before the assignment, such as a detached fragment, leaves the old list in
 * place.
 */
package com.dalvilia.apps.talk.screens;

import com.dalvilia.apps.talk.manddown.ManDownIntervalDao;

final class IntervalsReloader implements Runnable {
    final ManDownFragment fragment;

    IntervalsReloader(ManDownFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            ManDownIntervalDao intervalDao = new ManDownIntervalDao(fragment.getActivity().getBaseContext());
            fragment.intervals = intervalDao.getAllIntervals();
            intervalDao.helper.close();
        } catch (Exception e) {
        }
    }
}
