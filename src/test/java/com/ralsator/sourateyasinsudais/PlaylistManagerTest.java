/*
 * Drives the two playlist managers by calling onHandleIntent directly with LOAD, SAVE, EXPAND and
 * CANCEL intents, and tests Playlist.PlaylistExpander on its own. setUp records the answer
 * broadcasts of both managers. answered turns them into a space-separated string of action
 * suffixes, each followed by its STATUS extra if it has one, and clears them, so each assertion
 * covers only the calls since the previous one. Each manager's current playlist is set and read
 * through static calls, so tests set it explicitly before acting. Feeds and audio come from the
 * local web host.
 */
package com.ralsator.sourateyasinsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each manager has its own action namespace, while both share one prefix for extras.
     */
    private static final String PODCAST = "com.ralsator.sourateyasinsudais.Podcast27191.PlaylistManager.";
    private static final String AUDIO = "com.ralsator.sourateyasinsudais.Audio215966.PlaylistManager.";
    private static final String EXTRA = "com.ralsator.sourateyasinsudais.PlaylistManager.extra.";
    /**
     * The suffixes of every answer either manager can broadcast.
     */
    private static final String[] ANSWERS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<Intent>();
    private String host;

    @Before
    public void setUp() throws Exception {
        // Kept in a field because expected episode URIs are built from it.
        host = "http://127.0.0.1:" + WebHost.start().port();
        IntentFilter filter = new IntentFilter();
        for (String answer : ANSWERS) {
            filter.addAction(PODCAST + "broadcast." + answer);
            filter.addAction(AUDIO + "broadcast." + answer);
        }
        // Added so answers that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /** EXPAND turns the app's feed entry into its episodes, keeping the seed's advance mode and owner, and saves them; LOAD then reads the fresh file. */
    @Test
    public void podcastManagerExpandsTheFeedSavesAndLoadsIt() {
        Podcast27191_PlaylistManager manager = Robolectric.buildIntentService(Podcast27191_PlaylistManager.class).create().get();
        // The seed supplies id, MANUAL advance mode and owning activity; the expansion must carry
        // the last two over to its episodes.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = "Podcast27191/podcast_playlist_2";
        seed.advanceMode = Playlist.AdvanceMode.MANUAL;
        seed.activityClassName = Podcast27191_Episode.class.getName();
        Podcast27191_PlaylistManager.setCurrentPlaylist(seed.build());

        // Resource ids name the app's arrays of files, titles, descriptions and track types;
        // SAVE_AFTER_EXPANDING adds a save, and with it a second answer, once expansion succeeds.
        manager.onHandleIntent(new Intent(PODCAST + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27191_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27191_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27191_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27191_track_types)
                .putExtra(EXTRA + "FILENAME", "Podcast27191_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", answered());
        Playlist expanded = Podcast27191_PlaylistManager.getCurrentPlaylist();
        // The feed entry has become its three episodes.
        assertEquals(3, expanded.size());
        assertEquals(Playlist.AdvanceMode.MANUAL, expanded.advanceMode);
        assertEquals(Podcast27191_Episode.class.getName(), expanded.activityClassName);
        AudioItem episode = expanded.getItem(1);
        assertEquals("Episode 2", episode.title);
        assertEquals(host + "/podcast/episode2.wav", episode.uri);
        assertEquals("Mon, 13 Jan 2025 08:00:00 GMT", episode.date);
        // The duration is taken from the feed as the number 65, not from the media info.
        assertEquals(65, episode.duration);
        assertTrue(episode.isRemote());
        assertEquals(PlaylistStatus.SAVED, Podcast27191_PlaylistManager.readStatus(manager));

        // Cleared so the LOAD below can only succeed by reading the saved file.
        Podcast27191_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(PODCAST + "action.LOAD").putExtra(EXTRA + "FILENAME", "Podcast27191_playlist.json"));
        assertEquals("PLAYLIST_LOADED", answered());
        // The file read back matches the expanded playlist, and loading moves the stored status
        // from SAVED to FRESH.
        assertTrue(Podcast27191_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
        assertEquals(PlaylistStatus.FRESH, Podcast27191_PlaylistManager.readStatus(manager));
    }

    /** A playlist older than the max age, or missing, is not loaded; saving it again does not make it younger. */
    @Test
    public void loadChecksTheAgeOfTheStoredPlaylist() throws Exception {
        Audio215966_PlaylistManager manager = Robolectric.buildIntentService(Audio215966_PlaylistManager.class).create().get();
        // Timestamp two days old: 2 × 86400000 ms.
        Audio215966_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audio215966/playlist_0", System.currentTimeMillis() - 2 * 86400000L).build());
        manager.onHandleIntent(new Intent(AUDIO + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_SAVED", answered());

        Intent load = new Intent(AUDIO + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json");
        // A bare LOAD refuses the saved playlist as STALE.
        manager.onHandleIntent(load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", answered());
        // The intent built by createLoadIntent loads the same file the bare LOAD refused.
        manager.onHandleIntent(Audio215966_PlaylistManager.createLoadIntent(context, "old.json"));
        assertEquals("PLAYLIST_LOADED", answered());
        // Saving again keeps the old timestamp, so the bare LOAD is still refused as STALE.
        manager.onHandleIntent(new Intent(AUDIO + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        manager.onHandleIntent(load);
        assertEquals("PLAYLIST_SAVED PLAYLIST_NOT_LOADED STALE", answered());

        // A file that does not exist answers NOT_FOUND, while one that holds text that is not a
        // playlist answers ERROR_LOADING.
        manager.onHandleIntent(new Intent(AUDIO + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answered());
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("no playlist".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(new Intent(AUDIO + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", answered());
    }

    /** Errors answer ERROR with their status; after a CANCEL a load ends as cancelled. */
    @Test
    public void errorsAndCancelAnswerErrorWithTheirStatus() {
        Podcast27191_PlaylistManager manager = Robolectric.buildIntentService(Podcast27191_PlaylistManager.class).create().get();
        // With no current playlist SAVE has nothing to write; EXPAND and LOAD carry no extras;
        // each answers ERROR with its own status.
        Podcast27191_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(PODCAST + "action.SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        manager.onHandleIntent(new Intent(PODCAST + "action.EXPAND"));
        manager.onHandleIntent(new Intent(PODCAST + "action.LOAD"));
        assertEquals("ERROR ERROR_SAVING ERROR ERROR_EXPANDING ERROR ERROR_LOADING", answered());

        // CANCEL goes through onStartCommand, not the handler queue, so it takes effect before the
        // LOAD handled next.
        manager.onStartCommand(new Intent(PODCAST + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Podcast27191_PlaylistManager.createLoadIntent(context, "Podcast27191_playlist.json"));
        assertEquals("ERROR CANCELLED_LOADING", answered());
        // The cancellation is also stored as the manager's status.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast27191_PlaylistManager.readStatus(manager));
    }

    /**
     * Each feed entry becomes its episodes in place, other entries stay, an empty duration is 0; an
     * unreadable feed fails the expansion; a cancelled expansion stays cancelled.
     */
    @Test
    public void expandReplacesFeedsByTheirEpisodes() {
        // One asset, one feed and one live stream, built with timestamp 0.
        Playlist playlist = new Playlist.PlaylistExpander("p", 0).expand(
                new String[] {"a.wav", host + "/podcast/feed.xml", host + "/stream"},
                new String[] {"A", "Feed", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "feed", "stream"}).build();
        // 1 asset + 3 episodes + 1 stream = 5 items; the episodes fill indexes 1 to 3, so the
        // stream ends up at 4.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Episode 1", playlist.getItem(1).title);
        // The first episode's duration comes out as 0, and the third's as 3723.
        assertEquals(0, playlist.getItem(1).duration);
        assertEquals("The third sample episode.", playlist.getItem(3).description);
        assertEquals(3723, playlist.getItem(3).duration);
        assertTrue(playlist.getItem(4).trackType.isLiveStream());
        // The timestamp of 0 given to the expander is replaced by a positive one.
        assertTrue(playlist.timestamp > 0);

        // A feed URL the host can't serve makes build return null instead of a playlist.
        assertNull(new Playlist.PlaylistExpander("p", 0).expand(new String[] {host + "/podcast/none.xml"},
                new String[] {"F"}, new String[] {""}, new String[] {"feed"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", 0);
        // Cancelled before expand runs; expand is still called, and the expander stays cancelled
        // afterwards.
        cancelled.cancel();
        cancelled.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        assertTrue(cancelled.isCancelled());
    }

    // The actions answered since the last call, each ERROR and NOT_LOADED with its status
    private String answered() {
        // The idle delivers answers still queued on the main looper before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent answer : answers) {
            String action = answer.getAction();
            // Keeps only the text after the last dot, so both managers' answers read the same.
            text.append(text.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1));
            // Only some answers carry STATUS, among them ERROR and PLAYLIST_NOT_LOADED; the rest
            // show their action alone.
            if (answer.hasExtra(EXTRA + "STATUS")) {
                text.append(' ').append(answer.getStringExtra(EXTRA + "STATUS"));
            }
        }
        answers.clear();
        return text.toString();
    }
}
