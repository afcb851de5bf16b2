/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from storage,
 * expanding the current playlist with track data from string-array resources, and saving it. Each
 * step records a PlaylistStatus in the volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers, while results go out as local
 * broadcasts. A loaded or expanded playlist becomes the static currentPlaylist, which later EXPAND
 * and SAVE intents read, so it must be set by a LOAD or by setCurrentPlaylist before either does
 * useful work. CANCEL is caught in onStartCommand on the main thread, which flags the running
 * storage or expander and stops the service.
 */
package com.ralsator.sourateyasinsudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling all actions related to a {@link Playlist}
 */
public class Podcast27191_PlaylistManager extends IntentService {

	/**
	 * Private preferences file; the shown code writes only the last status into it, under
	 * KEY_STATUS, so readStatus can read it from any ContextWrapper without the service running.
	 */
	private static final String PREFS_NAME =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.action.CANCEL";

	/**
	 * Each broadcast action begins with the string getActionPrefix returns.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, without the Podcast27191 segment.
	 */
	private static final String EXTRA_FILENAME =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ralsator.sourateyasinsudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so it outlives the service instance between intents; written on the worker thread and
	 * readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; storage and expander are kept in fields so a cancel can reach the
	 * object doing the current work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Podcast27191_PlaylistManager() {
		super("Podcast27191_PlaylistManager");
	}

	/**
	 * Without this extra, onHandleIntent falls back to DateUtils.DAY_IN_MILLIS as the maximum age.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent loadPlaylistIntent =
				new Intent(ACTION_LOAD, null, context, Podcast27191_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// a max age of 0 ignores the age of the stored playlist
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	/**
	 * Load a {@link Playlist} from persistent storage using {@link Playlist.PlaylistStorage}.
	 *
	 * @param filename    the playlist filename
	 * @param maxAgeMilis the maximum age of the stored playlist, or 0 to ignore its age
	 * @return the playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilis) {

		Playlist playlist = null;

		storage = new Playlist.PlaylistStorage();

		if (storage == null) return playlist;

		try {
			// Time is taken before the read, so a slow read does not add to the measured age.
			long currentTimeMilis = System.currentTimeMillis();

			storage.read(this, filename);

			// If the storage still reports loading or saving after read, null is returned with the
			// status left as the caller set it; onHandleIntent then treats a still-loading storage
			// as cancelled.
			if (!storage.isLoading()) {
				if (!storage.isSaving()) {
					long ageMilis = currentTimeMilis - storage.timestamp;

					// Example: a max age of 86400000 and a playlist stored 90000000 ms ago gives
					// STALE and null; a negative age, from a timestamp after now, is stale as
					// well, while a max age of 0 skips both checks.
					if (maxAgeMilis > 0) {
						if (ageMilis < 0 || ageMilis > maxAgeMilis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException ex) {
			// A missing file is reported as NOT_FOUND without a stack trace; onHandleIntent then
			// sends PLAYLIST_NOT_LOADED carrying that status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Read the playlist status from application preferences
	 *
	 * @param context the context used to read the preferences
	 * @return the playlist status, or UNKNOWN if preferences or a stored status are not available
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Reads the value last committed by saveStatus, so the answer reflects the last recorded
		// step, not whether a service is running now.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences prefs = null;

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS)) {
			statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers all read the single stored status, so EXPANDING counts both as loading and as
	 * saving.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Matches the start of the ACTION_* strings, not of the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a {@link Playlist} to persistent storage using {@link Playlist.PlaylistStorage}.
	 *
	 * @param playlist the playlist to save
	 * @param filename the playlist filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or empty filename is rejected before storage is touched, reporting
		// ERROR_SAVING with the filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the field so onStartCommand and onDestroy can reach the storage during the
		// write.
		storage = new Playlist.PlaylistStorage(playlist);

		if (storage == null) return;

		try {
			storage.write(this, filename);
			// SAVED is committed before the broadcast, so receivers that call readStatus see the
			// final value.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is whatever setStatus recorded last, so callers set the failure status
	 * first; filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status records a save, storage is not cancelled, so a write in progress is left to
		// run; otherwise a storage still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
		    storage != null && (storage.isLoading() || storage.isSaving())) {
			// cancel loading
			storage.state = Playlist.PlaylistStorage.PlaylistLoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
			// cancel playlist expansion
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle the intent with the specified, {@code action}
	 *
	 * @param intent the intent with an action
	 */
	@Override protected void onHandleIntent(final Intent intent) {
		// Handles queued intents one at a time on the worker thread; LOAD, EXPAND and SAVE report
		// their outcome by local broadcast.
		final String action;
		final int filesResId, titlesResId, descResId, typesResId;
		final Resources resources;
		Playlist playlist;
		final String filename, playlistId;

		if (intent == null) return;

		action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra means one day, unlike createLoadIntent, which passes 0.
			long maxAgeMilis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMilis);

			// Checked after the load, so a cancel that arrived during the read wins over its
			// result and CANCELLED_LOADING is sent instead of LOADED.
			if (cancelled || (storage != null && storage.isLoading()) ||
			    (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// NOT_LOADED carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
			// ERROR_LOADING, so receivers can tell why.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast, so receivers calling getCurrentPlaylist get the new
			// playlist. AudioService is told before the LOADED broadcast too.
			currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			String[] files;
			String[] titles;
			String[] desc;
			String[] types;
			String saveFilename;
			boolean autoSave;
			final Playlist current;

			setStatus(PlaylistStatus.EXPANDING);

			// Copied into a local so a setCurrentPlaylist call during expansion does not change
			// the playlist being expanded.
			current = currentPlaylist;

			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = current.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving follows only when the flag is true and the filename is not the empty string;
			// a null filename passes this test and savePlaylist then reports ERROR_SAVING.
			autoSave = !"".equals(saveFilename) &&
			           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
			} else if (current != null) {
				resources = getResources();
				if (resources != null) {
					// The expander receives the current playlist's id, timestamp, title,
					// description, activity class and advance mode along with the four resource
					// arrays.
					expander = new Playlist.PlaylistExpander(current.id, current.timestamp);
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						desc = resources.getStringArray(descResId);
						types = resources.getStringArray(typesResId);
						expander.title = current.title;
						expander.description = current.description;
						expander.activityClassName = current.activityClassName;
						expander.advanceMode = current.advanceMode;
						playlist = expander.expand(files, titles, desc, types).build();
					}
				}
			}

			// A cancel during expansion wins over any playlist that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after AudioService has the expanded
					// playlist and just before EXPANDED is sent.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saves the newly expanded playlist, so a SAVED or error broadcast follows
				// EXPANDED.
				if (autoSave) {
					savePlaylist(playlist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while
		// onHandleIntent is still busy with earlier work; the CANCEL intent is still passed to
		// super and reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				// cancel loading
				storage.state = Playlist.PlaylistStorage.PlaylistLoaderState.CANCELLED;
			}
			if (expander != null) {
				// cancel playlist expansion
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist {@link PlaylistStatus}
	 *
	 * @param newStatus the status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it right after setStatus returns.
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Persist the playlist status.
	 *
	 * @param keyName   the status key
	 * @param newStatus the new status
	 */
	private void saveStatus(final String keyName, final PlaylistStatus newStatus) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, newStatus.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}
}
