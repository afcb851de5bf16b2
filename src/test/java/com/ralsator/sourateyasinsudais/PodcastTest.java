package com.ralsator.sourateyasinsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast list and the episode screen as a user works them, with the local web host as the
 * podcast's server and the real services bound and started.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    private static final String P = "com.ralsator.sourateyasinsudais.";
    private static final String M = P + "Podcast27191.PlaylistManager.action.";
    private static final String EPISODE = "http://127.0.0.1:8089/podcast/episode";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private ActivityController<Podcast27191> listController;
    private ActivityController<Podcast27191_Episode> episodeController;
    // Closed after each test, so no screen or service of one test hears the broadcasts of the next
    private final List<ComponentController<?, ?>> opened = new ArrayList<ComponentController<?, ?>>();
    private final List<String> managerActions = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        WebHost.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast27191_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast27191_cache.dat", null);
        // The host's part: the screens' bindService calls reach these services (the cache by its START intent)
        audio = open(Robolectric.buildService(AudioService.class).create()).get();
        cache = open(Robolectric.buildService(AudioCacheService.class).create()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + i + ".wav"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        }
    }

    @After
    public void tearDown() {
        for (ComponentController<?, ?> controller : opened) {
            if (controller instanceof ActivityController) {
                ((ActivityController<?>) controller).close();
            } else {
                controller.destroy();
            }
        }
    }

    private <C extends ComponentController<?, ?>> C open(C controller) {
        opened.add(0, controller);
        return controller;
    }

    /** One round: the services started so far get their intents, then the main looper runs. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(next.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.onStartCommand(next, 0, 1);
            } else if (service == AudioCacheService.class) {
                cache.onStartCommand(next, 0, 1);
            } else if (service == FileDownloader.class) {
                if (downloader == null) {
                    downloader = open(Robolectric.buildService(FileDownloader.class).create()).get();
                }
                downloader.onStartCommand(next, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                if (service == Podcast27191_PlaylistManager.class) {
                    managerActions.add(next.getAction());
                }
                Robolectric.buildIntentService((Class<IntentService>) service, next).create().handleIntent();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private void pump(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            pump();
        }
    }

    /** Opens the podcast list from the drawer of the audio list and lets its first load run. */
    private Podcast27191 openList() throws Exception {
        ActivityController<Audio215966> audioList = open(Robolectric.buildActivity(Audio215966.class).setup());
        ListView drawer = (ListView) audioList.get().findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 1, 1);
        Intent intent = shadowOf(audioList.get()).getNextStartedActivity();
        assertEquals(Podcast27191.class.getName(), intent.getComponent().getClassName());
        audioList.pause().stop();
        managerActions.clear();
        listController = open(Robolectric.buildActivity(Podcast27191.class, intent).setup());
        pump(4);
        return listController.get();
    }

    /** The row of the list at position, laid out as on a screen. */
    private static View row(Podcast27191 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the episode row and opens the screen it starts; the list goes to the background. */
    private Podcast27191_Episode tapEpisode(int position) throws Exception {
        Podcast27191 list = listController.get();
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27191_Episode.class.getName(), intent.getComponent().getClassName());
        episodeController = open(Robolectric.buildActivity(Podcast27191_Episode.class, intent).setup());
        listController.pause().stop();
        pump(2);
        return episodeController.get();
    }

    /** The row's context menu as a long press builds it, and the entry with that action group. */
    private MenuItem rowMenuItem(Podcast27191 list, int position, int group) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static MenuItem refreshItem(Podcast27191 list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Job 1: opened from the drawer, the list fetches the feed, lists its episodes, saves them and loads them again. */
    @Test
    public void listFetchesTheFeedAndLoadsItAgainWithinADay() throws Exception {
        Podcast27191 list = openList();
        assertEquals(M + "LOAD", managerActions.get(0));
        assertTrue(managerActions.contains(M + "EXPAND"));
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1", text(row(list, 0), R.id.row_title));
        assertEquals("Episode 3", text(row(list, 2), R.id.row_title));

        // Refresh fetches the feed again under a spinner
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem(list).getActionView());
        pump(3);
        assertNull(refreshItem(list).getActionView());

        // The next start within a day loads the saved file instead of the feed
        listController.close();
        managerActions.clear();
        listController = open(Robolectric.buildActivity(Podcast27191.class).setup());
        pump(4);
        assertFalse(managerActions.contains(M + "EXPAND"));
        assertEquals("Episode 2", text(row(listController.get(), 1), R.id.row_title));
    }

    /** Job 1: a refresh that ends while the list is stopped hands the new list to the player, which stays on its episode. */
    @Test
    public void refreshHandsTheNewListToThePlayer() throws Exception {
        Podcast27191 list = openList();
        list.onContextItemSelected(rowMenuItem(list, 2, 14));
        pump(2);
        shadowOf(list).clickMenuItem(R.id.refresh);
        listController.pause().stop();
        pump(3);
        assertSame(Podcast27191_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
    }

    /** A screen stopped before its player binding connects lets the binding go. */
    @Test
    public void stoppedScreensReleaseAPendingBinding() throws Exception {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        openList();
        tapEpisode(1);
        episodeController.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** Job 1: a feed that can't be read leaves the list as it was and stops the spinner. */
    @Test
    public void unreadableFeedKeepsTheListAndStopsTheSpinner() throws Exception {
        Podcast27191 list = openList();
        WebHost.start().stop();
        try {
            shadowOf(list).clickMenuItem(R.id.refresh);
            pump(3);
        } finally {
            WebHost.start();
        }
        assertNull(refreshItem(list).getActionView());
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1", text(row(list, 0), R.id.row_title));
    }

    /** Job 2: tapping an episode opens its screen with title, "x of y", date, description and duration. */
    @Test
    public void tappingAnEpisodeShowsIt() throws Exception {
        openList();
        Podcast27191_Episode episode = tapEpisode(1);
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 2", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text), text(screen, R.id.date_text).startsWith("Jan 13"));
        assertEquals("The second sample episode.", text(screen, R.id.description_text));
        assertEquals("1:05", text(screen, R.id.time_total));
    }

    /** Job 3: stream play mode plays through the service; time, seek, pause, menu, settings. */
    @Test
    public void streamPlayModePlaysThroughTheService() throws Exception {
        openList();
        Podcast27191_Episode episode = tapEpisode(1);
        View screen = episode.getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        pump(2);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EPISODE + "2.wav", audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(screen, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, audio.getPosition(), 500);

        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        pump();
        assertEquals(0, audio.getPosition());

        // Another episode is shown; Go to current track returns to the one in the player
        episodeController.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 1", text(screen, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(screen, R.id.title_text));

        // Back in the list, which loads its saved playlist again, Go to current track opens the episode in the player
        listController.restart().start().resume();
        pump(3);
        Podcast27191 list = listController.get();
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 4: download play mode downloads into the cache, plays from it, and the list's row menu deletes it. */
    @Test
    public void downloadPlayModePlaysFromTheCacheAndTheListDeletesIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        openList();
        Podcast27191_Episode episode = tapEpisode(0);
        final View screen = episode.getWindow().getDecorView();
        String uri = EPISODE + "1.wav";
        // What the screen shows as each progress broadcast has reached it
        final List<String> shown = new ArrayList<String>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(text(screen, R.id.status_text) + " " + ((ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
            }
        }, progress);
        screen.findViewById(R.id.play).performClick();
        for (int i = 0; (i < 300) && !cache.isCached(uri); i++) {
            pump();
        }
        pump();
        assertTrue(shown.toString(), shown.get(shown.size() - 1).matches("Downloading .* of .* [1-9][0-9]*"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        String path = cache.getLocalPath(uri);
        assertTrue(new File(path).isFile());
        assertFalse(audio.isPlaying());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        screen.findViewById(R.id.play).performClick();
        pump(2);
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());

        // Back in the list, the row menu offers delete, which removes the download
        episode.finish();
        listController.restart().start().resume();
        pump(3);
        MenuItem delete = rowMenuItem(listController.get(), 0, 19);
        assertNotNull(delete);
        listController.get().onContextItemSelected(delete);
        for (int i = 0; (i < 300) && new File(path).exists(); i++) {
            pump();
        }
        pump(2);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    /** Job 5: the row menu streams, pauses, rewinds and stops that episode; repeat and Go to current track. */
    @Test
    public void rowMenuActsOnThatEpisode() throws Exception {
        Podcast27191 list = openList();
        list.onContextItemSelected(rowMenuItem(list, 2, 14));
        pump(2);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE + "3.wav", audio.getCurrentItem().uri);
        listController.pause().stop().restart().start().resume();
        pump(3);
        assertEquals("Streaming", cache.getStatus(EPISODE + "3.wav").getLabel(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        list.onContextItemSelected(rowMenuItem(list, 2, 16));
        pump();
        assertTrue(audio.isPaused());
        list.onContextItemSelected(rowMenuItem(list, 2, 18));
        pump();
        assertEquals(0, audio.getPosition());
        list.onContextItemSelected(rowMenuItem(list, 2, 17));
        pump();
        assertTrue(audio.isStopped());
        assertNull(rowMenuItem(list, 1, 16));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        list.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast27191_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        // Once another episode streams, the first one shows Stopped and offers Stream again
        list.onContextItemSelected(rowMenuItem(list, 0, 14));
        pump(2);
        listController.pause().stop().restart().start().resume();
        pump(3);
        assertEquals("Stopped", text(row(list, 2), R.id.row_state));
        assertNotNull(rowMenuItem(list, 2, 14));
    }

    /**
     * The episode screen hears the cache's LOADED, DOWNLOADING, ERROR (uri in FILE), CANCELLED (cache file name) and
     * DOWNLOADED, which keeps a position only of the episode in the player.
     */
    @Test
    public void episodeHearsTheCacheBroadcastsAsTheServiceSendsThem() throws Exception {
        openList();
        Podcast27191_Episode episode = tapEpisode(0);
        View screen = episode.getWindow().getDecorView();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        String uri = EPISODE + "1.wav";
        String action = P + "AudioCache.broadcast.";

        broadcasts.sendBroadcast(new Intent(action + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.ERROR_MESSAGE", "disk full").putExtra(P + "extra.FILE", uri));
        pump();
        assertEquals("Error: disk full", text(screen, R.id.status_text));

        broadcasts.sendBroadcast(new Intent(action + "CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", "Podcast27191_cache.dat"));
        pump();
        assertEquals("Download cancelled", text(screen, R.id.status_text));

        // LOADED and DOWNLOADING reach the screen (the list, stopped, hears nothing)
        assertTrue(broadcasts.sendBroadcast(new Intent(action + "LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat")));
        assertTrue(broadcasts.sendBroadcast(new Intent(action + "DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", uri)));
        pump();

        // DOWNLOADED while the player is on another episode stores none of its position here
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1));
        pump(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(audio.getPosition() >= 2000);
        episodeController.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        int progress = cache.getProgress(uri);
        broadcasts.sendBroadcast(new Intent(action + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FROM_URI", uri));
        pump();
        assertEquals(progress, cache.getProgress(uri));
    }
}
