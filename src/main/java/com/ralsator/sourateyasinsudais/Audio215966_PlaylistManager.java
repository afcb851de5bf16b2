/*
 * Runs playlist jobs for the app in the background: LOAD reads a stored Playlist and checks its
 * age, EXPAND builds a fuller Playlist from the cached one plus four string-array resources, and
 * SAVE writes the cached Playlist to a file. onHandleIntent runs these one at a time on the
 * IntentService worker thread, while onStartCommand handles CANCEL right away on the main thread
 * by flagging the storage and expander in use. Each step sets a status that is kept in a field and
 * in SharedPreferences. Results are cached in a static field, handed to AudioService and announced
 * through LocalBroadcastManager. EXPAND and SAVE act on that cache, so they need a prior LOAD or
 * setCurrentPlaylist.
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
 * An IntentService that loads, expands or saves the app's Playlist in a background
 * thread and reports its status through local broadcasts.
 */
public class Audio215966_PlaylistManager extends IntentService {

/**
 * The Actions supported by this Service
 */
public static final String ACTION_PLAYLIST_MANAGER_ACTION_LOAD =
					"com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.action.LOAD";
public static final String ACTION_PLAYLIST_MANAGER_ACTION_EXPAND =
		            "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.action.EXPAND";
public static final String ACTION_PLAYLIST_MANAGER_ACTION_SAVE =
		            "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.action.SAVE";
public static final String ACTION_PLAYLIST_MANAGER_ACTION_CANCEL =
				"com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.action.CANCEL";

/**
 * The Extras supported by this Service through Intent actions
 */
public static final String EXTRA_PLAYLIST_MANAGER_FILENAME =
                      "com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME";
/**
 * Each RES_ID extra holds a string-array resource id that EXPAND reads; a missing extra is read as
 * 0.
 */
public static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID =
					  "com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID =
					  "com.ralsator.sourateyasinsudais.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID =
					  "com.ralsator.sourateyasinsudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID =
					  "com.ralsator.sourateyasinsudais.PlaylistManager.extra.TRACK_TYPES_RES_ID";
/**
 * Ignored when the filename extra is an empty string.
 */
public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING =
		              "com.ralsator.sourateyasinsudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
/**
 * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
 */
public static final String EXTRA_PLAYLIST_MANAGER_STATUS =
		               "com.ralsator.sourateyasinsudais.PlaylistManager.extra.STATUS";
public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID=
		               "com.ralsator.sourateyasinsudais.PlaylistManager.extra.PLAYLIST_ID";
// The maximum age we accept for a playlist we intend to load
public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS =
		                 "com.ralsator.sourateyasinsudais.PlaylistManager.extra.MAX_AGE_MILLISECS";
								   
/**
 * Broadcast action to send status update
 */
public static final String BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_LOADED=
					    "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_EXPANDED=
	         "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
/**
 * Sent when a load is not cancelled but yields no playlist, for example a stale or missing file.
 */
public static final String BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_NOT_LOADED=
	         "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_SAVED=
	         "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_PLAYLIST_MANAGER_ACTION_ERROR =
		       "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.ERROR";

/**
 * The current Playlist, cached after it has been loaded or expanded.
 */
private static Playlist currentPlaylist;

/**
 * Names the SharedPreferences file that holds the status, and is the base of getActionPrefix.
 */
private static final String PLAYLIST_MANAGER_NAME =
		  "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager";
/**
 * Key under which the status enum's name is stored.
 */
private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

/**
 * With the trailing dot this is a prefix of every ACTION_ and BROADCAST_ string above, but not of
 * the EXTRA_ strings, which lack the Audio215966 segment.
 */
public static String getActionPrefix() {
	
	return PLAYLIST_MANAGER_NAME + ".";
}

/**
 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
 * main thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// Used to load and save a Playlist.
private volatile Playlist.PlaylistStorage storage;

// Expands the current Playlist
private volatile Playlist.PlaylistExpander expander;

/**
 * Set only by onStartCommand on the main thread; once true it stays true for this service
 * instance.
 */
private volatile boolean cancelled;

// Share status reports with components in this app
private LocalBroadcastManager broadcastManager;

public Audio215966_PlaylistManager() {
	    
	// The name passed to super names the worker thread.
	super("Audio215966_PlaylistManager");
}

/**
 * A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without this extra
 * is limited to one day.
 */
static Intent createLoadIntent(Context context, String filename) {
	
	Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_ACTION_LOAD, null, context,
			                   Audio215966_PlaylistManager.class);
	intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
	// Accept any age
	intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
	return intent;
}

