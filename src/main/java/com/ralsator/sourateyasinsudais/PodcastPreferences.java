/*
 * Hosts the preference screen: it inflates a layout, puts PodcastPreferencesFragment into its
 * content container and sets up the toolbar with an up button that closes the activity.
 * getDefaultPlayMode lets other code read the DEFAULT_PLAY_MODE setting that the screen edits.
 */
package com.ralsator.sourateyasinsudais;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Read the default play mode from application shared preferences.
	 *
	 * @return playmode the default play mode, or STREAM, if preferences are not available
	 * @param context the context used to read the preferences
	 */
	public static PlayMode getDefaultPlayMode(final Context context) {
		// STREAM is the result both when no preferences are available and when the key was never
		// written; a stored string must be a PlayMode constant name for valueOf.
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = null;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null) {
			String playModeName =
					prefs.getString("DEFAULT_PLAY_MODE",
					                PlayMode.STREAM.name());
			playMode = PlayMode.valueOf(playModeName);
		}
		return playMode;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// replace rather than add, so a recreated activity does not stack a second fragment.
		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
		                           .commit();

		toolbar = (Toolbar) PodcastPreferences.this.findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onStart() {
		super.onStart();
	}

	@Override public void onStop() {
		super.onStop();
		AdLoader.onActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen here, and the item is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; close the preferences
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
