/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * actions. During onStart it binds to AudioService for playback and to AudioCacheService for
 * cached files and stored seek positions, and it registers three local broadcast receivers; onStop
 * releases all of them. showTrack fills the episode views for currentTrackIndex, then re-syncs the
 * status text, seek bar, menu items and play/pause buttons. The service connection callbacks and
 * the receivers call the same helpers as state changes arrive. Most paths compare the local
 * playlist with the service's playlist to decide whether the shown track is the one being played.
 */
package com.ralsator.sourateyasinsudais;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Screen for a single episode, built on the base activity, which supplies the toolbar hooks, the
 * options-menu overload and the analytics overrides used below.
 */
public class Podcast27191_Episode extends AndromoActivity {
    /**
     * One checker is shared by every instance because the field is static; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * While false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
     * context menu leaves out its two download entries.
     */
    private static boolean downloadEnabled = false;

    /**
     * Position of this podcast's entry in the activity_000_classes array, or -1 when no entry
     * matches. onCreate looks it up once and showTrack passes it to ActivityTitles.
     */
    int parentClassIndex = -1;

    /**
     * Background colour taken from the toolbar swatch; it is kept only when the swatch reports a
     * colour other than -1.
     */
    private int toolbarColor;
    /**
     * Playlist index of the episode on screen, or -1 before any track is shown. It can differ from
     * playlist.getCurrentIndex(), which follows the track the service is on. onSaveInstanceState
     * stores it under "Track".
     */
    private int currentTrackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected can't be chosen.
     */
    private boolean shareEnabled = false;

    /**
     * Either the playlist from Podcast27191_PlaylistManager or, once the service holds a playlist
     * with the same contents, the service's own instance. Its current index then follows playback.
     */
    private Playlist playlist;