/**
 * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a constant
 * name.
 */
static PlaylistStatus getStatus(final ContextWrapper appContextWrapper) {
	
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The status is persisted so that these static queries can read it
	// without a running service instance. It is UNKNOWN if it was never set.
	final SharedPreferences playlistManagerPreferences =
			     appContextWrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
	
	if (playlistManagerPreferences != null &&
			playlistManagerPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
		
		status = PlaylistStatus.valueOf(playlistManagerPreferences.getString(
		  PLAYLIST_MANAGER_STATUS,
		  PlaylistStatus.UNKNOWN.name()
		  ));
	} 
	return status;
}
/**
 * Lets callers seed the cache, so EXPAND and SAVE have a playlist without a LOAD.
 */
static void setCurrentPlaylist(Playlist playlist) {
	
	    currentPlaylist = playlist;
}
	
/**
 * Loads a Playlist identified by fileName. We impose a time constraint. See
 * maxAgeInMillisecs.
 * 
 * @param fileName          The name of the file where the Playlist has been stored.
 * @param maxAgeInMillisecs The maximum age we accept for stored Playlist. If its 
 *                          age is more than this value, then it's rejected. NOTE
 *                          that a zero or negative value accepts any age.
 * @return                  The loaded Playlist, or null if it couldn't be loaded.
 */
