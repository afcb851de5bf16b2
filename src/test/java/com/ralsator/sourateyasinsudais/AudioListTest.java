/*
 * Robolectric tests that drive the Audio215966 screen against one real AudioService and the local
 * web host. setUp registers media info for every source, runs AsyncTasks at once, makes the
 * screen's bindService return the test's own service, listens for the ringtone broadcasts and
 * launches the screen. Robolectric only queues started services, so each test acts on a view or
 * menu, calls runServices() to hand the queued intents to their services, then asserts. layout()
 * idles the main looper and measures the window so rows exist and posted work has run before
 * anything is read.
 */
package com.ralsator.sourateyasinsudais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {

    /**
     * Metadata and the share text are keyed by this exact string, so it must equal the uri of the
     * playlist's third item (position 2), the "Remote track".
     */
    private static final String REMOTE = "http://127.0.0.1:8089/audio/remote.wav";
    /**
     * Given media info in setUp so the stream can be prepared like a file;
     * trackInfoForAssetRemoteAndStream points item 3 elsewhere to simulate an offline server.
     */
    private static final String STREAM = "http://127.0.0.1:8089/stream/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Created once per test; launch() and recreate() replace the activity, but every screen binds
     * to this same service, so playback state carries across them.
     */
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio215966> controller;
    private Audio215966 activity;

    @Before
    public void setUp() throws Exception {
        // Serves the files under stubs/webhost; the ringtone test compares a downloaded sound with
        // stubs/webhost/audio/remote.wav.
        WebHost.start();
        // The host's part: media info for each source, tasks run at once, the player service bound
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        for (String source : new String[] {"asset", REMOTE, STREAM}) {
            // 125000 ms of duration with no preparation delay: TimeFormat.format gives "2:05" and
            // the seek bar's max becomes 125000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(125000, 0));
        }
        // Tasks run on the calling thread, so the track-info lookups finish inside the click that
        // starts them; their results are posted to the main looper, which layout() idles.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                task.run();
            }
        });
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // Any bindService to AudioService now gets this service's binder, so the screen and the
        // test see one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinsudais.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ralsator.sourateyasinsudais.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, so the list reads "[RINGTONE_SET,
                // RINGTONE_SET]".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        launch();
    }

    /** The launcher opens the list with its four tracks; the drawer lists the top screens and opens the podcast list. */
    @Test
    public void opensOnTheListWithItsTracksAndDrawer() {
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("First track", rowText(0, R.id.row_title));
        assertEquals("The web host's live stream.", rowText(3, R.id.row_description));
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals("Audio", drawer.getAdapter().getItem(0));
        assertEquals("Podcast", drawer.getAdapter().getItem(1));
        // Position 0 is checked because the list screen is the one open.
        assertEquals(0, drawer.getCheckedItemPosition());
        shadowOf(drawer).performItemClick(1);
        assertEquals(Podcast27191.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tap plays the track through AudioService; the bar follows; pause, play, next, prev, seek and Stop work. */
    @Test
    public void tapPlaysAndTheBarControlsPlayback() {
        // The tap only queues an intent for AudioService; runServices() delivers it before the
        // assertions.
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Second track", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(125000, seekBar().getMax());
        // The row reads "Playing" and is activated, so the row state follows the service's track
        // and state.
        assertEquals("Playing", rowText(1, R.id.row_state));
        assertTrue(recycler().findViewHolderForAdapterPosition(1).itemView.isActivated());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        // next moved from index 1 to the Remote track at index 2, so prev must return to 1.
        click(R.id.prev);
        assertEquals(1, service.trackIndex);

        // Calls the listener directly with fromUser true, as a drag would; 60000 ms shows as
        // "1:00" and the service's position is checked in whole seconds.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 60000, true);
        layout();
        assertEquals(60, service.getPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // After Stop the title is empty, not the no_track text shown before anything played.
        assertEquals("", text(R.id.track_title));
    }

    /** A launch's autoplay track plays once: after a rotation the player stays on the track it moved to. */
    @Test
    public void autoPlayTrackPlaysOnce() {
        // The first launch is taken down fully so that only the new activity, with AutoPlayTrack
        // 1, is bound.
        controller.pause().stop().destroy();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Audio215966.class, intent).setup();
        activity = controller.get();
        runServices();
        assertEquals(1, service.trackIndex);
        click(R.id.next);
        // recreate() keeps the launch intent and its extra; index 2 afterwards proves the extra is
        // not applied a second time.
        controller.recreate();
        activity = controller.get();
        runServices();
        assertEquals(2, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    /** Shuffle and repeat, by indicator and menu, set the playlist's and service's modes, show them and survive a restart. */
    @Test
    public void shuffleAndRepeatChangeModesAndComeBack() {
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        runServices();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // One shuffled index per track: four tracks give four.
        assertEquals(4, service.getPlaylist().shuffledIndices.size());
        // On is drawn fully white; 740 checks off as the same white at alpha 0x80.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A fresh launch must read the modes back, both in the indicator and in the menu's checked
        // items.
        controller.pause().stop().destroy();
        launch();
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The checked states are read after onPrepareOptionsMenu, which sets them from the current
        // modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    /** Track info shows an asset's and the remote track's tags, the stream's status page, and an unreachable stream as offline. */
    @Test
    public void trackInfoForAssetRemoteAndStream() {
        // The asset gets no album, so the album row must be hidden; the remote track gets no
        // title, so the track_has_no_title text stands in.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The app");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host tones");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        View info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The app", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone packed with the app.", text(info, R.id.description_text));

        info = trackInfo(2);
        assertEquals("Host tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(activity.getString(R.string.track_has_no_title), text(info, R.id.title_text));

        // The dialog joins its lines with the platform line separator.
        String nl = System.getProperty("line.separator");
        info = trackInfo(3);
        // The stream's title and status lines come from the web host's status page, parsed by
        // TrackInfo.parse: 3 current, 2 unique, peak 5, max 100, 128 kbit/s.
        assertEquals("Live stream" + nl + nl + "Sample Song", text(info, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 5" + nl + "Maximum listeners: 100"
                + nl + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));

        ((PlaylistAdapter) recycler().getAdapter()).getItem(3).uri = "http://127.0.0.1:1/stream/";
        info = trackInfo(3);
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline" + nl + "Listeners: 0"));
    }

    /** Ringtone and notification sound (an asset, the remote file read from the web host): write-settings and storage steps, then the track is the default of its kind; no live stream. */
    @Test
    public void setsTheTrackAsEachKindOfSound() throws Exception {
        // External storage is reported mounted for the sound files written to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings denied first, so the screen asks through a dialog whose positive button
        // opens the system settings page for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layout();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.ralsator.sourateyasinsudais", settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed moves on to the storage permission
        // request.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with result 0, which is PERMISSION_GRANTED; the ringtone work is then
        // queued for SetRingtoneService.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        runServices();
        assertEquals("First track", titleOfDefault(RingtoneManager.TYPE_RINGTONE));

        // Group 2 on position 2: the Remote track as notification sound, which the service fetches
        // from the host.
        contextItem(2, 2);
        runServices();
        assertEquals("Remote track", titleOfDefault(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/webhost/audio/remote.wav")), activity.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)).readAllBytes());
        // Setting the notification sound leaves the ringtone as it was.
        assertEquals("First track", titleOfDefault(RingtoneManager.TYPE_RINGTONE));
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());

        contextItem(3, 3);
        // Group 3, alarm, on the stream is refused at once with a toast and starts no service.
        assertEquals("A live stream can't be the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /** Share sends a track, and the menu's share sends what is playing with its remote uri. */
    @Test
    public void sharesATrackAndWhatIsPlaying() {
        contextItem(4, 0);
        assertEquals("Listening to First track", sentText());

        // Plays the remote track so the menu's share describes what is playing and appends its
        // uri.
        recycler().findViewHolderForAdapterPosition(2).itemView.performClick();
        runServices();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote track " + REMOTE, sentText());
    }

    /** Share text: title with album, artist and year in brackets, a remote uri after it; an untitled track is its uri. */
    @Test
    public void shareTextNamesTheTrack() {
        // The adapter's item is changed in place, so the next share reads the new fields.
        AudioItem item = ((PlaylistAdapter) recycler().getAdapter()).getItem(2);
        item.album = "A";
        item.artist = "B";
        item.year = "1999";
        contextItem(4, 2);
        assertEquals("Listening to Remote track (A, B, 1999) " + REMOTE, sentText());
        // An empty album is dropped from the brackets; a null title leaves only the uri.
        item.album = "";
        contextItem(4, 2);
        assertEquals("Listening to Remote track (B, 1999) " + REMOTE, sentText());
        item.title = null;
        contextItem(4, 2);
        assertEquals("Listening to " + REMOTE, sentText());
    }

    private void launch() {
        // The launcher intent, as the system would send it; setup() takes the activity through
        // create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio215966.class, intent).setup();
        activity = controller.get();
        layout();
    }

    private void layout() {
        // Runs posted work first, then measures and lays out a 480x800 window; without the layout
        // the RecyclerView binds no rows and findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    // Plays the system's part for the services the screen started
    private void runServices() {
        Intent intent;
        // Loops until the queue is empty, since handling one intent may start another.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Goes through the same controller, so the intent reaches the service the screen
                // is bound to.
                serviceController.withIntent(intent).startCommand(0, 1);
            } else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // A new SetRingtoneService per intent, with its work called directly on this
                // thread; intents for other services are dropped.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        layout();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void contextItem(int group, int position) {
        // In these tests the menu item's id is the row position and its group the action: 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        layout();
    }

    private View trackInfo(int position) {
        contextItem(6, position);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // Robolectric prepares a managed dialog only when it creates it, so the next one is made anew
        activity.removeDialog(2);
        return info;
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which the screen's
        // permission check reads.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    // The title of the media store entry that is the default sound of a kind
    private String titleOfDefault(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        android.database.Cursor cursor = activity.getContentResolver().query(uri, new String[] {android.provider.MediaStore.MediaColumns.TITLE}, null, null, null);
        // Fails the test when no default is set or the media store has no matching entry.
        assertTrue(cursor.moveToFirst());
        String title = cursor.getString(0);
        cursor.close();
        return title;
    }

    private String sentText() {
        // Consumes the next started activity, which must be a send intent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private String rowText(int position, int id) {
        // Works only for rows laid out by layout(); others have no view holder.
        return text(recycler().findViewHolderForAdapterPosition(position).itemView, id);
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