	/**
	 * The view fields are looked up lazily by their setters. onStop clears statusText and seekBar,
	 * so they are found again after a restart.
	 */
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private View buttonsView;
    /**
     * Menu item references set in onCreateOptionsMenu. They stay null until the options menu
     * exists, so every updater checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * STREAM until onStart reads the preferred mode. The play button and context item 15 play with
     * this mode; context item 14 always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Visibility that the next blink tick applies to the elapsed-time text. Each tick flips it, so
	 * the text alternates between shown and hidden.
	 */
	private boolean elapsedTimeVisible;
	/**
	 * Blinks the elapsed-time text while the shown track is paused. stopStatusBlink sets the text
	 * visible again, because the blinker may stop on a hidden tick.
	 */
	private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {
        @Override
        public void run() {
            // toggle the elapsed time text to make it blink
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(elapsedTimeVisible ? View.VISIBLE : View.INVISIBLE);
                elapsedTimeVisible = !elapsedTimeVisible;
            }
        }
    });

    /**
     * Obtained in onCreate. Each receiver below is registered in onStart only while its field is
     * null and is unregistered and nulled in onStop, so each start/stop pair registers it once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * audioBindRequested is set as soon as bindService is called, before the connection arrives.
     * onStart binds only when neither flag is set, and onStop unbinds when either is set.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private AudioService audioService;

    /**
     * Same request/bound pair as for the audio service, for the cache service connection.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Created on the activity's thread. The DELETED broadcast uses it to restore the status text
     * after a delay.
     */
    private final Handler handler = new Handler();

	private int toolbarIconColor = -536870913;
	/**
	 * One listener instance of each kind. updatePlayPauseButtons swaps them on buttonsView, so a
	 * tap on the button area matches the visible button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connection to AudioService. It reconciles the local playlist with the one the service holds
     * and restores the paused-track blink.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes through a reference held by the binder. If that reference is
			// already empty, the method returns early and the connection is not marked as
			// connected.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
                return;
            }
			audioServiceConnected = true;
            // The seek bar is set up before the playlists are reconciled, so this first pass
            // compares the local playlist with the service's as it stands at connection time.
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Four cases follow. If the service has no tracks, the local playlist is handed
                // over. If the contents match, the service's instance is adopted. If they differ
                // and the service is not preparing, playing or paused, the local playlist replaces
                // it. If they differ and the service is busy, the service keeps its playlist and
                // this screen stays separate.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service doesn't have a playlist, supply current playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the playlist as set from this screen. The same value is
                    // sent in the PLAYER_TYPE extras and checked in STATE_CHANGED broadcasts and
                    // in the no-playlist branch below.
                    audioService.playerType = 2;
                }
                else {
                    // the service has a playlist...
                    // ...does the current playlist match the one in the service? (same contents)
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // the current playlist is active in the service, update local playlist to match service instance
                        playlist = servicePlaylist;
                    }
                    else {
                        // the current playlist is not active in the service
                        // ...is the service inactive?
                        if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playerState != AudioService.PlaybackState.Playing &&
                                servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
                            // play the current playlist in the service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu so that onPrepareOptionsMenu can decide the
                // goto-current-track item against the service playlist, which is now known.
                supportInvalidateOptionsMenu();

                // Blink only when the shown track is the playlist's current one, the service is
                // paused, and the service is on the same item. For example, with the service
                // paused on track 3, showing track 3 blinks and showing track 2 does not.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            // current track is paused, blink the elapsed time
                            startStatusBlink();
                        }
                    }
                }
            }
            else {
                // No playlist was loaded, so the screen may attach to whatever the service is
                // playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // With no local playlist, reattach to the service playlist only if this
                    // activity class started it. The class name must equal activityClassName;
                    // otherwise the screen stays empty.
                    String thisClassName = Podcast27191_Episode.this.getClass().getName();
                    if (thisClassName.equals(servicePlaylist.activityClassName)) {
                        // Adopting the service's playlist makes showTrack render the track the
                        // service is on and set currentTrackIndex to it.
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                   }
                }
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioBindRequested stays true here, so onStart won't bind again until onStop has
			// unbound and cleared both flags.
			audioServiceConnected = false;
            audioService = null;
		}
	};

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binding counts as bound even when the service reference is empty. In that case
            // onStart's else branch skips the switch and merge steps because audioCacheService is
            // null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // switchTo and mergeAndDelete run in this order each time the connection arrives,
                // and again in onStart when the binding already exists.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast27191_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean currentTrackIsPlaying = false;
                        if (audioService != null) {
                            boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            // The stored position is restored only when the service is not on this
                            // track. Otherwise the older stored value would overwrite the live
                            // position that setupSeekBar and progressUpdater show.
                            if (playlistIsCurrent && audioService.trackIndex == currentTrackIndex) {
                                currentTrackIsPlaying = true;
                            }
                        }
                        if (!currentTrackIsPlaying) {
                            // restore stored progress value from cache
                            restoreSeekProgress(item.uri);
                        }
                    }
                    // Runs even when the item is null. With no item, updateMenuItems treats the
                    // track as not remote and hides the download-related items.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Returns NONE while the cache service is unbound, so callers treat an unbound cache like an
     * unknown file.
     */
    private CacheItem.CacheStatus getCacheState(String fromUri) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
        }
        return status;
    }

    /**
     * Prefers the cache's own status and uses desiredState only when the cache reports NONE or is
     * unbound. For example, with the cache at DOWNLOADED and desired PLAYING, the result is
     * DOWNLOADED; with no cache bound, the result is PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus desiredState) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            desiredState = status;
        }
        return desiredState;
    }

    /**
     * Compares against the service's trackIndex, so it holds only while the service is actually
     * positioned on the shown track of this same playlist.
     */
    private boolean isPlayingCurrentTrack() {
        // is current track playing on this playlist?
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrackIndex;
    }

    /**
     * Uses only the playlist's current index, with no service check. After the service instance
     * has been adopted, this index follows playback.
     */
    private boolean isCurrentTrack() {
        // is current track from this playlist?
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True whenever the service holds this playlist, whichever track it is on. Rewind and stop act
     * on this condition.
     */
    private boolean isPlaylistPlaying() {
        // is any track from this playlist playing?
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the seek bar, whose units match its max: showTrack sets the max to item.duration *
     * 1000 and setupSeekBar sets it to the service's duration. It returns 0 when the bar can't be
     * found.
     */
    private int getSeekPosition() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Lazy lookup, because onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

	/**
	 * False while unbound, so no download counts as in progress without the cache service.
	 */
	private boolean isDownloading(String fromUri) {
        return audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * QUEUED counts too. The cancel item in onPrepareOptionsMenu and the context menu cancel entry
     * use this check; updateMenuItems uses only isDownloading.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Refuses downloads that are queued, running, finished or playing. Any other status, for
     * example NONE, CANCELLED or ERROR, allows a download. It returns false while the cache
     * service is unbound.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Renders the track at index and then re-syncs every dependent part of the screen. If there is
     * no playlist or getItem returns null, nothing changes, including currentTrackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Assigned first because every helper called later in this method reads
                // currentTrackIndex to find the item and its uri.
                currentTrackIndex = index;

                String itemTitle = item.title;
                String itemDescription = item.description;
                String itemDate = "";
                String itemArtistName = "";

                // A parseable date is shown as an abbreviated relative span at minute resolution,
                // measured from now. A string that DateParser can't parse is shown unchanged, and
                // an empty or null date leaves itemDate empty so the date view is hidden.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        // use relative date format
                        itemDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        // use passed-in date string
                        itemDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(itemTitle);
                }

                String trackText = null;
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The position is shown one-based. For example, index 0 in a 12-track playlist
                    // formats x_of_y with 1 and 12.
                    trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (itemDate != null && itemDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(itemDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description falls back to no_description; an empty string is
                    // shown as empty text.
                    descriptionText.setText(itemDescription == null ? getString(R.string.no_description) : itemDescription);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // itemArtistName is never given a value in this method, so this check takes the
                // else branch and hides the heading, the divider and the artist text.
                if (itemArtistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(itemArtistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // set status state
                updateCacheStatus(item.uri);
                // Any progress bar left over from another track is hidden unless this file is
                // downloading. PROGRESS broadcasts for this uri show it again.
                if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    // forcefully hide the download progress
                    hideDownloadProgress();
                }

                // restore stored progress value from cache
                restoreSeekProgress(item.uri);

                // The duration is in seconds and the bar counts in thousandths. For example, 95
                // gives the total text formatSeconds(95) and a max of 95000. If the duration is 0
                // or less, the max and total text keep their previous values.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoCurrentTrackItem();
                updateMenuItems();
                // Runs last so that the buttons, blink and status reflect the service state after
                // the track views have been filled.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                String pageTitle = "Podcast (" + ActivityTitles.get(this, parentClassIndex) + ")";
            }
        }
    }

    /**
     * The item is visible when the service is bound, a track is shown, the service holds this
     * playlist, and the shown track is not the playlist's current one. For example, with the
     * service on track 5 and track 2 shown, it appears.
     */
    private void updateGotoCurrentTrackItem() {
        // show/hide "Goto current track" options menu item
        if (gotoCurrentTrackItem != null) {
            boolean oldVisibility = gotoCurrentTrackItem.isVisible();
            boolean newVisibility = (audioService != null) &&
                    currentTrackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack();
            if (oldVisibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                // unable to update value directly on options menu item. Force menu to be recreated instead.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete visibility and invalidates the menu only when one
     * of them changed. The rebuild goes through onPrepareOptionsMenu, which sets the final
     * visibility using downloadEnabled and its own cancel rule.
     */
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        // show/hide download option menu items
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean remote = item != null && item.isRemote();
            boolean remoteNotCached = remote && !audioCacheService.isCached(fileUri);

            if (downloadItem != null) {
                boolean available = downloadItem.isVisible();
                // Download needs a remote file that is neither cached nor already queued,
                // downloading, downloaded or playing.
                boolean validated = remoteNotCached && canDownload(fileUri);
                if (available != validated) {
                    downloadItem.setVisible(validated);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean available = cancelDownloadItem.isVisible();
                boolean validated = remoteNotCached && isDownloading(fileUri);
                if (available != validated) {
                    cancelDownloadItem.setVisible(validated);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean available = deleteItem.isVisible();
                // Delete is offered only for a remote item whose file is cached. Local assets and
                // resources never show it.
                boolean validated = remote && audioCacheService.isCached(getCurrentFileUri());
                if (available != validated) {
                    deleteItem.setVisible(validated);
                    invalidateMenu = true;
                }
            }
        }
        else {
            // With no cache service or no playlist, the state of any file can't be known, so all
            // three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        // One invalidation covers any number of changed items.
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns an empty string when no item is shown. isCurrentFile and the receivers reject empty
     * uris, so broadcasts never match a blank screen.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * The progress bar is looked up lazily; its field is not cleared in onStop.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Resets only the display; the progress stored in the cache is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

	/**
	 * Always looks up the seek bar again, because onStop clears the field. It does nothing until
	 * the audio service is connected, which is why onStart's call has no effect before the
	 * connection arrives.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistIsCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean nowPlaying = playlistIsCurrent && audioService.trackIndex == currentTrackIndex;
            // Live values come from the service only when it is prepared and is on the shown track
            // of this playlist. Otherwise the position stored in the cache is shown.
            if (audioService.isPrepared() && nowPlaying) {
                // current track is currently playing
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String time;
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime > 0 ? TimeFormat.format(totalTime) : "0:00");
                // kick off UI update timer
                if (audioService.isPlaying()) {
                    // Starts the one-second refresh cycle. Each progressUpdater run posts itself
                    // again while playback continues.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                // current track is not yet playing

                // get current file uri
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }

                // restore stored progress value from cache
                if (audioCacheService != null && item != null) {
                    // restore saved position
                    String time;
                    // Position stored for this uri by earlier seeks, plays or position broadcasts.
                    // A value of 0 or less shows 0:00.
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                }
                else {
                    // restore nothing
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on each setup. Checking fromUser keeps the
            // code's own setProgress calls from seeking or writing to the cache.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // check change came from user
                    if (fromUser && audioService != null) {
                        // if current track is playing
                        boolean playlistIsCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean nowPlaying = playlistIsCurrent && audioService.trackIndex == currentTrackIndex;
                        // Seeks the service only when it is on the shown track. Otherwise the
                        // position is only stored, and the next playItem reads it through
                        // getSeekPosition and sends it as SEEK_TO.
                        if (nowPlaying) {
                            // seek playback position
                            audioService.seekTo(progress);
                        }

                        // update text display of elapsed time
                        setCurrentTimeText(TimeFormat.format(progress));

                        // set seek position in cache item (will be restored when seek bar is refreshed)
                        if (audioCacheService != null) {
                            // Stores the position for the shown track's uri, so a later visit to
                            // this episode starts from it.
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { /* do nothing */ }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { /* do nothing */ }
            });

            // The pause button shows only when the service is playing the shown track; playback of
            // another track shows the play button.
            updatePlayPauseButtons(audioService.isPlaying() && nowPlaying);
        }
	}

    /**
     * Refreshes the seek bar and time text once per second while the service plays the shown
     * track. A paused service gets one final update and is not rescheduled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // do not show timer progress updates if user has stopped playback or current track is not playing
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistIsCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean nowPlaying = playlistIsCurrent && audioService.trackIndex == currentTrackIndex;
                // The loop keeps running while another track of any playlist plays, but it changes
                // the bar only for the shown track.
                if (nowPlaying) {
                    // update seek position
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Stops rescheduling as soon as playback is no longer running. Play or connect
                // events restart the loop through setupSeekBar.
                if (audioService.isPlaying()) {
                    // If we're playing, loop again in a moment
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private void setStatusText(String text) {
	    if (statusText == null) {
	        statusText = (TextView) this.findViewById(R.id.status_text);
        }
		if (statusText != null) {
			statusText.setText(text);
		}
	}

    /**
     * STOPPED and READY clear the text. Every other status shows its label from getLabel.
     */
    private void setStatusState(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // A null state would fail at getLabel, so callers pass a known status.
            if (state != CacheItem.CacheStatus.STOPPED && state != CacheItem.CacheStatus.READY) {
                statusText.setText(state.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

	private void setCurrentTimeText(String timeString) {
	    if (timeCurrentText == null) {
	        timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        }
		if (timeCurrentText != null) {
		    timeCurrentText.setText(timeString);
        }
	}

	private void setTotalTimeText(String timeString) {
	    if (timeTotalText == null) {
	        timeTotalText = (TextView) this.findViewById(R.id.time_total);
        }
		if (timeTotalText != null) {
			timeTotalText.setText(timeString);
		}
	}

	/**
	 * The blinker field is set at construction, so start is always reached.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}
	
	/**
	 * Visibility is restored only when the elapsed-time view has already been found. Until then
	 * the blinker has nothing to hide.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null && timeCurrentText != null) {
			statusBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateCacheStatus(String file) {
        // set status state
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(file);
            setStatusState(status);
        }
    }

    /**
     * Only a stored value above 0 moves the bar, so an unsaved track keeps the bar's current
     * position.
     */
    private void restoreSeekProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            // restore saved position, if any
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }
    }

    /**
     * Plays the shown track and first makes this playlist the service's playlist. Assets and
     * resources play directly. A cached remote file plays from the cache. Otherwise a remote file
     * streams when the mode is STREAM, or else it is downloaded. A remote file needs the cache
     * service bound.
     */
    private void playItem(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // make the playlist being shown the AudioService playlist
            if (audioService != null) {
                // The playlist is handed over even when the service is busy with another one, so
                // pressing play always switches the service to this screen's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                // Each PLAY intent carries the track index, player type 2 and the current seek
                // position, and the same position is saved in the cache so it persists.
                if (item.isAsset() || item.isResource()) {
                    // play the local file
                    Intent intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 2);
                    int seek = getSeekPosition();
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.SEEK_TO", seek);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seek);
                    }
                    setStatusState(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
                else if (item.isLocalFile()) {
                    // path to local file
                    // nothing to do here
                }
                else if (item.isRemote()) {
                    // path to remote file
                    if (audioCacheService != null) {
                        // The label is PLAYING unless the service is already streaming this very
                        // file, in which case it stays STREAMING. The streaming branch below
                        // applies the opposite rule.
                        if (audioCacheService.isCached(item.uri)) {
                            // play from the local audio cache
                            Intent intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 2);
                            int seek = getSeekPosition();
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.SEEK_TO", seek);
                            audioCacheService.setProgress(item.uri, seek);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null) {
                                if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            setStatusState(status);
                            startAndBindAudio(intent);
                        }
                        else {
                            // Any mode other than STREAM downloads the file instead of playing it,
                            // but only when canDownload allows.
                            if (mode == PlayMode.STREAM) {
                                // stream from the web
                                Intent intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", currentTrackIndex);
                                intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 2);
                                int seek = getSeekPosition();
                                intent.putExtra("com.ralsator.sourateyasinsudais.extra.SEEK_TO", seek);
                                audioCacheService.setProgress(item.uri, seek);
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                                if (audioService != null) {
                                    if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                setStatusState(status);
                                startAndBindAudio(intent);
                            }
                            else if (canDownload(item.uri)) {
                                // download and play later
                                if (item.uri != null && item.uri.length() > 0) {
                                    // validate write-ability of external file system
                                    if (ConnectivityUtil.isExternalStorageWritable()) {
                                        // The position is saved before the download so that
                                        // playback after the download can resume from it.
                                        int seek = getSeekPosition();
                                        audioCacheService.setProgress(item.uri, seek);
                                        // Passes true where the menu download paths pass false,
                                        // the same value those paths send as the AUTOPLAY extra. A
                                        // false return is reported with a toast.
                                        if (!audioCacheService.download(item.uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Empty or null uris never match, even when no track is shown and getCurrentFileUri also
     * returns an empty string.
     */
    private boolean isCurrentFile(String testFile) {
        return testFile != null && testFile.length() > 0 && testFile.equals(getCurrentFileUri());
    }

    /**
     * Acts only when the service is on the shown track of this playlist; otherwise a pause request
     * is ignored. The PAUSED status is written to the cache before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean playlistIsCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        if (playlistIsCurrent && audioService.trackIndex == currentTrackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.ralsator.sourateyasinsudais.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * The play and pause buttons are mutually exclusive, and the click listener of the surrounding
     * button area follows whichever one is visible.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Swapping the listener makes a tap anywhere on the controls do the same as the
            // visible button.
            buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Maps the service's current state onto the controls. Unlike the STATE_CHANGED receiver, it
	 * does not check that the service is on the shown track.
	 */
	private void syncPlaybackState() {
        // show correct play/pause button
		if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopStatusBlink();
                setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startStatusBlink();
                setStatusState(CacheItem.CacheStatus.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
	}

    /**
     * The service is started before binding, so it keeps running after onStop unbinds. When
     * already connected, no new connection callback arrives, so the seek bar is refreshed here
     * instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Plays with the preferred mode read in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // play item
            playItem(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pausing goes through pausePlayback, which ignores the tap unless the service is on the shown
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pause playback
            pausePlayback();
        }
    }

    /**
     * Tints the play and pause icons and the five status and time texts with one colour. A colour
     * of -1 means the colour is resolved from the toolbar theme.
     */
    private void applyIconColor(int color) {
		// When the theme attribute can't be resolved, the lookup returns 0 and toolbarIconColor
		// keeps its earlier value.
		if (color == -1) {
			int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				toolbarIconColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarThemeResourceId));
			}
		}
		else {
			toolbarIconColor = color;
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(toolbarIconColor);
		}

		txt = (TextView) findViewById(R.id.status_text);
		if (txt != null) {
			txt.setTextColor(toolbarIconColor);
		}

		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(toolbarIconColor);
		}
		
		txt = (TextView) findViewById(R.id.track_text);
		if (txt != null) {
			txt.setTextColor(toolbarIconColor);
		}
		
		txt = (TextView) findViewById(R.id.date_text);
		if (txt != null) {
			txt.setTextColor(toolbarIconColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	/**
	 * A swatch colour of -1 leaves both backgrounds unchanged. textColor is always passed on, so a
	 * text colour of -1 triggers the theme lookup in applyIconColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
            toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColor(textColor);
	}

    /**
     * Inflates the controls, wires the buttons, finds parentClassIndex, restores the saved track
     * index and starts loading the banner. Playlist loading and service binding wait until
     * onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27191_activity_title);

        // The layout's music_controls entry is a stub; the controls are inflated into it here,
        // before any button lookup.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View compositeChildView = stub.inflate();
            // If nothing is inflated, the stub is hidden so it takes no space.
            if (compositeChildView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are registered for context menus, so a long press opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds this podcast's position among the activity class names. Each entry is prefixed
        // with the package name and compared in full. With getPackageName() returning
        // com.ralsator.sourateyasinsudais, the entry "Podcast27191" matches. The labeled break
        // leaves both loops at the first match; with no match the index stays -1.
        if (parentClassIndex == -1) {
            // find the position of this activity's parent class in the activity class arrays
            int[] classArrayIds = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for (int arrayId : classArrayIds) {
                String[] classNames = getResources().getStringArray(arrayId);
                String packagePrefix = getPackageName() + ".";
                for (int classIndex = 0; classIndex < classNames.length; classIndex++) {
                    if ("com.ralsator.sourateyasinsudais.Podcast27191".equals(packagePrefix + classNames[classIndex])) {
                        foundIndex = classIndex;
                        break search;
                    }
                }
            }
            parentClassIndex = foundIndex;
        }

		// The saved index is kept even when no track can be shown yet. onStart shows it once a
		// playlist is loaded, because it prefers currentTrackIndex over the intent extra.
		if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                }
            }
        }

        if (playlist != null) {
            if (currentTrackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    // A missing TRACK_INDEX extra gives -1.
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast27191_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        // Same banner load as in onDelayedAdLoad, into contentAdLayout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme-derived colour until onToolbarSwatchReady supplies a swatch colour.
		applyIconColor(-1);
	}

    /**
     * Loads the playlist if none is set, shows the saved track or the one from the intent, reads
     * the play mode, binds both services and registers the receivers. Because onStop releases all
     * of these, the steps run again on each start.
     */
    @Override
	public void onStart() {
		super.onStart();

        // A playlist kept from an earlier start or adopted from the service is not replaced here;
        // onNewIntent is what swaps it.
        if (playlist == null) {
            playlist = Podcast27191_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {

            int index = -1;
            if (currentTrackIndex != -1) {
                index = currentTrackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }

        }

        // The preference is read again on each start, so changes made in PodcastPreferences apply
        // on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so that a bind still pending from this start cycle is not
        // requested twice.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            // The START intent is used only for binding here. BIND_AUTO_CREATE creates the service
            // if needed, and a started run comes later from startAndBindAudio.
            Intent intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_IMPORTANT asks the system to treat
        // it at the activity's importance.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startServiceIntent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startServiceIntent);
            bindService(startServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // When the binding is kept, the connection callback won't run again, so its cache file
            // steps are repeated here.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast27191_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.ralsator.sourateyasinsudais.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADING");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
            }
        }

        // Does nothing until the audio service connects, because setupSeekBar needs it; the
        // connection callback calls it again.
        setupSeekBar();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
	public void onPause(){
		super.onPause();
    }
	
	/**
	 * Takes over the new intent so that later getIntent calls see it. The playlist is replaced
	 * only if the manager has one, and the track changes only when TRACK_INDEX is present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
            Playlist newPlaylist = Podcast27191_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	/**
	 * Saves the cache, unbinds both services and drops the receivers. The save runs first, while
	 * audioCacheService still refers to the bound service.
	 */
	@Override
	public void onStop(){
		super.onStop();

        // request cache file saving
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // release audio service
        if (audioServiceConnected || audioBindRequested) {
            // Unbinds even when only a request is pending, because bindService registered the
            // connection as soon as it was called.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // release cache service
        if (cacheServiceBound || cacheBindRequested) {
            // Clears the request flag with the bound flag, so the next onStart binds again.
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // release event broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are local, so they are removed through the same LocalBroadcastManager.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // remove handles to views
        statusText = null;
        // The seek bar is found again by getSeekBar or setupSeekBar after a restart; the status
        // text is found again by its setters.
        seekBar = null;
    }
	
	/**
	 * The shown index is saved under "Track" and read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	/**
	 * Runs on each menu rebuild and sets the final visibility of the goto item and the three
	 * download-related items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The goto item shows when the service holds this playlist and its current index
                // is set and differs from the shown track. For example, a current index of 4 with
                // track 1 shown makes it visible.
                gotoCurrentTrackItem.setVisible(playlistIsCurrent && index != -1 && index != currentTrackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Besides the cache and playlist checks, downloadEnabled must be true, so with it false
        // all three items stay hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                // Cancel here also covers queued downloads, unlike updateMenuItems.
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(fileUri));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Inflates the menu and keeps the item references that the visibility updaters use.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Stays null if the menu resource has no such item; each user checks for null.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		// Share is pinned to the action bar with its icon; when sharing is off, the item is
		// removed entirely.
		if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        // Uses the base class's three-argument overload rather than the platform method.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Handles the toolbar actions. Download, delete and share work without a bound cache service;
	 * cancel needs it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent;
		switch (id) {
			// Jumps to the playlist's current track. Without a current index or without a
			// playlist, a toast explains why instead.
			case R.id.goto_current_track:
            {
                int messageId = 0;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(Podcast27191_Episode.this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
			// Rewinds the service and clears the stored progress of the playlist's current item,
			// which is the track being played and may differ from the one shown.
			case R.id.rewind:
			    if (isPlaylistPlaying()) {
			        // rewind the audio service
                    audioService.seekTo(0);
                   if (audioCacheService != null) {
                       if (playlist != null) {
                           AudioItem nowPlayingItem = playlist.getCurrentItem();
                           if (nowPlayingItem != null) {
                               // The progress is stored as 0 so that a later play from this screen
                               // starts at the beginning.
                               audioCacheService.setProgress(nowPlayingItem.uri, 0);
                           }
                       }
                   }

                   // rewind the UI and update display
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        // The display is reset only when the service is on the shown track;
                        // otherwise the shown track's bar is left unchanged.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
				return true;
			// Stops the service only when it holds this playlist, so playback started from another
			// screen is not stopped.
			case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
				return true;
            // Uses the bound service directly, or else starts the cache service with a DOWNLOAD
            // intent that carries the uri and AUTOPLAY false.
            case R.id.download:
                // Make request to perform download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound service; with no binding the selection does nothing.
            case R.id.cancel_download:
                // Make request to stop download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Deletion works like download: a direct call when bound, or else a DELETE intent.
            case R.id.delete:
                // Make request to delete the cached file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Shares "title (artist, album, date) uri" through a plain-text ACTION_SEND, with each
            // part included only when present. For example, title Ep with album B, no artist and
            // no date gives "Ep (B) uri".
            case R.id.share:
				{
					// The activity title is used only without a playlist. With a playlist but no
					// item at the shown index, the shared text becomes empty.
					String shareText = getTitle().toString();
					
					String itemTitle = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentTrackIndex);
						if (audioItem != null) {
							itemTitle = audioItem.title;
							String artist = audioItem.artist;
							String album = audioItem.album;
							String itemDate = audioItem.date;

                            boolean valid_artist = (artist != null && artist.length() > 0);
                            boolean valid_album = (album != null && album.length() > 0);
                            boolean valid_date = (itemDate != null && itemDate.length() > 0);

							// The parentheses are added whenever any field is non-empty. A date
							// that fails to parse adds nothing, so a track with only such a date
							// gets "Ep () uri".
							if (valid_artist || valid_album || valid_date) {
                                itemTitle += " (";
                                if (valid_artist) {
                                    itemTitle += artist;
                                    if (valid_album) {
                                        itemTitle += ", " + album;
                                    }
                                    if (valid_date) {
                                        Date date = DateParser.parse(itemDate);
                                        if (date != null) {
                                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (valid_album) {
                                    itemTitle += album;
                                    if (valid_date) {
                                        Date date = DateParser.parse(itemDate);
                                        if (date != null) {
                                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (valid_date) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
								itemTitle += ")";
							}

							// The uri always follows after a space, even when no details were
							// added.
							itemTitle += " ";
							itemTitle += audioItem.uri;
						}
						shareText = itemTitle;
					}

					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					// The assembled text is passed as the argument of the listening_to string.
					share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					startActivity(share);
				}
				return true;
			// Opens the preference screen whose default play mode onStart reads again on return.
			case R.id.preferences:
					intent = (new Intent(this, PodcastPreferences.class));
					startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Adds entries by fixed id: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play,
	 * 16 pause, 17 stop, 18 rewind, 19 delete. onContextItemSelected uses the same ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);
		// The header and entries need a menu to add to.
		if (contextMenu == null) return;
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// With no cache service or no playlist, only the header is shown.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean remote = item != null && item.isRemote();
            boolean remoteNotCached = remote && !audioCacheService.isCached(getCurrentFileUri());

            // Uncached remote tracks get download, cancel and stream choices, and pause or stop
            // only while the service is on this track.
            if (remoteNotCached) {
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = getCacheState(getCurrentFileUri());
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean streamable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
                if (streamable) {
                    addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs active playback of the shown track; stop also accepts a paused
                // track.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar shows progress, whether live or restored from
            // the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete uses only the cache check here, without the remote-item test the options menu
            // applies.
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
	}

    /**
     * Adds the entry only when its id is not already in the menu, so an item added earlier is not
     * duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Entries that end in break fall through to the analytics call and return true; the others
     * return directly.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		AudioItem item;
		switch (menuItem.getItemId()) {
            // Queues a download that plays when it finishes, using a PendingIntent that targets
            // this track.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        // The request code distinguishes this PendingIntent from others built with
                        // an equal intent.
                        int requestCode = RequestCodeGenerator.next();
                        // generate a PendingIntent that when fired will play the current track
                        PendingIntent playIntent = Podcast27191.createPlayPendingIntent(this, playlist, currentTrackIndex, item.title, requestCode);
                        if (audioCacheService != null) {
                            // The same PendingIntent is passed either to startDownload or, when
                            // the service isn't bound, as the AUTOPLAY_INTENT extra.
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                        }
                        else {
                            intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", true);
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // The break is reached only when an item exists; without one, the case
                        // returns true directly.
                        break;
                    }
                }
                return true;
            case 12:
                // Make request to perform download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Make request to stop download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Streams regardless of the preferred play mode.
            case 14:
                playItem(PlayMode.STREAM);
                break;
            case 15:
                playItem(playMode);
                break;
            // Pause is ignored unless the service is on the shown track.
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // Stop requires only that the service holds this playlist, the same rule as the
            // toolbar stop.
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.ralsator.sourateyasinsudais.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Same rewind steps as the toolbar rewind: the service seeks to 0, the playing item's
            // stored progress is cleared, and the display resets only for the shown track.
            case 18:
                if (isPlaylistPlaying()) {
                    // rewind the audio service
                    audioService.seekTo(0);

                    // rewind the cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        if (nowPlayingItem != null) {
                            audioCacheService.setProgress(nowPlayingItem.uri, 0);
                        }
                    }

                    // rewind the UI and update display
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Same delete path as the options menu: a direct call when bound, or else a DELETE
            // intent.
            case 19:
                // Make request to delete the cached file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only the stream, play and download-and-play entries reach this point.
        getActivityTitleForAnalytics();
        return true;
	}

    /**
     * Returns the podcast's activity title.
     */
    @Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27191_activity_title);
	}
	
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
    @Override
	protected boolean isDetailActivity() {
		return true;
	}

    /**
     * The same array that onCreate searches to find parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Reloads the banner when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Calls finish before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Applies AudioService broadcasts: state changes, position updates, track changes and errors.
     * Each is checked against the shown track before the display changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinsudais.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ralsator.sourateyasinsudais.extra.CURRENT_ITEM");
                boolean currentTrack = false;
                // A state counts as the shown track's only for player type 2, when the shown track
                // is the playlist's current one and the broadcast item matches it. Any other
                // state, including one from another player type, resets the controls to a stopped
                // look.
                if (playerType == 2) {
                    if (playlist != null && currentItem != null) {
                        if (playlist.getCurrentIndex() == currentTrackIndex) {
                            AudioItem item = playlist.getCurrentItem();
                            currentTrack = currentItem.isSameAs(item);
                        }
                    }
                }
                if (!currentTrack) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
                else {
                    // STATE must hold the exact name of a PlaybackState constant; a null or
                    // unknown name makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopStatusBlink();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto item is refreshed only on Playing, when the playlist's current
                    // track is known to be the playing one.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // update goto current track menu item
                        updateGotoCurrentTrackItem();
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.broadcast.POSITION_CHANGED".equals(action)) {
                // The file in the broadcast must be the shown track's uri; its position updates
                // both the bar and the stored progress.
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int position = intent.getIntExtra("com.ralsator.sourateyasinsudais.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // update seek progress
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.ralsator.sourateyasinsudais.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. An index of -1 goes through showTrack too,
                // which changes nothing if the playlist has no item there.
                int posn = intent.getIntExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", -1);
                if (posn != currentTrackIndex) {
                    showTrack(posn);
                }
            }
            else if ("com.ralsator.sourateyasinsudais.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Applies download broadcasts that concern the shown file: byte progress, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for other files are ignored, so the bar and status always describe the
            // shown track.
            if ("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("com.ralsator.sourateyasinsudais.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.ralsator.sourateyasinsudais.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows progress of total and the bar is
                        // updated. Without one, only the downloaded byte count is shown and the
                        // bar is left unchanged.
                        if (length > 0) {
                            setStatusText(TimeFormat.formatByteProgress(context, progress, length, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both values pass through the same conversion, so the bar's max and
                            // progress share one scale.
                            int progressVal = TimeFormat.toProgressUnits(progress);
                            int maxVal = TimeFormat.toProgressUnits(length);

                            // update the download progress bar
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxVal);
                                downloadProgress.setProgress(progressVal);
                                // The bar hides itself once progress reaches the max, when the
                                // download is complete.
                                downloadProgress.setVisibility(progressVal < maxVal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormat.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // show the error message
                        String error = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        }
                        else {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts: cache file loads and cancellations, per-file download
     * results, deletions, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache file events match either the shared cache file or this podcast's own cache
            // file, the same names passed to switchTo and mergeAndDelete.
            if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.LOADED".equals(action)) {
                // update display now that cache file has been loaded
                String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast27191_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ralsator.sourateyasinsudais.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The file's DOWNLOADED status is written to the cache, with the live position
                // added when the service is on this track.
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 marks "the service is not on this episode". In that case only the
                            // status is written, and any stored progress is left as it was.
                            int seek = -1;
                            // audioService is used here only after isPlayingCurrentTrack has
                            // confirmed it is bound.
                            if (isPlayingCurrentTrack()) {
                                seek = audioService.getPosition();
                            }
                            if (seek != -1) {
                                audioCacheService.setProgress(fromUri, seek, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted notice stays for 4500 ms. The delayed task then sets the status from
                // the service state or the cache's status for the file shown at that moment, and
                // refreshes the menu.
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The task runs after the delay even if the user has switched tracks,
                            // so it reads the current file again rather than fromUri.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // A toast is shown along with the temporary status text.
                        Toast.makeText(Podcast27191_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The service sends CANCELLED for a cache file's cancelled load or save, named in FILENAME.
                String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast27191_cache.dat")) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ERROR".equals(action)) {
                // The service names the track in FILE with this broadcast.
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // show the error message
                        String error = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        }
                        else {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            // This check stands apart from the chain above, but no branch there matches
            // STATUS_CHANGE, so this is the only place it is handled.
            if ("com.ralsator.sourateyasinsudais.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String status = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.STATUS");
                        if (status != null) {
                            // STATUS must name a CacheStatus constant exactly, or valueOf throws.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            setStatusState(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets audio_episode_main as the content; onCreate inflates the episode controls into its
     * music_controls stub when that stub is present.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

}
