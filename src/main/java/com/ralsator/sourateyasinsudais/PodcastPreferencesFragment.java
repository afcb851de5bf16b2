package com.ralsator.sourateyasinsudais;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * The subclass Preference Fragment.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in a(). onResume dereferences it, so the screen must contain DEFAULT_PLAY_MODE.
	 */
	private ListPreference playModePreference;

	@Override
	public final void a() {

		// Must run after super.onCreate; otherwise this throws.
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// inflate the preference screen and attach it to the preference manager
		PreferenceScreen screen = this.a.a(d_3, b());
		PreferenceManager preferenceManager = this.a;
		boolean changed = true;
		// changed stays true only when a different screen was installed.
		if (screen != preferenceManager.c) {
			PreferenceScreen oldScreen = preferenceManager.c;
			if (oldScreen != null) {
				oldScreen.l();
			}
			preferenceManager.c = screen;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			// Message 1 is queued at most once; it is skipped while one is pending.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		playModePreference = (ListPreference) b()
				.c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is active only between onResume and onPause.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on resume because changes made while paused produced no callback.
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}

}
