/*
 * Plays the items of a Playlist through one MediaPlayer at a time and reports what happens through
 * local broadcasts. Every PLAY goes through play(): a PLAY for a playlist it doesn't hold is
 * parked in pendingPlay until onPlaylistLoaded hands that playlist over, a PLAY for the paused
 * item resumes it, and any other PLAY goes to startItem, which prepares a new player
 * asynchronously. onPrepared starts playback, and onCompletion moves on to the next item. The
 * static runningService lets playlist managers reach the instance. Their callbacks are posted to
 * the main-looper handler, so they run on the same thread as the service's own lifecycle calls.
 */
package com.ralsator.sourateyasinsudais;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist through a MediaPlayer. Screens bind to it with the START action
 * and drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports every change
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startItem until onPrepared. Stopped follows stop(), onError or a data
     * source that fails to open. setState copies each state into the held playlist's playerState.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * onStartCommand compares each incoming action with these strings. An action that matches none
     * of them does nothing. The get…Action methods at the end hand the strings out to the screens.
     */
    private static final String ACTION_PLAY = "com.ralsator.sourateyasinsudais.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralsator.sourateyasinsudais.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralsator.sourateyasinsudais.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ralsator.sourateyasinsudais.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ralsator.sourateyasinsudais.audio.action.NEXT";

    /**
     * play() reads these extras. TRACK_INDEX also goes on TRACK_CHANGED, and PLAYER_TYPE on
     * STATE_CHANGED.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ralsator.sourateyasinsudais.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralsator.sourateyasinsudais.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.ralsator.sourateyasinsudais.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.ralsator.sourateyasinsudais.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.ralsator.sourateyasinsudais.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralsator.sourateyasinsudais.extra.PLAYLIST_LOAD_INTENT";

    /**
     * send() adds CATEGORY_DEFAULT to each of these broadcasts before sending it.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.ralsator.sourateyasinsudais.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ralsator.sourateyasinsudais.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.ralsator.sourateyasinsudais.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ralsator.sourateyasinsudais.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinsudais.broadcast.ERROR";

    // The cache file whose map tells where downloaded remote files are
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // The running instance, told about the playlists the playlist managers load and expand
    private static volatile AudioService runningService;

    // Which screen drives the player: 0 the audio list, 2 the podcast screens
    public int playerType;
    // The index in the playlist of the item in the player, -1 for none
    public int trackIndex = -1;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next releasePlayer. It gates seekTo, getPosition,
     * getDuration and the resume shortcut in play().
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * Set anew by every startItem. It is true only for a remote-style item found downloaded
     * through getCachedPath.
     */
    private boolean fromCache;
    /**
     * In ms. onPrepared applies it only when it is above 0, so both -1 (no SEEK_TO) and 0 start
     * the item from the beginning.
     */
    private int pendingSeek;
    /**
     * Replaced on every PLAY that gets past the playlist checks. It is null when that PLAY has no
     * TITLE extra, and then getNowPlayingTitle falls back to the item.
     */
    private String title;
    /**
     * Defaults to true. setAutoResume is the only way to change it.
     */
    private boolean autoResume = true;
    /**
     * Set only by the focus listener. It is cleared on every focus gain, whether or not playback
     * resumed.
     */
    private boolean resumeOnFocusGain;
    /**
     * Controls only the once-a-second position broadcasts. State broadcasts go out regardless.
     */
    private boolean playlistActive;
    // A PLAY that waits for its playlist to be loaded
    private Intent pendingPlay;

    /**
     * Runs positionTick and the work posted by the static playlist callbacks on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Reposts itself every second for as long as the state stays Playing, and stops on its own
     * otherwise. setState and setPlaylistActive remove it before posting it again, so only one
     * chain of ticks runs at a time.
     */
    private final Runnable positionTick = new Runnable() {
        public void run() {
            if (isPlaying()) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Every focus change other than a gain pauses playback when something is playing. For example,
     * a transient loss sets resumeOnFocusGain to true, so the next gain resumes if autoResume is
     * set and the player is still paused. A full AUDIOFOCUS_LOSS leaves the flag false, so the
     * player stays paused.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeOnFocusGain && autoResume && isPaused()) {
                    resume();
                }
                resumeOnFocusGain = false;
            } else if (isPlaying()) {
                // A transient loss may give the focus back; a permanent one does not
                resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                pause();
            }
        }
    };

    /**
     * A playlist manager loaded a playlist: a PLAY that waits for it plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile field once into a local, so a service destroyed in the meantime is
        // checked and used as a single consistent reference.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    Intent waiting = service.pendingPlay;
                    // Only a load whose id equals the waiting PLAY's PLAYLIST_ID releases it; any
                    // other load leaves pendingPlay waiting. When play(waiting) runs again, the
                    // held playlist now has that id, so it goes on to play instead of loading
                    // again.
                    if (waiting != null && loaded.id != null
                            && loaded.id.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        service.setPlaylist(loaded);
                        service.play(waiting);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist: the one held, if it is that playlist, gives way to
     * the expanded one, which keeps its modes and goes on from the item in the player.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = runningService;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    // Nothing happens unless the held playlist counts as the same as the expanded
                    // one.
                    Playlist held = service.playlist;
                    if (expanded.isSamePlaylist(held)) {
                        expanded.repeatMode = held.repeatMode;
                        expanded.shuffleMode = held.shuffleMode;
                        service.setPlaylist(expanded);
                        // setPlaylist has just recomputed trackIndex by looking up the current
                        // item, so this carries the player's place into the expanded list.
                        if (expanded.isValidIndex(service.trackIndex)) {
                            expanded.setCurrentIndex(service.trackIndex);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Assigned last, after the handler exists, because the static callbacks post through
        // service.handler.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT restart playback from 0 ms only when the playlist actually moved.
            // Otherwise the player is left as it was.
            if (playlist != null && playlist.previous()) {
                startItem(0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startItem(0);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing every callback also drops the position ticks and any playlist callbacks not yet
        // run. Clearing runningService stops new ones from being posted.
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        runningService = null;
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist, from SEEK_TO ms. The paused item itself resumes. A PLAY
     * for another playlist (PLAYLIST_ID) first loads it through PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        // Keeps the previous player type when the PLAY carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The load path needs both extras and a held playlist with a different id. For example,
        // holding playlist "a" and getting a PLAY for "b" parks the intent and sends the load
        // intent. A newer PLAY replaces the parked one.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException ex) {
                pendingPlay = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Without TRACK_INDEX the playlist's current item is played. Without SEEK_TO the seek is
        // -1.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        title = intent.getStringExtra(EXTRA_TITLE);
        // The shortcut needs a prepared player on the same index holding the same track (same uri
        // and title). If that item is already playing, resume does nothing and only the seek takes
        // effect.
        if (prepared && index == trackIndex && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            if (seek >= 0) {
                seekTo(seek);
            }
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        // An index the playlist rejects gets one try at next(MANUAL). If that also fails, play
        // returns and leaves the player and its state untouched.
        if (!playlist.isValidIndex(index) && !playlist.next(Playlist.AdvanceReason.MANUAL)) {
            return;
        }
        startItem(seek);
    }

    // Loads the playlist's current item into a new player and prepares it
    private void startItem(int seekTo) {
        // Releasing first keeps at most one MediaPlayer alive and resets prepared.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        trackIndex = playlist.getCurrentIndex();
        fromCache = false;
        pendingSeek = seekTo;
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks sit under the playlist's folder in the assets. The descriptor is
                // closed once the player has taken it.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (currentItem.isResource()) {
                player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + currentItem.uri));
            } else if (currentItem.isLocalFile()) {
                player.setDataSource(currentItem.uri);
            } else {
                // This branch covers every other track type. A downloaded copy, when one is found,
                // takes the place of the network uri.
                String cachedPath = getCachedPath(currentItem.uri);
                fromCache = cachedPath != null;
                player.setDataSource(fromCache ? cachedPath : currentItem.uri);
            }
        } catch (IOException ex) {
            player.release();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, getNowPlayingTitle()));
            return;
        }
        mediaPlayer = player;
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // TRACK_CHANGED goes first, then STATE_CHANGED with Preparing, then the text. The text is
        // built after the state has left Stopped, so it gives the title rather than no_track.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        send(trackChanged);
        setState(PlaybackState.Preparing);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra("com.ralsator.sourateyasinsudais.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(textChanged);
        // Preparation finishes in onPrepared, or in onError if it fails.
        player.prepareAsync();
    }

    // The local path of a downloaded remote file, or null
    private static String getCachedPath(String uri) {
        // Returns null when the cache map isn't registered yet, when no path is stored for the
        // uri, or when the stored file is gone. In each of those cases the uri is played from the
        // network.
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
        if (map != null && map.hasLocalFile(uri)) {
            String path = map.getLocalPath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // A seekTo made during preparation has already overwritten pendingSeek, so it is honoured
        // here.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // When the playlist has no next item for a completion, stop() also ends the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, getNowPlayingTitle()));
        return true;
    }

    private void pause() {
        // Ignored while Preparing or Stopped, so a pause during preparation does not hold back the
        // start in onPrepared.
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (isPaused()) {
            // Focus is requested again on each resume, as it is in startItem.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is bound to it any more.
        stopSelf();
    }

    /**
     * Leaves state unchanged; each caller sets the state it wants afterwards.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * Each call broadcasts, even when the new state equals the old one.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.CURRENT_ITEM", getCurrentItem());
        send(intent);
        handler.removeCallbacks(positionTick);
        if (newState == PlaybackState.Playing && playlistActive) {
            handler.post(positionTick);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The item's uri lets a receiver tell which track the position belongs to.
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILE", getCurrentItem().uri);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.SEEK_POSITION", position);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private String getNowPlayingTitle() {
        // The order of preference is the PLAY's TITLE, then the item's title, then its uri.
        if (title != null && title.length() > 0) {
            return title;
        }
        AudioItem item = getCurrentItem();
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * @return the title of the item in the player, or no_track when nothing plays
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        return getNowPlayingTitle();
    }

    /**
     * Moves the playing item to millis, or remembers it for the item being prepared.
     */
    public void seekTo(int millis) {
        // Before preparation the value waits in pendingSeek, and no POSITION_CHANGED is sent until
        // the player is prepared.
        if (prepared) {
            mediaPlayer.seekTo(millis);
            broadcastPosition(millis);
        } else {
            pendingSeek = millis;
        }
    }

    /**
     * @return the position in ms, or -1 when no item is prepared
     */
    public int getPosition() {
        // -1 doubles as the "not prepared" signal for callers.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, or -1 when unknown
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * @return the item in the player, or AudioItem.empty() when there is none
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the playlist to play; the item in the player keeps playing and is looked up in it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The playlist's own current index is not touched. trackIndex is left alone when nothing
        // has been loaded into the player.
        playlist = newPlaylist;
        if (currentItem != null) {
            trackIndex = newPlaylist != null ? newPlaylist.indexOfItem(currentItem) : -1;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * @param active true when the screen that handed over the playlist follows the position
     *               through POSITION_CHANGED broadcasts, sent every second while playing
     */
    public void setPlaylistActive(boolean active) {
        // The chain is restarted only when the player is playing right now. Otherwise setState
        // starts it on the next change to Playing.
        playlistActive = active;
        handler.removeCallbacks(positionTick);
        if (active && isPlaying()) {
            handler.post(positionTick);
        }
    }

    /**
     * @param resume true to resume by itself when the audio focus comes back after a short loss
     */
    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return true when a remote item plays from the network
     */
    public boolean isStreaming() {
        // For example, a REMOTE item whose downloaded file exists plays with fromCache true, so
        // this returns false.
        return currentItem != null && currentItem.isRemote() && !fromCache && state != PlaybackState.Stopped;
    }

    public boolean isPlayingFromCache() {
        return fromCache && state != PlaybackState.Stopped;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist these fall back to OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their action intents from these getters rather than from the private
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
