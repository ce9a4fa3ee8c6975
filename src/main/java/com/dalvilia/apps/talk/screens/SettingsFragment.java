/*
 * Shows the app's preferences from the configuration XML resource and, each time it resumes, sets
 * the main activity's title to the settings label.
 */
package com.dalvilia.apps.talk.screens;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dalvilia.apps.talk.R;

public final class SettingsFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.configuration);
   }

    @Override
    public final void onResume() {
        super.onResume();
        ((MainActivity)this.getActivity()).setTitle(this.getText(R.string.settings));
   }
}
