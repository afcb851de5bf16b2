package com.ralsator.sourateyasinsudais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

/**
 * AudioCacheService as the screens use it: bound (switchTo, download, cancelDownload,
 * deleteCachedFile, saveCacheIfChanged) and through its intents. The services it starts are run
 * the way the system would run them, from the started-service queue.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.ralsator.sourateyasinsudais.";
    private static final String SHARED = "audio_cache.dat";
    private static final String OWN = "Podcast27191_cache.dat";

    private Application app;
    private String host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> heardIntents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = "http://127.0.0.1:" + WebHost.start().port();
        forgetMaps();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "LOADED", "STATUS_CHANGE", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (name.equals("STATUS_CHANGE")) {
                name = intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.STATUS");
            }
            heard.add(name);
            heardIntents.add(intent);
        }
    };

    @After
    public void tearDown() {
        // The broadcast manager and the map registry are static and outlive each test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        if (controller != null) {
            controller.destroy();
        }
        if (downloader != null) {
            downloader.onDestroy();
        }
        forgetMaps();
    }

    private void forgetMaps() {
        AudioCacheService.registerMap(SHARED, null);
        AudioCacheService.registerMap(OWN, null);
    }

    /** Binds a new service the way the screens do and switches it to a cache file. */
    private AudioCacheService bind(String cacheFile) {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create();
        cache = controller.get();
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) cache.onBind(start)).serviceReference.get();
        bound.switchTo(cacheFile);
        runUntil("nothing");
        return bound;
    }

    /** The service ends and a later one starts with only the files to go by. */
    private AudioCacheService restart() {
        controller.destroy();
        runUntil("nothing");
        forgetMaps();
        return bind(SHARED);
    }

    /**
     * Runs the services started so far and the main looper until the broadcast is heard (after
     * this call began), or one round for "nothing".
     */
    private void runUntil(String broadcast) {
        heard.clear();
        heardIntents.clear();
        for (int i = 0; i < 500; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioCacheService.class.getName())) {
                    cache.onStartCommand(next, 0, 1);
                } else if (name.equals(FileDownloader.class.getName())) {
                    if (downloader == null) {
                        downloader = Robolectric.buildService(FileDownloader.class).create().get();
                    }
                    downloader.onStartCommand(next, 0, 1);
                } else if (name.equals(AudioCacheLoader.class.getName())) {
                    Robolectric.buildIntentService(AudioCacheLoader.class, next).create().handleIntent();
                } else if (name.equals(AudioCacheSaver.class.getName())) {
                    Robolectric.buildIntentService(AudioCacheSaver.class, next).create().handleIntent();
                } else {
                    Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().handleIntent();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (broadcast.equals("nothing") || heard.contains(broadcast)) {
                return;
            }
            pause();
        }
        fail("not heard: " + broadcast + " in " + heard);
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Intent last(String broadcast) {
        return heardIntents.get(heard.lastIndexOf(broadcast));
    }

    /** Job 1: a remote file is downloaded into the cache directory under a foreground notification. */
    @Test
    public void downloadStoresTheFileInTheCache() throws Exception {
        AudioCacheService service = bind(SHARED);
        String uri = host + "/podcast/episode1.wav";
        assertTrue(service.download(uri, false));
        ShadowService shadow = shadowOf(cache);
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());
        runUntil("DOWNLOADED");

        File file = new File(service.getLocalPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/webhost/podcast/episode1.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(heard.indexOf(uri + " QUEUED") < heard.indexOf(uri + " DOWNLOADING"));
        assertTrue(heard.indexOf(uri + " DOWNLOADING") < heard.indexOf(uri + " DOWNLOADED"));
        Intent progress = last("PROGRESS");
        assertEquals(file.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(service.isCached(uri));
        assertTrue(shadow.isForegroundStopped());

        // Already cached: answered at once, nothing downloaded and no notification left behind.
        assertTrue(service.download(uri, false));
        runUntil("ALREADY_IN_CACHE");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadow.isForegroundStopped());
    }

    /** A file the host does not have, or a page instead of audio, ends in ERROR with no file left. */
    @Test
    public void failedDownloadsAnswerError() {
        AudioCacheService service = bind(SHARED);
        String missing = host + "/podcast/missing.wav";
        service.download(missing, false);
        runUntil(missing + " ERROR");
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        String page = host + "/stream/7.html";
        service.download(page, false);
        runUntil(page + " ERROR");
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getLocalPath(missing)).exists());
        assertFalse(new File(service.getLocalPath(page)).exists());
        assertFalse(service.isCached(page));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** cancelDownload stops a download whose server has not answered yet. */
    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        AudioCacheService service = bind(SHARED);
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String uri = "http://127.0.0.1:" + silent.getLocalPort() + "/podcast/episode2.wav";
        service.download(uri, false);
        runUntil("nothing");
        service.cancelDownload(uri);
        runUntil("nothing");
        silent.close();
        runUntil(uri + " CANCELLED");
        assertFalse(new File(service.getLocalPath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Job 2, through the intents an unbound screen sends: DOWNLOAD, then DELETE. */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = bind(SHARED);
        String uri = host + "/podcast/episode2.wav";
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        runUntil("DOWNLOADED");
        File file = new File(service.getLocalPath(uri));
        assertTrue(file.exists());

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        runUntil("DELETED");
        assertEquals(uri, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));

        // A uri with nothing stored is refused; a file that will not go is reported.
        String other = host + "/podcast/episode3.wav";
        assertFalse(service.deleteCachedFile(other));
        service.download(other, false);
        runUntil(other + " DOWNLOADED");
        File stuck = new File(service.getLocalPath(other));
        stuck.delete();
        new File(stuck, "inside").mkdirs();
        assertTrue(service.deleteCachedFile(other));
        runUntil("ERROR");
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(stuck.getPath()));
    }

    /** Job 3: statuses, positions and marks survive saving and loading the cache file. */
    @Test
    public void cacheFileKeepsStatusesProgressAndMarks() throws Exception {
        AudioCacheService service = bind(SHARED);
        String episode = host + "/podcast/episode1.wav";
        String heardOne = host + "/podcast/episode3.wav";
        service.download(episode, false);
        runUntil("DOWNLOADED");
        service.setProgress(heardOne, 4000, CacheItem.CacheStatus.PAUSED);
        AudioCacheService.saveCacheIfChanged(app, service);
        runUntil("SAVED");
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // Nothing changed since: no save starts.
        pause();
        AudioCacheService.saveCacheIfChanged(app, service);
        assertNull(shadowOf(app).getNextStartedService());

        // A later service reads the file back.
        service = restart();
        assertTrue(heard.contains("LOADED"));
        assertTrue(service.isCached(episode));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(episode));
        assertEquals(4000, service.getProgress(heardOne));
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus(heardOne));
        assertFalse(service.isCached(heardOne));

        // An entry made before the service takes its file is kept beside the file's.
        String early = host + "/podcast/episode2.wav";
        controller.destroy();
        runUntil("nothing");
        forgetMaps();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.setProgress(early, 5000, CacheItem.CacheStatus.PAUSED);
        cache.switchTo(SHARED);
        runUntil("LOADED");
        assertEquals(5000, cache.getProgress(early));
        assertTrue(cache.isCached(episode));
    }

    /** The screens' switchTo + mergeAndDelete pair moves a screen's own file into the shared one. */
    @Test
    public void mergeAndDeleteMovesEntriesIntoTheSharedFile() throws Exception {
        String onlyOwn = host + "/podcast/episode2.wav";
        String both = host + "/podcast/episode3.wav";
        AudioCacheService service = bind(OWN);
        service.setProgress(onlyOwn, 1000, CacheItem.CacheStatus.PAUSED);
        service.setProgress(both, 2000, CacheItem.CacheStatus.PAUSED);
        // switchTo saves the file it leaves.
        service.switchTo(SHARED);
        runUntil("SAVED");

        service = restart();
        service.setProgress(both, 9000, CacheItem.CacheStatus.STOPPED);
        service.mergeAndDelete(OWN);
        runUntil("LOADED");
        assertEquals(1000, service.getProgress(onlyOwn));
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus(onlyOwn));
        // The entry of the file in use wins over the merged one.
        assertEquals(9000, service.getProgress(both));
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus(both));
        File own = app.getFileStreamPath(OWN);
        for (int i = 0; i < 500 && own.exists(); i++) {
            pause();
        }
        assertFalse(own.exists());

        // A merged file is not asked for again; the merged entries go to the shared file.
        service.mergeAndDelete(OWN);
        AudioCacheService.saveCacheIfChanged(app, service);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runUntil("SAVED");
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(SHARED).toPath()), "UTF-8").contains("episode2.wav"));
    }

    /** A damaged cache file answers ERROR, and the service keeps working with what it has. */
    @Test
    public void damagedCacheFileIsReported() throws Exception {
        FileOutputStream out = app.openFileOutput(SHARED, Context.MODE_PRIVATE);
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        AudioCacheService service = bind(SHARED);
        assertTrue(heard.contains("ERROR"));
        assertFalse(heard.contains("LOADED"));
        String uri = host + "/podcast/episode1.wav";
        service.download(uri, false);
        runUntil("DOWNLOADED");
        assertTrue(service.isCached(uri));
    }
}
