package com.ralsator.sourateyasinsudais;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the control buttons, which onCreate wires up, and the
 * item-click and context-menu listener of PlaylistAdapter, passed as this when refreshPlaylistView
 * creates the adapter.
 */
public class Audio215966 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistListener.OnPlaylistChangeListener, PlaylistListener.OnPlaylistEventListener
{
    /**
     * Sent to the service as PLAYER_TYPE and assigned to audioService.playerType.
     */
    private static final int PLAYER_TYPE = 0;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated; their text only needs to be unique within the bundle.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7HTML =     "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE =   "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM =   "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST =  "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR =    "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y =  "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION =  "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT =           "StatusText";

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. refreshControls
     * and the service receiver compare it against the no_track string to decide whether to replace
     * or blank the title, and it survives recreation through the bundle.
     */
    private String statusText;

    /**
     * expandPlaylist passes this name to the manager; loadPlaylist, savePlaylistFile and the
     * autoplay load intent use the same literal, so all of them refer to one saved playlist file.
     */
    private final static String PLAYLIST_NAME = "Audio215966_playlist.json";
    /**
     * Used as the playlist id whenever a playlist is built here, both in onCreate and in
     * expandPlaylist.
     */
    private final static String PLAYLIST_FOLDER = "Audio215966/playlist_0";

    private static final int TOOLBAR_TITLE = R.string.Audio215966_activity_title;
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    private static final boolean DETAIL_ACTIVITY = false;

    /**
     * Ids for the showDialog flow: onCreateDialog builds each dialog once and onPrepareDialog
     * fills it on every show. The working dialog is a progress dialog whose preparation starts the
     * info lookup.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int WORKING_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the permission request codes 1 to 3 used by checkStoragePermission, so the two results
     * cannot be confused.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Contents of the track-info dialog. showTrackInfo or the tag listener fill them before
     * showDialog, onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated
     * dialog shows the same text; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and reapplied by a posted
     * scrollTo in onPrepareDialog; each new dialog starts it at 0.
     */
    int trackInfoScrollY;

    private View trackInfoView;

    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when Playlist.isExpandable says the tracks must be expanded by the manager service. It
     * decides whether onCreate loads the saved file, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;

    /**
     * Track whose info is being fetched. Non-null makes onPrepareDialog for the working dialog
     * start a loader, and it is saved across recreation so the lookup restarts; showTrackInfo and
     * the tag callback clear it once a result arrives.
     */
    AudioItem gettingTrackInfo;

    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeId, and the share code
     * passes it to AppInfo.getAppName.
     */
    int themeId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index to start once both the playlist and the service are available, taken from the
     * AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected or refreshPlaylistView
     * runs with both ready consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start under the same conditions as autoPlayTrack; onCreate sets it to
     * false.
     */
    private boolean playFirstTrack;

    private Playlist playlist;
    /**
     * Sound request waiting on a dialog, the settings screen or a permission result:
     * pendingRequest holds the menu group (1 to 3) and pendingRingtoneType holds the track index.
     * Both are -1 when nothing waits.
     */
    private int pendingRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayMode playMode = PlayMode.STREAM;

    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; bindRequested
     * is true from bindService until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;

    private Toast toast = null;

