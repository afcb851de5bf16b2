/*
 * Exercises AudioService and Playlist together under Robolectric. setUp gives three 5-second clips
 * on the local web host to ShadowMediaPlayer, builds a playlist of them and records every local
 * broadcast the service sends. Tests call onStartCommand through start, which idles the main
 * looper so posted work and broadcasts run. received then drains the record into "NAME value"
 * strings, so each assertion sees only what happened since the previous call. Playback time moves
 * only when the tests call idleFor, which is what carries a clip to its end.
 */
package com.ralsator.sourateyasinsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefixes for the service's broadcast actions and for its intent extras; received strips the
     * first to get the bare action name.
     */
    private static final String BROADCAST = "com.ralsator.sourateyasinsudais.broadcast.";
    private static final String EXTRA = "com.ralsator.sourateyasinsudais.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and emptied on each call to received.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // The media info below is keyed on these exact URL strings, so the port has to come from
        // the running host.
        String host = "http://127.0.0.1:" + WebHost.start().port();
        String[] files = {host + "/audio/remote.wav", host + "/podcast/episode1.wav", host + "/podcast/episode2.wav"};
        for (String file : files) {
            // Each clip is 5000 ms long with no preparation delay; the seek and idle times in the
            // tests are reckoned against this length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Timestamp 0, titles R, E1 and E2, empty descriptions, and every entry of track type
        // remote, so all three count as streams.
        playlist = new Playlist.PlaylistExpander("list", 0).expand(files, new String[] {"R", "E1", "E2"},
                new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"}).build();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // Added so broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built after the receiver is registered, so broadcasts sent during create are recorded as
        // well.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** PLAY plays the item; pause, resume, seek, next, previous, the end of a track and stop follow, each broadcast. */
    @Test
    public void playsTheItemAndReportsEachChange() {
        // With the playlist already set, the PLAY below starts at once instead of asking a manager
        // to load it.
        service.setPlaylist(playlist);
        start(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2));
        // Expected order: the track index first, then preparing, the now-playing title, and
        // playing once the shadow player is prepared.
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED E1",
                "STATE_CHANGED Playing"), received());
        assertEquals(2, service.getPlayerType());
        assertEquals(1, service.trackIndex);
        assertEquals(5000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        start(new Intent(service.getPauseAction()));
        // Ten seconds pass while paused; the clip would have ended if time counted, so index 1
        // must still be current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A PLAY for the track already loaded resumes it: only Playing is broadcast, with no
        // TRACK_CHANGED.
        start(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1));
        service.seekTo(2000);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 2000"), received());

        // From 2000 ms, 4 more seconds reach 6000, past the 5000 ms end, so the track completes
        // and playback moves on to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, service.trackIndex);
        start(new Intent(service.getPreviousAction()));
        assertEquals(1, service.trackIndex);
        start(new Intent(service.getNextAction()));
        received();

        // Six seconds pass the end of the last track; with the playlist's default modes playback
        // stops and the index stays on 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), received());
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());

        // SEEK_TO makes playback start 3000 ms into track 0.
        start(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "SEEK_TO", 3000));
        assertTrue(service.getPosition() >= 3000);
        start(new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        // After STOP the position reads as -1.
        assertEquals(-1, service.getPosition());
    }

    /** A PLAY for a playlist the service doesn't hold loads it first and plays when the manager hands it over. */
    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        Intent load = Podcast27191_PlaylistManager.createLoadIntent(context, "Podcast27191_playlist.json");
        // The playlist id and a PendingIntent wrapping the manager's load intent go with a service
        // that holds no playlist yet.
        start(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "list")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // The service fired the pending intent, which started the manager with its LOAD action.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        // The loaded playlist is handed to the service; the idle lets it run the play it deferred,
        // landing on index 2, E2.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("E2", service.getCurrentItem().title);
    }

    /** The next item by repeat, shuffle and advance modes, at a track's end and on the user's next. */
    @Test
    public void advancesByTheModes() {
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, a completed track does not advance, but a user's next
        // wraps round to 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from 0 wraps back to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index at a track's end, while a user's next still moves on, 2
        // to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to 0; even with MANUAL advance a completion
        // under ALL_TRACKS moves 0 to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off and MANUAL advance, a completed track does not advance.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advanceMode = Playlist.AdvanceMode.AUTOMATIC;

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Playback order is 2, 0, 1. From 0 (second in order) next gives 1, next wraps to 2, and
        // previous from 2 wraps back to 1.
        playlist.shuffledIndices = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    /**
     * Calls onStartCommand directly with flags 0 and start id 1, then idles the main looper so
     * work the service posts runs before the caller asserts.
     */
    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The broadcasts since the last call, each with its main extra
    private List<String> received() {
        // The idle delivers broadcasts still queued on the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(BROADCAST.length());
            // Picks the extra that matters for each action; any other action is treated as ERROR
            // and shows its message, and a missing int extra shows as -1.
            Object value = name.equals("TRACK_CHANGED") ? intent.getIntExtra(EXTRA + "TRACK_INDEX", -1)
                    : name.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
                    : name.equals("POSITION_CHANGED") ? intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
                    : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            names.add(name + " " + value);
        }
        broadcasts.clear();
        return names;
    }
}