private Playlist loadPlaylist(final String fileName,
		                                   final long maxAgeInMillisecs) {
	// The Playlist we're trying to load, if possible
	Playlist playlist = null;
		
	// A new storage per load replaces the field, so onStartCommand and onDestroy cancel the one
	// now in use.
	storage = new Playlist.PlaylistStorage();
		
	if (storage != null) {
			
		try {
		    // Used to check the stored Playlist's age if needed
			long now = System.currentTimeMillis();
			
			// now is taken before the read, so the time spent reading is not counted toward the
			// playlist's age.
			storage.read(this, fileName);
				
			// If the read ends cancelled or failed without throwing, playlist stays null and the
			// status stays as the caller left it, LOADING.
			if (!storage.isCancelled() && !storage.hasFailed()) {
				// Check playlist's age, if required
				final long storageAgeInMillis = now - storage.timestamp;
					
				// A positive max age rejects negative ages (timestamp in the future) and larger
				// ages. With max 86,400,000 and an age of 90,000,000, the playlist is STALE. With
				// max 0, any age is accepted.
				if (!(maxAgeInMillisecs > 0 &&
					 (storageAgeInMillis < 0 || storageAgeInMillis > maxAgeInMillisecs))) {
		
		          playlist = storage.getPlaylist(this);
		          setStatus(PlaylistStatus.FRESH);
				} else {
					// Playlist is stale
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (final FileNotFoundException fex) {
				
			// FileNotFoundException is an IOException, so this clause must precede the general one
			// to yield NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
}
/**
 * Saves a Playlist to a file.
 * 
 * @param playlist The Playlist to save.
 * @param fileName The filename to save to.
 */
private void savePlaylist(final Playlist playlist,
		                  final String fileName) {
	
	// Starts true, so a null playlist, a null or empty name, or a failed write all end in
	// ERROR_SAVING.
	boolean error = true;
		
	if (playlist != null && fileName != null && !"".equals(fileName)) {
		
		setStatus(PlaylistStatus.SAVING);
			
		storage = new Playlist.PlaylistStorage(playlist);
			
		if (storage == null) {
			
			return;
		}
		try {
			// SAVED is set and broadcast only after write returns; an IOException skips both.
			storage.write(this, fileName);
			
	        setStatus(PlaylistStatus.SAVED);
	 
	        broadcastPlaylistSaved(fileName);
	        
	        error = false;
		} catch (final IOException ex) {
			
			ex.printStackTrace();
		}
	}
	if (error) {
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// fileName may be null here, in which case broadcastError leaves out the filename extra.
		broadcastError(fileName, null);
	}
}
/**
 * Keeps the field and the persisted copy in step; broadcastError reads the field, so it must be
 * called after this.
 */
private void setStatus(final PlaylistStatus status) {
	
	this.status = status;
	saveStatus(PLAYLIST_MANAGER_STATUS, status);
}

private void saveStatus(final String key, final PlaylistStatus status) {
		
	final SharedPreferences playlistManagerPreferences =
			      getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
	
	if (playlistManagerPreferences != null) {
		
		final SharedPreferences.Editor editor =
				   playlistManagerPreferences.edit();
		
		if (editor != null) {
			
			editor.putString(key, status.name());
				
			// commit writes synchronously, so getStatus sees the new value as soon as setStatus
			// returns.
			editor.commit();
		}
	}
}

/**
 * These helpers read the persisted status, so they reflect the last value any instance wrote, even
 * one from an earlier process.
 */
static boolean isLoadingOrExpanding(final ContextWrapper appContextWrapper) {
	
	PlaylistStatus status = getStatus(appContextWrapper);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(final ContextWrapper appContextWrapper) {
	
	PlaylistStatus status = getStatus(appContextWrapper);
	return status == PlaylistStatus.SAVING ||
		   status == PlaylistStatus.EXPANDING;
}
static boolean isExpanding(final ContextWrapper appContextWrapper) {
	
	PlaylistStatus status = getStatus(appContextWrapper);
	return status == PlaylistStatus.EXPANDING;
}
static Playlist getCurrentPlaylist() {
	
	return currentPlaylist;
}
@Override
public void onCreate() {
	
	super.onCreate();
	
	// Created before any intent is handled; every broadcast below relies on it.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}
@Override
public void onDestroy() {
	
	// Cancel an ongoing load unless we're saving
	if (status != PlaylistStatus.SAVING &&
			storage != null && (storage.isLoading() || storage.isSaving())) {
		// Setting the state directly flags the load as cancelled; a storage used by a save in
		// progress is left to finish.
		storage.state = Playlist.PlaylistStorage.PlaylistLoaderState.CANCELLED;
	}
	// Cancel an ongoing expansion
	if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
	    expander.cancel();
	}
	super.onDestroy();
}
	
@Override
protected void onHandleIntent(final Intent intent) {
		
	if (intent != null) {

	String action = intent.getAction();
	// LOAD?
	if (ACTION_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
		
		// Persisted first, so isLoadingOrExpanding is true for the whole load.
		setStatus(PlaylistStatus.LOADING);
		
		final String fileName =
				intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
		// Default maximum age: one day
		final long maxAgeInMillisecs =
		intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS,
		DateUtils.DAY_IN_MILLIS);
			
		// A null or empty name skips loading; the error broadcast then carries no filename.
		if (fileName == null || "".equals(fileName)) {

			setStatus(PlaylistStatus.ERROR_LOADING);
				
			broadcastError(fileName, null);	
				
		} else {
			
			final Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);
				
			// Cancellation wins over a loaded result: any of the flag, the storage or the expander
			// being cancelled reports CANCELLED_LOADING.
			if (cancelled || (storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
					
			} else if (playlist != null) {
			    // OK, we got the playlist
				Intent broadcastIntent = null;
					
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Cache it, too.
					currentPlaylist = playlist;
					// Hand the loaded Playlist to AudioService
					AudioService.onPlaylistLoaded(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
				}
				if (broadcastIntent != null) {
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				
				// The status extra is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the read
				// failed without an exception.
				Intent notPlaylistLoadedIntent = new Intent();
				
				notPlaylistLoadedIntent.setAction(
				BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_NOT_LOADED);
				
				notPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set status
				notPlaylistLoadedIntent.putExtra(
				EXTRA_PLAYLIST_MANAGER_STATUS,
				status.name());
					
				notPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, fileName);
				// Broadcast
				broadcastManager.sendBroadcast(notPlaylistLoadedIntent);
			}
		} // loading an existing file?
	} else if (ACTION_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
		// EXPAND?
		setStatus(PlaylistStatus.EXPANDING);
			
		// Without a cached playlist, EXPAND fails with ERROR_EXPANDING and an error broadcast with
		// no filename or id.
		if (currentPlaylist != null) {
			// Expand current Playlist
			Playlist currentPlaylistCopy = currentPlaylist;
			// The static field is read once, so the rest of this branch works on one reference
			// even if setCurrentPlaylist replaces it.
			final String playlistId = currentPlaylistCopy.id;

			// Default to zero
			int filesResId = intent.getIntExtra(
			Audio215966_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
			Audio215966_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
			Audio215966_PlaylistManager.EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
			Audio215966_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
				
			final String fileName =
			intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);

			// Empty names disable saving, but a null name passes this test because "".equals(null)
			// is false, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName) &&
					intent.getBooleanExtra(
				    Audio215966_PlaylistManager.EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING,
				    false);
			Playlist localPlaylist = null;
				
			// The flag is checked only before expansion starts; a cancel that arrives later is
			// seen through the expander below.
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
					
			} else if (currentPlaylistCopy != null) {
					
				Resources appResources = getResources();

				if (appResources != null) {
						
				    // Stored in the field so onStartCommand and onDestroy can cancel it
				    // mid-expansion. It takes the cached playlist's id and timestamp.
				    expander =
				    new Playlist.PlaylistExpander(currentPlaylistCopy.id,
					currentPlaylistCopy.timestamp);
				    
				    if (expander != null) {
				    	
				        // getStringArray throws Resources.NotFoundException for an id with no
				        // string array, so all four id extras must name real arrays.
				        String[] filesStringResourcesArray = 
				        appResources.getStringArray(filesResId);
				        String[] titlesStringResourcesArray =
						appResources.getStringArray(titlesResId);
				        String[] descriptionsStringResourcesArray =
						appResources.getStringArray(descriptionsResId);
				        String[] trackTypesStringResourcesArray =
				    	appResources.getStringArray(trackTypesResId);
				        
				        // Title, cache timestamp, link and description carry over unchanged from
				        // the cached playlist; expand builds the rest from the four arrays.
				        expander.title = currentPlaylistCopy.title;
				        
				        expander.cacheTimestamp = currentPlaylistCopy.cacheTimestamp;
				        
				        expander.videoLink = currentPlaylistCopy.videoLink;
				        
				        expander.description = currentPlaylistCopy.description;
					    // This method returns an expanded Playlist
				        localPlaylist =
				        expander.expand(filesStringResourcesArray,
					    titlesStringResourcesArray,
					    descriptionsStringResourcesArray,
					    trackTypesStringResourcesArray).build();
				    }
				}
			}
			Intent broadcastIntent = null;
			
			// The expander's own cancel flag is checked before the result, so a cancelled
			// expansion is reported as cancelled rather than as an error.
			if (expander != null && expander.isCancelled()) {
					
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (localPlaylist == null) {
					
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
		    } else {
				// OK
				setStatus(PlaylistStatus.EXPANDED);
				// Hand the expanded Playlist to AudioService
				AudioService.onPlaylistExpanded(localPlaylist);
					
				if (localPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(
				    BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Cache it, too.
					currentPlaylist = localPlaylist;
					broadcastIntent.putExtra(
					EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,
					localPlaylist.id);
				}
				if (broadcastIntent != null) {
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			    // The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
			    // broadcast.
			    if (saveAfterExpanding) {
				    // We will send an Intent, too.
				    savePlaylist(localPlaylist, fileName);
				}
			}
		} else { // expand an existing file?
			setStatus(PlaylistStatus.ERROR_EXPANDING);
				
			broadcastError(null, null);	
		}
	} // EXPAND?
	else if (ACTION_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
	    // SAVE?
		setStatus(PlaylistStatus.SAVING);
			
		// Saves the cached playlist; a null cache or a null or empty filename gives ERROR_SAVING.
		savePlaylist(
			    currentPlaylist,
				 intent.getStringExtra(
				 Audio215966_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME));
	    } else if (ACTION_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
		    // Cancelling is handled in onStartCommand()
	    }
	} // intent not null?
} // onHandleIntent()
	
@Override
public int onStartCommand(final Intent intent, final int flags,
		                  final int startId) {
		
	// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
	// while an earlier job is still running on the worker thread.
	if (intent != null && ACTION_PLAYLIST_MANAGER_ACTION_CANCEL.equals(
			intent.getAction())) {
				
		cancelled = true;
			
		if (storage != null) {
			  storage.state = Playlist.PlaylistStorage.PlaylistLoaderState.CANCELLED;
		}
		if (expander != null) {
			
			expander.cancel();
		}
		// stopSelf leads to onDestroy, which checks the storage and expander again; the running
		// job ends when it next checks its flags.
		stopSelf();
	}
	// The super call queues the intent for onHandleIntent, where CANCEL does nothing more.
	return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Tells listeners which file was written; it is sent only after a write that did not throw.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		
		Intent broadcastIntent = new Intent();
		// Where we've saved the playlist
		broadcastIntent.setAction(
			    BROADCAST_PLAYLIST_MANAGER_ACTION_PLAYLIST_SAVED);
				
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, fileName);
				
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra is read from the field when the broadcast is built, so callers set the
	 * failure status first. The filename and id extras are added only when they are not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		
		Intent errorIntent = new Intent();
			
		errorIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		
		if (fileName != null) {
			
			errorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,
					fileName);
		}
		if (playlistId != null) {
			
			errorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,
				     playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