    /**
     * Colors for the controls, replaced by applyThemeColors, which onCreate calls; the primary
     * color goes to buttons, title and times, the secondary color to inactive shuffle and repeat
     * indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected;
     * all start true, so every entry shows, the ringtone one only on devices with phone service.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase of the current-time view while blinking; each statusBlinker tick applies it
     * and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created it;
     * loader callbacks post through it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refresh menu item, null until onCreateOptionsMenu finds it or when the menu drops it.
     * startProgressWhenReady records that the spinner was asked for before the item existed, so
     * onCreateOptionsMenu can start it then; it is also saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    private int initialRotation = -1;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup returned empty info; isDifferentFromLastBad uses it
     * to skip another lookup. Volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    boolean showingTrackInfo;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder's serviceReference yields the service instance; the null checks below
            // allow for it being absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redraws the controls first, so seek bar, times and buttons match the service's
            // current state before any playlist exchange.
            refreshControls();
            // A paused service on this playlist resumes the blinking time display, just as the
            // Paused broadcast does.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same one, this
                // activity adopts the service's instance so both share current index and state. If
                // the service holds nothing or an empty list, this activity's playlist is pushed
                // to it. A different non-empty playlist is left in the service untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                }
                // Deferred start: onCreate may have asked for a track before the service was
                // bound. autoPlayTrack wins over playFirstTrack, and both are cleared so the start
                // happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Runs even when the service is null, since both getters fall back to saved
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference, and the code in this
            // class tests that reference rather than this flag.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Runs on every connection, so both cache-file calls repeat whenever the cache service
            // reconnects; the switch always comes before the merge.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio215966_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioCacheService is left set; the context-menu and sync code test that reference
            // for null, not cacheBound.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Started while playback of this playlist is paused and stopped by resetBlink; each tick
     * toggles the current-time view, giving a blinking time display.
     */
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = (!blinkOn);
            }
        }
    });

    /**
     * Updates seek bar and current time, then reschedules itself one second later only while the
     * service is playing, so updates stop by themselves on pause or stop. refreshControls starts
     * the chain.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar still receives -1,
                    // which a ProgressBar clamps to 0, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio215966.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track: title, then any album, artist and year in brackets, then
     * the uri for remote tracks, all inside the listening_to string. For title "T", no album,
     * artist "A", year "1999" and remote uri "u", the track part is "T (A, 1999) u". Without a
     * title only the uri is used; a null item gives an empty track part.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String forTrack = "";
        if (audioItem != null)
        {
            String track = audioItem.title;
            if ((track != null) && (track.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0))
                {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0))
                {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0))
                {
                    hasYear = true;
                }
                // Present parts are joined with ", " in album, artist, year order; with only a
                // year the result is "T (1999)", and with none of them just "T".
                if (hasAlbum || hasArtist || hasYear)
                {
                    forTrack = track + " (";
                    if (hasAlbum)
                    {
                        forTrack = forTrack + album;
                        if (hasArtist)
                        {
                            forTrack = forTrack + ", " + artist;
                        }
                        if (hasYear)
                        {
                            forTrack = forTrack + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        forTrack = forTrack + artist;
                        if (hasYear)
                        {
                            forTrack = forTrack + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        forTrack = forTrack + year;
                    }
                    forTrack = forTrack + ")";
                }
                else
                {
                    forTrack = track;
                }
                // Only remote uris are appended, after a separating space; local and asset paths
                // stay out of the shared text.
                if (audioItem.hasRemoteUri())
                {
                    if (forTrack.length() > 0)
                    {
                        forTrack = forTrack + " ";
                    }
                    forTrack = forTrack + audioItem.uri;
                }
            }
            else
            {
                // Untitled tracks fall back to the uri alone, whether remote or not.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                {
                    forTrack = audioItem.uri;
                }
            }
        }
        // The formatted text always carries the listening_to wording, even when forTrack stays
        // empty.
        return getString(R.string.listening_to, new Object[] { forTrack });
    }

    /**
     * kind is the context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) and
     * also serves as the permission request code. trackIndex is the track position, taken from the
     * menu item id. Both are kept in the pending fields, so the permission result and the dialog
     * callbacks can finish or drop the request.
     */
    private void checkStoragePermission(int kind, int trackIndex)
    {
        // Stored before any dialog or request, because the permission result and the dialog
        // callbacks arrive later and read these fields instead of the arguments.
        pendingRequest = kind;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale, the request waits until the user accepts the
            // explaining dialog; its positive button then requests the permission with
            // pendingRequest as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showAlertDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Any other button drops the pending request, just like a refusal.
                        switch (which)
                        {
                            default:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio215966.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingRingtoneType = -1;
                                return;
                            }
                        pendingRequest = -1;
                        pendingRingtoneType = -1;
                        return;
                    }
                }, new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult with kind as request code; the
            // pending fields stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            return;
        }
        // Permission already held: the group maps straight to a RingtoneManager type, 1 to
        // ringtone, 2 to notification, 3 to alarm. Other kinds do nothing.
        switch (kind)
        {
            default:
                break;
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared here because the request finished synchronously and nothing waits for a later
        // callback.
        pendingRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAgeMillis goes along as the
     * maximum age in milliseconds. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Explicit intent with the LOAD action; the outcome comes back to PlaylistManagerReceiver
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent localIntent = new Intent("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.action.LOAD", null, this, Audio215966_PlaylistManager.class);
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME", "Audio215966_playlist.json");
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    /**
     * Called from loader callbacks, possibly off the main thread, and directly from
     * onPrepareDialog. The two fields are cleared at once so a later onPrepareDialog does not
     * start another lookup, while all dialog and view work is posted to handler.
     */
    private void showTrackInfo(final AudioItem paramItem, final TrackInfo paramTrackInfo) {

        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(WORKING_DIALOG_ID);

                            String infoText = "";
                            // TrackInfo.empty() is compared by reference; both null and that value
                            // fall to the title-only branch, leaving the stream info text empty.
                            if ((paramTrackInfo != null) && (paramTrackInfo != TrackInfo.empty()))
                            {
                                String line_separator = System.getProperty("line.separator");

                                // With a song title the dialog title holds the track title, a
                                // blank line, then the song; "Radio" and "Song" give "Radio", two
                                // line separators, "Song".
                                if (paramTrackInfo.getSongTitle().length() > 0) {
                                    trackInfoTitle = paramItem.title + line_separator + line_separator + paramTrackInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = paramItem.title;
                                }
                                // Status 0 reads as offline and any other value as online,
                                // followed by current and unique listeners, peak, maximum and
                                // bitrate, one per line.
                                infoText = Audio215966.this.getString(paramTrackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                       line_separator + Audio215966.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(paramTrackInfo.currentListeners), Integer.valueOf(paramTrackInfo.uniqueListeners)}) +
                                       line_separator + Audio215966.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(paramTrackInfo.peakListeners)}) +
                                       line_separator + Audio215966.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(paramTrackInfo.maxListeners)}) +
                                       line_separator + Audio215966.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(paramTrackInfo.bitrate)});
                            }
                            else
                            {
                                trackInfoTitle = paramItem.title;
                            }
                            trackInfoShoutcast = infoText;
                            // Artist, album and year are blanked so onPrepareDialog hides those
                            // sections for stream info.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = paramItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog reuses the dialog built by onCreateDialog and calls
                            // onPrepareDialog, which reads the fields set just above.
                            showDialog(TRACK_INFO_DIALOG_ID);
                            // A stream whose lookup gave no information is not asked again.
                            if (paramTrackInfo == TrackInfo.empty()) {
                                lastBadHtml = paramItem.uri;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Sequential tints the shuffle icon with the secondary color and shuffle with the primary
     * color, so the active mode stands out; any other mode is drawn like sequential.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton localImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, which may
     * be different objects. It then saves the mode under PLAYLIST_MODE, and shows message when
     * it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // This activity's playlist changes first, so its fresh shuffled order can be copied to the
        // service's playlist below.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist localPlaylist = null;
        if (this.audioService != null) {
            localPlaylist = this.audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this activity's shuffle order when it fits the service playlist.
                boolean copied = false;
                // The order is copied only when sizes agree or the service list has no items: 10
                // indices against 10 service tracks share one order, while 10 against 12
                // reshuffles the service list on its own. A new ArrayList keeps the two index
                // lists separate objects.
                if ((this.playlist != null) && (this.playlist.shuffledIndices != null)
                        && ((localPlaylist.items == null) || (localPlaylist.items.size() == 0)
                        || (this.playlist.shuffledIndices.size() == localPlaylist.items.size())))
                {
                    localPlaylist.shuffledIndices = new ArrayList<>(this.playlist.shuffledIndices);
                    copied = true;
                }
                if (!copied) {
                    localPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                // Stored by enum name and read back by getSavedShuffleMode with valueOf; commit
                // writes synchronously before the toast shows.
                localEditor.putString("PLAYLIST_MODE", mode.name());
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary color; one-track shows the repeat-one icon
     * and all-tracks the plain icon, both ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and this activity's playlist through the field;
     * the mode is then saved under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", mode.name());
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener handles back presses and outside taps.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service plays this activity's playlist;
     * play shows in every other case. The buttons are looked up lazily because they come from the
     * ViewStub.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlayingCurrent = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (isPlayingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (isPlayingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or for the uri that last gave empty info, so such streams go straight
     * to the empty-info dialog without a network lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        boolean queried = false;
        if ((uri != null) && (!uri.equals(this.lastBadHtml))) {
            queried = true;
        }
        return queried;
    }

    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system screen for
     * this package and the outcome reaches onActivityResult; any other choice or a cancel drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(int kind, int trackIndex) {
        this.pendingRequest = kind;
        this.pendingRingtoneType = trackIndex;
        showAlertDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                localIntent.setData(Uri.parse("package:com.ralsator.sourateyasinsudais"));
                                startActivityForResult(localIntent, WRITE_SETTINGS_REQUEST);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queueing another. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means derive the primary color from the toolbar_theme style's foreground; if that
     * attribute resolves to 0, the previous primary color stays. The secondary color starts equal
     * to the primary and is replaced by the theme's secondary foreground when the attribute
     * resolves.
     */
    private void applyThemeColors(int paramInt) {
        if (paramInt == -1) {
            paramInt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (paramInt != 0) {
                paramInt = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, paramInt));
                this.primaryColor = paramInt;
            }
        } else {
            this.primaryColor = paramInt;
        }
        this.secondaryColor = this.primaryColor;
        paramInt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (paramInt != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.obtainStyle(this, paramInt), this.primaryColor);
        }
        // The primary color tints play, pause, previous, next, title and both times; the shuffle
        // and repeat indicators start with the secondary color until their update methods choose
        // one by mode.
        ImageView localImageView = (ImageView) findViewById(R.id.play);
        if (localImageView != null) {
            localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.pause);
        if (localImageView != null) {
            localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView localTextView = (TextView) findViewById(R.id.track_title);
        if (localTextView != null) {
            localTextView.setTextColor(this.primaryColor);
        }
        localTextView = (TextView) findViewById(R.id.time_current);
        if (localTextView != null) {
            localTextView.setTextColor(this.primaryColor);
        }
        localImageView = (ImageView) findViewById(R.id.prev);
        if (localImageView != null) {
            localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.next);
        if (localImageView != null) {
            localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (localImageView != null) {
            localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        localTextView = (TextView) findViewById(R.id.time_total);
        if (localTextView != null) {
            localTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * trackIndex is the track position and type the sound type (1 ringtone, 2 notification
     * sound, 4 alarm sound). Each refusal shows a toast: no mounted external storage, a live
     * stream, an index outside the playlist, or a ringtone on a device without telephony. The
     * setting itself is done by SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type)
    {
        // Storage is checked before the track, so a missing mount is reported even for a bad index
        // or a live stream.
        if (!hasExternalStorage()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            // An index outside the playlist leaves audioItem null and ends in the
            // could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // allowed on such devices.
                if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The track, the playlist folder and the sound type go to SetRingtoneService as
                // extras; its outcome comes back as a SetRingtoneService broadcast to
                // SetRingtoneReceiver.
                Intent localIntent = new Intent(this, SetRingtoneService.class);
                localIntent.putExtra("com.ralsator.sourateyasinsudais.SetRingtoneService.AUDIO_ITEM", audioItem);
                localIntent.putExtra("com.ralsator.sourateyasinsudais.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                localIntent.putExtra("com.ralsator.sourateyasinsudais.SetRingtoneService.RINGTONE_TYPE", type);
                startService(localIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached, because the controls come from a ViewStub inflated
     * in onCreate and onStop drops other view references.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects position in this playlist, hands the playlist to the service and starts playback
     * with a play intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item at
     * that position or when there is no service yet.
     */
    private void playTrack(int position) {
        AudioItem localPlaylistItem = null;
        if (playlist != null) {
            // The index is set even when nothing is sent below, so the list still marks the chosen
            // track as current.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            localPlaylistItem = adapter.getItem(position);
        }
        if ((localPlaylistItem != null) && (audioService != null)) {
           // The service receives this activity's playlist before the play intent, so TRACK_INDEX
           // refers to positions in this list.
           audioService.setPlaylist(playlist);
           audioService.playerType = PLAYER_TYPE;
           audioService.setAutoResume(false);
           Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
           localIntent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", position);
           startService(localIntent);
           // Dropping titleView makes the next setTrackTitle look the view up again.
           this.titleView = null;
           // The same play intent doubles as the bind intent when no connection exists;
           // onServiceConnected then refreshes the controls, otherwise they are refreshed here.
           if (!serviceBound) {
               bindRequested = true;
               bindService(localIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
           } else {
               refreshControls();
           }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types 4, 1 and 2 to display names; any other type throws, so 3 gives an
     * IllegalArgumentException with "Invalid type: 3".
     */
    private String getSoundTypeName(int type) {
        int i;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(i);
    }

    /**
     * statusText is set first, so it records the title even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A fresh playlist carrying the current modes and this class name is handed to the
     * manager statically before the intent starts; a later PLAYLIST_EXPANDED or ERROR broadcast
     * stops the spinner.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio215966_PlaylistManager.class);


        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_FOLDER;
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio215966_PlaylistManager.setCurrentPlaylist(builder.build());

        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215966_track_files);
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215966_track_titles);
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215966_track_descriptions);
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215966_track_types);
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position. With both playlist and service present it starts a pending track only
     * if the service is stopped, or paused on another playlist; a playing service is left alone.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean isTheSamePlaylist;
            // autoPlayTrack is consumed even when nothing plays: with value 3 while the service is
            // playing, the service is left as it is and the value resets to -1.
            if (autoPlayTrack >= 0) {
                isTheSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isTheSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No start is pending, so the method returns without touching playFirstTrack.
                if (!playFirstTrack) {
                    return;
                }
                isTheSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isTheSamePlaylist))) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * A fixed preference file name, unlike the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralsator.sourateyasinsudais.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF when the key is absent, so the playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode localMode = getSavedRepeatMode();
        if (localMode == null) {
            if (playlist != null) {
                localMode = playlist.repeatMode;
            } else if (audioService != null) {
                localMode = audioService.getRepeatMode();
            } else {
                localMode = Playlist.RepeatMode.OFF;
            }
        }
        return localMode;
    }

    /**
     * Same order as getRepeatMode: saved value, playlist, service, then sequential; the saved
     * lookup itself defaults to sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode localMode = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            localMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return localMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            shuffle = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * With no saved index the list scrolls to position 0.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, the same one saveListPosition
        // writes.
        SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int saved = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saved);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION, as on an empty list, is saved as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor localEditor = preferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    if (playlist != null) {
                        // Player state and current index are stored next to the list index in the
                        // same per-activity preferences, only when a playlist exists.
                        localEditor.putString("playerState", playlist.playerState.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this activity; it gates control
     * updates, seeking, previous and next, and every service broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean queried = false;
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            queried = true;
        }
        return queried;
    }

    /**
     * Below API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A null TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only fully mounted storage counts; a read-only mount returns false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no menu item yet the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Clears the flag as well, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops the reference. If the
     * service is absent or on another playlist, controls reset to zero, no_track shows and the
     * list redraws. Otherwise the bar is enabled and, once the service is prepared, maximum,
     * position, times and title come from it.
     */
    private void refreshControls() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when nothing meaningful is shown, so an
                // error or other text set by a broadcast is not overwritten.
                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(time);
                // A duration of -1 shows 0:00 as total time.
                position = audioService.getDuration();
                setTotalTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                // Starts the one-second progress chain only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. Only user drags seek, and only while the service
            // plays this playlist; the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

                // Buttons follow the service's playing state, shown as pause only for this
                // playlist.
                updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager statically before the SAVE intent, which carries only
     * the file name.
     */
    private void savePlaylistFile()
    {
        Intent localIntent = new Intent("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.action.SAVE", null, this, Audio215966_PlaylistManager.class);
        localIntent.putExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.FILENAME", "Audio215966_playlist.json");
        Audio215966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Does nothing without a service or a playlist. When the service already holds a list that
        // is a different playlist, the method returns without handing anything over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.verify();
                // When the service list equals this activity's playlist, the index search below is
                // skipped.
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int position = serviceList.getCurrentIndex();
                    // The service's index is trusted only when it names the service's current
                    // item. Otherwise the item is searched in the new list by item, then by uri;
                    // an item not found by identity but present with the same uri at index 4 makes
                    // 4 current.
                    if ((position == -1) || (!AudioItem.isSame(serviceList.getItem(position), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            position = newPlaylist.indexOfItem(item);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied whenever the service had a list, so the rows show
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Stops the blinker and forces the time view visible, since blinking may have left it
     * invisible.
     */
    private void resetBlink()
    {
        if ((statusBlinker != null) && (currentTimeView != null))
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id the action, both read by
     * onContextItemSelected. An index outside the playlist adds no entries; track info needs a
     * non-null item, and the ringtone entry needs phone service.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem = null;
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((allowRingtone) && (hasPhoneService())) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            return;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(TOOLBAR_TITLE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return DETAIL_ACTIVITY;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the stored sound request
        // continues with the storage permission step; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingRingtoneType != -1)) {
                    checkStoragePermission(pendingRequest, pendingRingtoneType);
                }
            } else {
                pendingRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View paramView) {
        if (paramView != null) {
            int id = paramView.getId();
            // Play hands this activity's playlist to the service and starts its current index, or
            // 0 without a playlist; with no service the click does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    localIntent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    localIntent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(localIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous is sent to it; otherwise only the
                // local current index moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, advancing locally with a MANUAL reason when the service
                // is on another playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toast names the new
                // mode.
                switch (mode) {
                    default:
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Item ids are track positions and group ids pick the action; an id of -1 goes to the base
     * class. Every handled group returns true even when its conditions leave nothing to do.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean queried = false;

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent = null;
        switch (item.getGroupId())
        {
            // Sound groups 1 to 3 first need write-settings access, then storage permission; both
            // steps carry the group and position in the pending fields.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            // Share builds a plain-text send intent from getListeningText, with an app-name text
            // when that text is empty.
            case 4:
                if (allowShare) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String forTrack = getListeningText(audioItem);
                            if (forTrack.length() == 0) {
                                forTrack = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeId)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, forTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the matching loader.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(WORKING_DIALOG_ID);
                    }
                }
                return true;
            // Stop, like pause in group 16, acts only when the service plays this playlist and the
            // position is its current track.
            case 17:
                if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))))) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Groups 14 and 15 both play the track at that position.
            case 15:
            case 14:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))))) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            // Restart seeks to 0 when the track is current in the service, and resets its cached
            // progress to 0 whenever the cache service is bound; the list redraws only if
            // something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        queried = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(id), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(id), 0);
                        queried = true;
                    }
                }
                if (queried) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Delete cached file: a bound cache service does it directly, otherwise a DELETE
            // intent starts the service for it.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                return true;
            // Cancelling a download needs the bound cache service; without it the selection does
            // nothing.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Download without autoplay, only for remote tracks that are not live streams; a bound
            // service does it directly, otherwise a DOWNLOAD intent is sent.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLiveStream())) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", false);
                        } else {
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                return true;
            // Download then play: a play intent for this track, with playlist id, manager prefix,
            // title and a pending load intent, is wrapped in a PendingIntent the cache service
            // receives to fire after the download.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLiveStream())) {
                        // Fresh request codes keep PendingIntents for different tracks apart:
                        // PendingIntent matching ignores extras, so with one shared code and flags
                        // 0 a later play intent would reuse the earlier one's extras.
                        int requestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ralsator.sourateyasinsudais.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralsator.sourateyasinsudais.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (playlist != null) {
                            playIntent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYLIST_MANAGER_PREFIX", Audio215966_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.ralsator.sourateyasinsudais.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio215966_PlaylistManager.createLoadIntent(this, "Audio215966_playlist.json");
                        playIntent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the ViewStub is inflated before any control lookup, and the recycler and
     * layout manager exist before refreshPlaylistView may run below.
     */
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio215966_activity_title);

        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            music_controls.setInflatedId(View.NO_ID);
            View view = music_controls.inflate();
            if (view == null) {
                music_controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores dialog, status and menu flags; a saved gettingTrackInfo means a lookup was in
        // progress, which onPrepareDialog restarts.
        if (paramBundle != null) {
            showingTrackInfo = paramBundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = paramBundle.getString(STATE_LAST_BAD_7HTML);
            gettingTrackInfo = paramBundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = paramBundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = paramBundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = paramBundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = paramBundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = paramBundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = paramBundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = paramBundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = paramBundle.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = paramBundle.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = paramBundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = paramBundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent localIntent = getIntent();
        if ((localIntent != null) && (paramBundle == null)) {
            // AutoPlayTrack is a track index to start once both playlist and service are ready; -1
            // means none. A recreated activity has played it already.
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // When the manager is idle this activity starts the work: expandable playlists are loaded
        // from the saved file, others are built at once from resource arrays. When the manager is
        // busy its result arrives as a broadcast, so only the flags and the spinner are set up.
        if (!Audio215966_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215966_track_types, R.array.Audio215966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while a track-info dialog is showing or being restored.
                // Otherwise it is one day.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo) {
                    if (!restoringTrackInfo) {
                        maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                    }
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_FOLDER;
                // A non-expandable playlist is built synchronously with the saved modes and shown
                // right away; autoplay then waits for the service connection.
                builder = builder.fromResources(this, R.array.Audio215966_track_files, R.array.Audio215966_track_titles, R.array.Audio215966_track_descriptions, R.array.Audio215966_track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (paramBundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio215966_track_types, R.array.Audio215966_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio215966_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the toolbar theme; onToolbarSwatchReady may
        // apply a specific color later.
        applyThemeColors(-1);

    }

    protected Dialog onCreateDialog(int dialogCode) {

        Dialog dialog;
        switch (dialogCode) {
            default:
                dialog = super.onCreateDialog(dialogCode);
                break;

            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // child views. OK and cancel both mark the dialog closed, so a recreated activity does
            // not reopen it.
            case TRACK_INFO_DIALOG_ID:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case WORKING_DIALOG_ID:
                ProgressDialog wd = new ProgressDialog(this);
                wd.setMessage(getString(R.string.getting_track_info));
                wd.setIndeterminate(true);
                // Cancelling stops the running loader and forgets the request; with no loader yet,
                // the dialog just closes.
                wd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(WORKING_DIALOG_ID);
                        }
                    }
                });
                dialog = wd;

        }

        return dialog;
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        boolean queried = false;
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar as an action with its own icon, or removed
        // when the share action is off.
        if (showShareAction) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, queried);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info loader and drops the service reference; unbinding already happened in
     * onStop.
     */
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);
            // Refresh saves the scroll position first, so the rebuilt list can return to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Repeat items are handled only with a playlist; without one they pass to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            // Shuffle items apply the mode and then still return the base class result.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(menuItem);
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(menuItem);
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Share text comes from the prepared service's now-playing text plus a remote uri,
            // else from this playlist's current item, else from the app name.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && (this.audioService.isPrepared())) {
                    String name = this.audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && (!name.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{name});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasRemoteUri())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, themeId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
        }
    }

    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }


    protected void onPrepareDialog(int dialogCode, Dialog dialog) {
        super.onPrepareDialog(dialogCode, dialog);
        // The dialog is refilled on every show: the title falls back to track_has_no_title, and
        // each of artist, album, year, stream info and description shows its heading, line and
        // text only when it has text.
        if (dialogCode == TRACK_INFO_DIALOG_ID && this.showingTrackInfo && this.trackInfoView != null)
        {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
            {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, once the description's height
                    // is known.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogCode == WORKING_DIALOG_ID && this.gettingTrackInfo != null)
        {
            // Live streams are queried through TrackInfoLoader unless their uri last gave empty
            // info; other tracks have tags read from the asset file descriptor or through
            // RemoteInfoLoader.
            final AudioItem track = gettingTrackInfo;
            if (track.trackType.isLiveStream())
            {
                if (isDifferentFromLastBad(track.uri))
                {
                    gettingTrackInfo = track;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        public void trackInfoReceived(TrackInfo info)
                        {
                            showTrackInfo(track, info);
                        }
                    };
                    TrackInfoLoader trackInfoLoader = new TrackInfoLoader(listener);
                    infoTask = trackInfoLoader;
                    trackInfoLoader.execute(new String[] { track.uri });
                }
                else
                {
                    showTrackInfo(track, TrackInfo.empty());
                }
            }
            else
            {
                gettingTrackInfo = track;
                TagInfoListener listener = new TagInfoListener()
                {
                    public void tagsReceived(final AudioItem tags)
                    {
                        // No tags means the empty-info form, showing only the title and
                        // description.
                        if (tags == null)
                        {
                            showTrackInfo(track, TrackInfo.empty());
                            return;
                        }
                        // Cleared right away so a later prepare does not start another lookup; the
                        // dialog work is posted to the handler's thread.
                        infoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(WORKING_DIALOG_ID);
                                    trackInfoTitle = tags.title;
                                    trackInfoAlbum = tags.album;
                                    trackInfoArtist = tags.artist;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                if (track.isAsset())
                {
                    AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                    infoTask = assetInfoLoader;
                    try
                    {
                        String assetFolder = playlist.folder;
                        String assetPath = track.uri;
                        // Asset paths are relative to the playlist folder when it is set, so
                        // folder "f" and uri "t.mp3" open "f/t.mp3".
                        if ((assetFolder != null) && (!"".equals(assetFolder))) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch (IOException ex)
                    {
                        // A missing asset still ends in a dialog with empty info, posted so the
                        // current prepare finishes first.
                        ex.printStackTrace();
                        infoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    showTrackInfo(track, TrackInfo.empty());
                                }
                            });
                        }
                    }
                }
                else
                {
                    RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(listener);
                    infoTask = remoteInfoLoader;
                    remoteInfoLoader.execute(new String[]{track.uri});
                }
            }
        }
        else if ((dialogCode == WORKING_DIALOG_ID) && (this.handler != null)) {
            // Working dialog with nothing to fetch, as after a recreation once the lookup ended:
            // it is removed on the next loop turn.
            this.handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(WORKING_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before each
     * display; any repeat mode other than one-track or all-tracks checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode localMode;
        int id = -1;
        MenuItem localMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu localSubMenu;
        if (localMenuItem != null) {
            localSubMenu = localMenuItem.getSubMenu();
            if (localSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                localMenuItem = localSubMenu.findItem(id);
                if (localMenuItem != null) {
                    localMenuItem.setChecked(true);
                }
            }
        }

        localMenuItem = menu.findItem(R.id.repeat_mode);
        if (localMenuItem != null) {
            localSubMenu = localMenuItem.getSubMenu();
            if (localSubMenu != null) {
                localMode = getRepeatMode();
                switch (localMode) {
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }

                localMenuItem = localSubMenu.findItem(id);
                if (localMenuItem != null) {
                    localMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context-menu groups 1 to 3, mapped to sound types 1, 2 and 4. An empty
     * grantResults counts as a refusal. Pending state is cleared for every request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingRingtoneType holds the track index stored by checkStoragePermission
                    // before the request.
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

        }

        this.pendingRequest = -1;
        this.pendingRingtoneType = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Expandable playlists refresh on return: an EXPANDED status expands again and SAVED
        // reloads the file with a one-day maximum age; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio215966_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained for the configuration change; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.gettingTrackInfo != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View localView = this.trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                trackInfoScrollY = localView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds with a START action only if no bind is active or pending, registers each receiver only
     * if it is not already registered, and redraws the controls; onStop reverses all of this.
     */
    public void onStart()
    {

        super.onStart();

        // The play mode is read again from preferences on each start.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((!this.serviceBound) && (!this.bindRequested))
        {
            this.bindRequested = true;
            Intent localIntent = new Intent("com.ralsator.sourateyasinsudais.audio.action.START", null, this,
                    AudioService.class);
            localIntent.putExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE",PLAYER_TYPE);
            this.bindService(localIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.ralsator.sourateyasinsudais.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, localIntentFilter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.ralsator.sourateyasinsudais.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
            }
        }
        refreshControls();
    }

    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio215966_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }
        // A running cache sync is cancelled; its onPostExecute skips the adapter update once
        // cancelled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or while a bind is pending. A service started with startService
        // keeps running after the unbind.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background as it is. foregroundColor goes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    protected void onToolbarSwatchReady(int color, int foregroundColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            // The controls container gets the toolbar color as background.
            LinearLayout localView = (LinearLayout) findViewById(R.id.music_controls);
            if (localView != null) {
                localView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as the content layout.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context paramContext, Intent paramIntent) {}
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this activity's playlist;
     * otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            final String action = paramIntent.getAction();
            if (!Audio215966.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ralsator.sourateyasinsudais.broadcast.STATE_CHANGED".equals(action))
            {
                String state = paramIntent.getStringExtra("com.ralsator.sourateyasinsudais.extra.STATE");
                paramIntent.getIntExtra("com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE", PLAYER_TYPE);

                // The STATE extra must name a PlaybackState; valueOf throws on any other text.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    default:
                        break;
                    // Preparing shows the pause button early and resets position and blinking.
                    case Preparing:
                        if (Audio215966.this.audioService != null)
                        {
                            Audio215966.this.setTrackTitle(Audio215966.this.audioService.getNowPlayingText());
                        }
                        Audio215966.this.updatePlayButtons(true);
                        Audio215966.this.resetBlink();
                        if (Audio215966.this.seekBar != null) {
                            Audio215966.this.seekBar.setProgress(0);
                        }
                        Audio215966.this.setCurrentTimeText("0:00");
                        break;
                    // Playing goes through refreshControls, which also restarts the progress
                    // chain.
                    case Playing:
                        Audio215966.this.refreshControls();
                        Audio215966.this.updatePlayButtons(true);
                        Audio215966.this.resetBlink();
                        break;
                    case Paused:
                        Audio215966.this.updatePlayButtons(false);
                        if (Audio215966.this.statusBlinker != null) {
                            Audio215966.this.statusBlinker.start();
                        }
                        break;
                    // Stopped resets the position and blanks the title unless no_track is showing.
                    case Stopped:
                        if (Audio215966.this.seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (Audio215966.this.seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        Audio215966.this.updatePlayButtons(false);
                        Audio215966.this.resetBlink();
                        if ((Audio215966.this.statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            Audio215966.this.setTrackTitle("");
                        }
                        break;
                }
                // Rows redraw after every state change so per-track indicators follow.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.ralsator.sourateyasinsudais.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                // Without a seek bar, as after onStop, the position update is dropped.
                if (seekBar != null)
                {
                    int position = paramIntent.getIntExtra("com.ralsator.sourateyasinsudais.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio215966.this.setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
            }
            else if ("com.ralsator.sourateyasinsudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = paramIntent.getStringExtra("com.ralsator.sourateyasinsudais.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; text arriving while the service is stopped and a
                // title is showing blanks the title instead.
                if ((text == null) || (text.length() == 0))
                {
                    text = Audio215966.this.getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    boolean doClear = (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)));

                    if (doClear) {
                        text = "";
                    }
                }
                Audio215966.this.setTrackTitle(text);
            }
            else
            {
                if ("com.ralsator.sourateyasinsudais.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                // Errors replace the title; a null message keeps the old one.
                if ("com.ralsator.sourateyasinsudais.broadcast.ERROR".equals(action))
                {
                    String errorMessage = paramIntent.getStringExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        Audio215966.this.setTrackTitle(errorMessage);
                    }

                }
            }
        }
    }

    /**
     * Handles manager results: a loaded or expanded playlist replaces this activity's one, keeps
     * the saved modes and goes to the service, a failed load falls back to expanding, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String action = paramIntent.getAction();
            if ("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needsPlay is computed against the old playlist, before it is replaced below; it
                // is true when the service has no list or the same playlist.
                boolean needsPlay = false;
                if (audioService != null)
                {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
                    {
                        needsPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio215966_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After loading, the playlist is saved back through the manager.
                    savePlaylistFile();
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    refreshControls();
                    if (audioService != null)
                    {
                        if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }

                return;
            }
            if ("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No loaded playlist: rebuild it from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needsPlay = false;
                if (audioService != null)
                {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
                    {
                        needsPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio215966_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            if ("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            if ("com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = paramIntent.getStringExtra("com.ralsator.sourateyasinsudais.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // STATUS must name a PlaylistStatus; only ERROR_EXPANDING is handled, by
                    // stopping the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        default:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                    }

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinsudais.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.ralsator.sourateyasinsudais.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with files on
     * disk and with what the service is playing; onPostExecute redraws the list when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio215966 activity;

        CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            String filename;
            boolean isCurrent;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // Without connectivity every cache file counts as unusable below, and autoQueue
                // decides whether queued downloads start.
                boolean disabled = !ConnectivityUtil.isAvailable();
                boolean autoQueue = ConnectivityUtil.isAutoDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isPlayingCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist plays, items are compared with AudioItem.empty(), and
                    // isCurrent is ignored anyway because isPlayingCurrent is false.
                    AudioItem currentTrackItem = isPlayingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = this.activity.playlist.size();
                    for (int i = 0; i < j; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            filename = audioItem.uri;
                            isCurrent = audioItem.isSameAs(currentTrackItem);
                            if (this.activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);
                                // A marked entry stays marked only while online with an existing
                                // local file; otherwise it is unmarked.
                                if (cacheItem.marked) {
                                    boolean modified = true;
                                    if ((disabled) || (this.activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(this.activity.audioCacheService.getLocalPath(filename)).exists())) {
                                        modified = false;
                                    }
                                    if (modified == false) {
                                        this.activity.audioCacheService.setMarked(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry becomes marked when its file exists and
                                    // the network is available, else it drops to NONE; either
                                    // outcome counts as a change.
                                    boolean modified = true;
                                    if ((disabled) || (this.activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new
                                            File(this.activity.audioCacheService.getLocalPath(filename)).exists())) {
                                        modified = false;
                                    }
                                    if (modified) {
                                        this.activity.audioCacheService.setMarked(filename, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote non-live tracks are downloaded when auto download
                                // is allowed; a PLAYING or STREAMING entry that is not the current
                                // track becomes STOPPED.
                                if ((autoQueue) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((audioItem.isRemote()) && (!audioItem.trackType.isLiveStream())) {
                                        this.activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!isPlayingCurrent) || (!isCurrent))) {
                                    this.activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the current track of this playlist goes on to the status update
                            // from the live service state.
                            if ((!isPlayingCurrent) || (!isCurrent)) {
                                continue;
                            }
                            // Streaming and local playback get different statuses; a paused
                            // service gives PAUSED, and any other state leaves the entry as it is.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; playback statuses are
                    // left untouched.
                    int j = this.activity.playlist.size();
                    for (int i = 0; i < j; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            filename = audioItem.uri;
                            boolean modified;
                            if (this.activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);
                                if (cacheItem.marked) {
                                    modified = true;
                                    if ((disabled) || (this.activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(this.activity.audioCacheService.getLocalPath(filename)).exists())) {
                                        modified = false;
                                    }
                                    if (modified == false) {
                                        this.activity.audioCacheService.setMarked(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    modified = true;
                                    if ((disabled) || (this.activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(this.activity.audioCacheService.getLocalPath(filename)).exists())) {
                                        modified = false;
                                    }
                                    if (modified) {
                                        this.activity.audioCacheService.setMarked(filename, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if ((changed) && (this.activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
