/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * set to its chosen entry. The listener is registered on the default shared preferences only
 * between onResume and onPause, and onResume refreshes the play-mode summary to cover changes made
 * while paused.
 */
package com.ralsator.sourateyasinsudais;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The subclass Preference Fragment.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreatePreferences. onResume dereferences it, so the screen must contain DEFAULT_PLAY_MODE.
	 */
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// inflate the preference screen and attach it to the preference manager
		addPreferencesFromResource(R.xml.podcast_preferences);

		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on each resume because no listener was registered while paused.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes to keys not on this screen, or to preferences that are not lists, leave
		// summaries unchanged.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

}
