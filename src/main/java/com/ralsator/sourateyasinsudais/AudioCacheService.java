/*
 * Runs a background service that keeps one in-memory map from audio URIs to local files, starts
 * downloads into it, and saves or reloads that map by cache filename through helper services that
 * answer with local broadcasts. Callers either bind and use the AudioCacheApi methods, or send
 * start intents that onStartCommand routes to saving, loading, downloading or deleting. Four inner
 * receivers, registered in onCreate and removed in onDestroy, turn downloader, loader, saver and
 * updater results into status changes on the current map and into AudioCache broadcasts. A static
 * filename-to-map registry lets maps be handed between this service and the helpers. The
 * loadingFilename and savingFilename fields drop repeat requests for a name already being loaded
 * or saved, and foregroundCount tracks downloads so the notification goes away and unsaved changes
 * are saved when the last one ends.
 */
package com.ralsator.sourateyasinsudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder returned by onBind. Every
 * AudioCacheApi query delegates to cacheMap and falls back to an empty answer (-1, NONE, "", false
 * or CacheItem.empty()) once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the same capacity as the literal 1024 passed to each AudioCacheMap created in this
     * class.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * With a live service the check runs in place through saveIfChanged. With null, a SAVE_CACHE
     * start intent carrying ONLY_IF_CHANGED is sent, so the running service repeats the same
     * isSaveNeeded test in onStartCommand.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
            return;
        }
        // No FILENAME extra is set, so onStartCommand falls back to the current cacheFilename.
        Intent intent = new Intent("com.ralsator.sourateyasinsudais.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * Reads the static registry. Returns null for a null or empty name, before the first
     * registerMap call, or when nothing is stored under the name.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // Remembers that a cache file is gone so it is not merged again.
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Flags are stored per filename under the "notfound_" prefix.
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background. isNotFound reads the same flag, and mergeAndDelete relies on it to
                // skip names that were already merged or were found missing.
                edit.apply();
            }
        }
    }

    /**
     * Creates the registry on first use. A non-null map replaces any earlier map under the same
     * name, and a null map removes the entry. Null or empty names are ignored, so nothing is ever
     * stored under an empty key.
     */
    public static void registerMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (audioCacheMap != null) {
                cacheMaps.put(filename, audioCacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Counts one more download holding the foreground before posting. Every call uses the same
     * notification id, so several downloads share one notification instead of adding new ones.
     */
    private void showForeground(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the name and passes only the name to AudioCacheSaver, which is
     * started as a foreground service. While savingFilename holds this name, a second request for
     * it is dropped, including its registration. The saver receiver clears savingFilename on
     * SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, audioCacheMap);
            intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the named map current. When a map is registered, it is adopted with this service's
     * listeners, and the outgoing map is merged into it only when merge is true. cacheFilename
     * changes in every case, so later saves and download tags use the new name.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            // No registered map yet: keep the current map when merging, else start from an empty
            // map of the same capacity, register it under the name, and ask the loader to fill
            // it. The LOADED broadcast then calls back here with merge true.
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(1024, this.entryDeleteListener);
                this.cacheMap.statusListener = this.cacheStatusListener;
            }
            registerMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            // Reattaching both listeners makes status changes on the adopted map stamp
            // lastChangeTime and broadcast STATUS_CHANGE. It also makes entry deletions broadcast
            // DELETED or ERROR.
            map.deleteListener = this.entryDeleteListener;
            map.statusListener = this.cacheStatusListener;
            // The merge is skipped when the registry already holds the current map object. That is
            // the case when the LOADED callback finds the very map registered below before loading
            // began.
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.cacheFilename = filename;
    }

    /**
     * Reads the flag written by markNotFound. Returns false for null or empty names and for names
     * never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Uses the current name and map. startSaver drops the call when cacheFilename is still empty,
     * as it is right after construction.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(this.cacheFilename, this.cacheMap);
        }
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk. It carries the
     * same FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers unconditionally, unlike startSaver, which skips registration when the same name is
     * already being saved. The registry therefore points at the current map even in that case.
     */
    private void saveCache() {
        registerMap(this.cacheFilename, this.cacheMap);
        saveCache(this.cacheFilename);
    }

    // The cache changed after the last completed save.
    private boolean isSaveNeeded() {
        // Both are epoch milliseconds and start at 0. For example, a status change stamped 1000
        // after a save stamped 900 makes this true until a later SAVED carries 1000 or more.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and then reused. startDownload resets only the content text, while PROGRESS
     * broadcasts set both the text and the progress bar on this same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id matches the channel that onCreate creates on API 26 and later.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under the given name. When a SAVE_CACHE intent names another file,
     * that name can differ from cacheFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Creates the set on first use. A set ignores duplicates, so a URI added by startDownload and
     * again on DOWNLOADING is held once.
     */
    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * -1 means there is no map, as after onDestroy.
     */
    @Override
    public final int getProgress(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getProgress(uri);
        }
        return -1;
    }

    /**
     * Like the other delegating setters, this does nothing once onDestroy has cleared cacheMap.
     */
    public final void setProgress(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setProgress(String uri, int progress, CacheItem.CacheStatus cacheStatus) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress, cacheStatus);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus cacheStatus) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, cacheStatus);
        }
    }

    /**
     * Called by the downloader receiver for matching results and by the updater receiver for
     * downloads recorded into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A non-overwriting download without a PendingIntent, so autoplay reaches FileDownloader only
     * as a flag.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or handed to FileDownloader.
     * Returns false for a null or empty URI, when there is no map, or when there is no
     * connectivity. Because the pending check comes first, a repeat request neither starts a
     * second download nor raises foregroundCount again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite skips the on-disk check. A recorded path whose file has vanished falls
            // through to a fresh download.
            if (!overwrite && this.cacheMap.hasLocalFile(fromUri)) {
                String localPath = this.cacheMap.getLocalPath(fromUri);
                if (new File(localPath).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    return true;
                }
            }
            // Without connectivity nothing is changed and false is returned, so the item keeps its
            // earlier status.
            if (ConnectivityUtil.isAvailable()) {
                this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // mkdirs returns false when the directory already exists. The result is not used;
                // only the presence of the directory matters before the downloader writes into it.
                new File(this.cacheMap.getCacheDirectory()).mkdirs();
                // A new local path is created and stored even when one was recorded, as happens
                // with overwrite or a missing file.
                String localPath = this.cacheMap.createLocalPath(fromUri);
                this.cacheMap.setLocalPath(fromUri, localPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH", this.cacheMap.getLocalPath(fromUri));
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", autoplay);
                // This tag lets FileDownloaderReceiver tell results for the current map from
                // results that must be recorded into another cache file through AudioCacheUpdater.
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUDIO_CACHE_FILENAME", this.cacheFilename);
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.ralsator.sourateyasinsudais.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ralsator.sourateyasinsudais.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each download started raises foregroundCount. Receivers lower it as pending
                // downloads end and call stopForeground once it reaches zero.
                showForeground(notification);
                startService(downloadIntent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * NONE when there is no map.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Sent by deleteCachedFile after a successful delete, and by entryDeleteListener when the map
     * reports that an entry's file was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setMarked(String uri, boolean marked) {
        if (this.cacheMap != null) {
            this.cacheMap.setMarked(uri, marked);
        }
    }

    /**
     * FILE is set to the empty string, so the error is tied to no URI. Used for load, save and
     * download failures that come without a message.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading. The loader
     * receiver clears loadingFilename on LOADED for the current file and on CANCELLED,
     * FILE_NOT_FOUND or ERROR for the load in flight.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(intent);
        // Clearing pendingLoadFilename here keeps the saver receivers from requesting the same
        // load again.
        if (filename.equals(this.pendingLoadFilename)) {
            this.pendingLoadFilename = "";
        }
    }

    /**
     * Same ERROR action as broadcastGenericError, but with the URI in FILE and a readable message.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for loader cancellations and saver cancellations alike, so FILENAME holds a cache
     * filename, not a URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must be non-null, and an empty name is ignored; switching to the current name does
     * nothing. With a map but no name yet, the entries gathered so far are merged into the named
     * map rather than saved. Otherwise the outgoing map is saved under its old name first. For
     * example, going from "a" to "b" saves "a", then switchToFile("b", false) adopts the
     * registered "b" map or starts an empty one and loads it.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.cacheFilename)) {
                    return;
                }
                if (this.cacheFilename == null || this.cacheFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCache();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Asks the loader to read the named file with MERGE_AND_DELETE set. The loader receiver then
     * merges the current map into it, makes it current under cacheFilename, deletes the file and
     * flags the name not found. The name is skipped when empty, already flagged, or equal to the
     * current file. loadingFilename is not touched, so this can run alongside a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0 || isNotFound(this, filename) || filename.equals(this.cacheFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * False for a null URI and whenever the pending set is null, which is its state after the last
     * pending URI was removed.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, and the status is not changed here.
     * The outcome arrives later as a FileDownloader CANCELLED broadcast, which sets CANCELLED and
     * lowers foregroundCount.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = this.cacheMap.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ralsator.sourateyasinsudais.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", uri);
                intent.putExtra("com.ralsator.sourateyasinsudais.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ralsator.sourateyasinsudais.extra.AUDIO_CACHE_FILENAME", this.cacheFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever connectivity is available and the URI has a recorded local file,
     * whether or not a deletion is attempted. A file on disk is removed by FileDeleteTask, and its
     * callback reports the outcome through DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && ConnectivityUtil.isAvailable() && this.cacheMap.hasLocalFile(uri)) {
            final String localPath = this.cacheMap.getLocalPath(uri);
            if (localPath != null && localPath.length() > 0) {
                if (new File(localPath).exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                // After a successful delete, the item is unmarked and set READY,
                                // the same state used below when the file was already gone.
                                AudioCacheService.this.cacheMap.setMarked(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(uri, localPath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, localPath));
                        }
                    });
                    fileDeleteTask.execute(localPath);
                } else {
                    // The file is already missing, so the item is reset the same way but no
                    // DELETED broadcast is sent.
                    this.cacheMap.setMarked(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(uri);
        }
        return false;
    }

    public final boolean hasLocalFile(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasLocalFile(uri);
        }
        return false;
    }

    public final String getLocalPath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getLocalPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(uri);
        }
        return "";
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete, always with the
     * name that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is set first because everything later may broadcast. Then onCreate
     * creates the low-importance notification channel, makes sure a usable map exists, and
     * registers the four receivers. Each receiver is created only while its field is null, so a
     * receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. On older versions
        // NotificationCompat ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The constructor already made a map, so it is replaced only when null or the shared EMPTY
        // instance. The status listener is attached here because the constructor does not attach
        // it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(1024, this.entryDeleteListener);
        }
        this.cacheMap.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            // All five downloader results go to one receiver, which tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.ralsator.sourateyasinsudais.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.ralsator.sourateyasinsudais.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.ralsator.sourateyasinsudais.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Registering resets the marker, so no save is treated as already in flight.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                // Registering resets the marker, so no load is treated as already in flight.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            // The updater reports downloads that were recorded into a cache file other than the
            // current one.
            IntentFilter intentFilter4 = new IntentFilter("com.ralsator.sourateyasinsudais.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.ralsator.sourateyasinsudais.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.ralsator.sourateyasinsudais.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results arriving later are dropped. savingFilename is
     * cleared on the way, so a save still in flight for the same name cannot block the final
     * saveCacheIfChanged. That save must run before cacheMap is set to null, because startSaver
     * registers the map object itself.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCacheIfChanged(this, this);
        if (this.cacheMap != null) {
            // Detaching the listeners stops the map, which may still be reachable from the static
            // registry, from calling back into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Routes start intents by action. START does nothing beyond starting the service. SAVE_CACHE
     * and LOAD_CACHE fall back to the current filename when none is given. DOWNLOAD and DELETE act
     * on FROM_URI, and SET_ITEM and other actions are ignored. START_NOT_STICKY keeps the system
     * from recreating the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.ralsator.sourateyasinsudais.AudioCache.action.START")) {
            if (action.equals("com.ralsator.sourateyasinsudais.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    filename = this.cacheFilename;
                }
                // For example, with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 700
                // skip the save. Without the extra, a save is always requested, though startSaver
                // still drops it for an empty name or a name already being saved.
                if (!intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                    saveCache(filename);
                }
            } else if (!action.equals("com.ralsator.sourateyasinsudais.AudioCache.action.LOAD_CACHE")) {
                if (!action.equals("com.ralsator.sourateyasinsudais.AudioCache.action.SET_ITEM")) {
                    if (action.equals("com.ralsator.sourateyasinsudais.AudioCache.action.DOWNLOAD")) {
                        String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                        boolean overwrite = intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.OVERWRITE", false);
                        boolean autoplay = intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY_INTENT");
                        startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                    } else if (action.equals("com.ralsator.sourateyasinsudais.AudioCache.action.DELETE")) {
                        deleteCachedFile(intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI"));
                    }
                }
            } else {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.cacheFilename != null && this.cacheFilename.length() > 0) {
                    filename = this.cacheFilename;
                }
                loadCache(filename);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Runs before onCreate, so it only prepares fields: empty names, a starting map carrying the
     * delete listener, and the status listener that onCreate, switchToFile and the merge path
     * attach to maps.
     */
    public AudioCacheService() {
        AudioCacheMap.EntryDeleteListener entryDeleteListener = new AudioCacheMap.EntryDeleteListener() {
            @Override
            public final void onEntryDeleted(final String uri, final String path, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(uri, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.cacheFilename = "";
        this.pendingLoadFilename = "";
        this.cacheMap = new AudioCacheMap(1024, entryDeleteListener);
        this.entryDeleteListener = entryDeleteListener;
        this.cacheStatusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus cacheStatus) {
                // Every status change marks the cache as unsaved, since isSaveNeeded compares this
                // stamp with lastSaveTime.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is carried as the enum constant's name.
                intent.putExtra("com.ralsator.sourateyasinsudais.extra.STATUS", cacheStatus.name());
                intent.putExtra("com.ralsator.sourateyasinsudais.extra.FILE", uri);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent);
                // After broadcasting, the change is passed on to the statusListener field when it
                // is set.
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(uri, cacheStatus);
                }
            }
        };
    }

    /**
     * Handles loader results. A normal LOADED is acted on only when it names the current
     * cacheFilename, so a load overtaken by a later switchTo is ignored. CANCELLED, FILE_NOT_FOUND
     * and ERROR act only on the name held in loadingFilename. Results carrying MERGE_AND_DELETE
     * take their own branches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file.
                        boolean merged = false;
                        // The current file is never merged into itself. If no map is registered
                        // under the loaded name, nothing is merged and no LOADED is sent.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.cacheFilename)) {
                            AudioCacheMap map = AudioCacheService.findMap(filename);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.entryDeleteListener;
                                map.statusListener = AudioCacheService.this.cacheStatusListener;
                                // mergeFrom is called on the loaded map with the current map as
                                // its argument, and the loaded map then becomes current.
                                if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    map.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = map;
                                // The map is registered under the current name, not the loaded
                                // one, so the next save writes the merged result to the current
                                // file.
                                AudioCacheService.registerMap(AudioCacheService.this.cacheFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file lives.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String localPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    fileDeleteTask.execute(localPath);
                                }
                                // The not-found flag keeps mergeAndDelete from loading this name
                                // again. Removing the registry entry leaves the merged map
                                // reachable only under cacheFilename.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge changed the current map, so lastChangeTime is stamped and
                            // the next saveIfChanged writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.cacheFilename)) {
                        // Normal load of the current file: merge true makes switchToFile adopt the
                        // registered map and fold in whatever was gathered while loading.
                        AudioCacheService.this.switchToFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        // Stamped so the loaded and merged map counts as unsaved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename2 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                // Only a cancel for the load in flight is reported. Cancels for any other name are
                // dropped.
                if (filename2 != null && filename2.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename2);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename3 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                // A file found missing during merge-and-delete is only flagged, so later
                // mergeAndDelete calls skip it; no error is broadcast.
                if (intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename3);
                } else if (filename3 != null && filename3.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename4 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                // Errors during merge-and-delete are silent. Only the normal load in flight
                // reports an error.
                if (!intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.MERGE_AND_DELETE", false) && filename4 != null && filename4.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. FileDownloaderReceiver starts AudioCacheUpdater for
     * downloads tagged with another cache file, and its results carry the URI in KEY and the local
     * path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinsudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.PATH");
                    if (intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A CanceledException means the PendingIntent can no longer be
                                // sent, and playback is simply not started.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // Only a URI that is still pending lowers foregroundCount. Otherwise only
                    // DOWNLOADED is sent.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            // An emptied set goes back to null, which is the state addPending and
                            // isPending expect when nothing is pending.
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Clamping at zero keeps an extra decrement from leaving the count
                        // negative. For example, two started downloads give 2. The first result
                        // lowers it to 1 and keeps the notification; the second lowers it to 0,
                        // saves if changed and removes the notification through
                        // stopForeground(true).
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.saveCacheIfChanged(AudioCacheService.this, AudioCacheService.this);
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ralsator.sourateyasinsudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.KEY");
                // A cancel for a URI that is not pending changes nothing here.
                if (fromUri2 != null && fromUri2.length() > 0 && AudioCacheService.this.isPending(fromUri2)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri2);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.saveCacheIfChanged(AudioCacheService.this, AudioCacheService.this);
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.ralsator.sourateyasinsudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri3 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.KEY");
                // Errors for URIs that are not pending are ignored, and no ERROR broadcast is sent
                // from here.
                if (fromUri3 != null && fromUri3.length() > 0 && AudioCacheService.this.isPending(fromUri3)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri3);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.saveCacheIfChanged(AudioCacheService.this, AudioCacheService.this);
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into map status changes and AudioCache broadcasts. A broadcast
     * counts when it is tagged with the current cache filename or when the current map already
     * caches its URI. A DOWNLOADING broadcast also passes the later not-DOWNLOADED test, but then
     * matches none of PROGRESS, CANCELLED or ERROR, so it is handled once.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.AUDIO_CACHE_FILENAME");
            // The download belongs to the cache file currently in use.
            boolean isCurrent = fileName != null && fileName.equals(AudioCacheService.this.cacheFilename);
            if ("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The set ignores a URI already added by startDownload.
                    AudioCacheService.this.addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if (!"com.ralsator.sourateyasinsudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                if ("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri2 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                    if (fromUri2 != null && fromUri2.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isCached(fromUri2))) {
                        long progress = intent.getLongExtra("com.ralsator.sourateyasinsudais.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ralsator.sourateyasinsudais.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = path;
                            // The file name is the part after the last slash, or after the last
                            // backslash when there is no slash. For example, "/x/y/track.mp3"
                            // shows "track.mp3", and a path with neither separator is shown whole.
                            int slash = name.lastIndexOf('/');
                            if (slash < 0) {
                                slash = name.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = name.substring(slash + 1);
                            }
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                        // Reusing the foreground id updates the notification posted by
                        // startForeground instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if ("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri3 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                    if (fromUri3 != null && fromUri3.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isCached(fromUri3))) {
                        // Every matching URI is set to CANCELLED, but foregroundCount drops only
                        // when the download is tagged with the current file or is still pending.
                        AudioCacheService.this.cacheMap.setStatus(fromUri3, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isPending(fromUri3)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri3);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.saveCacheIfChanged(AudioCacheService.this, AudioCacheService.this);
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if ("com.ralsator.sourateyasinsudais.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri4 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                    if (fromUri4 != null && fromUri4.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isCached(fromUri4))) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri4, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URI. Without one,
                        // the generic ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ralsator.sourateyasinsudais.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FILE", fromUri4);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastGenericError();
                        }
                        if (isCurrent || AudioCacheService.this.isPending(fromUri4)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri4);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.saveCacheIfChanged(AudioCacheService.this, AudioCacheService.this);
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else {
                String fromUri5 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FROM_URI");
                if (fromUri5 != null && fromUri5.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isCached(fromUri5))) {
                    String toPath2 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH");
                    // A finished download is marked and set DOWNLOADED, the opposite of
                    // deleteCachedFile, which unmarks the item and sets READY.
                    AudioCacheService.this.cacheMap.setMarked(fromUri5, true);
                    AudioCacheService.this.cacheMap.setStatus(fromUri5, CacheItem.CacheStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ralsator.sourateyasinsudais.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // counted must be decided before the URI leaves the pending set, because
                    // isPending returns false once it is removed.
                    boolean counted = isCurrent;
                    if (counted || AudioCacheService.this.isPending(fromUri5)) {
                        counted = true;
                    }
                    // The URI leaves the pending set whether or not it counted.
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri5);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri5, toPath2);
                    if (counted) {
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.saveCacheIfChanged(AudioCacheService.this, AudioCacheService.this);
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is recorded through the updater.
                if (!isCurrent) {
                    String path2 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.TO_PATH");
                    // The hand-off needs a non-empty cache filename tag, URI and path.
                    if (!(fileName == null || fileName.isEmpty() || fromUri5 == null || fromUri5.isEmpty() || path2 == null || path2.isEmpty())) {
                        Intent updaterIntent = new Intent("com.ralsator.sourateyasinsudais.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader broadcast, then sets
                            // AUDIO_CACHE_FILENAME, KEY and PATH explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ralsator.sourateyasinsudais.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.ralsator.sourateyasinsudais.extra.KEY", fromUri5);
                        updaterIntent.putExtra("com.ralsator.sourateyasinsudais.extra.PATH", path2);
                        // Started as a foreground service, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the name in savingFilename. Each of SAVED, CANCELLED and
     * ERROR clears savingFilename so the next startSaver for that name is accepted, then starts
     * any load queued in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinsudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only the save in flight updates lastSaveTime, to the time the saver took the
                    // map, so changes made after that are saved next time; results for other
                    // filenames are ignored.
                    AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.ralsator.sourateyasinsudais.extra.TIMESTAMP", 0L);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralsator.sourateyasinsudais.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        // The queued load starts only after the save has finished, been cancelled
                        // or failed.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralsator.sourateyasinsudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename2 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if (filename2 != null && filename2.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    AudioCacheService.this.broadcastCancelled(filename2);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralsator.sourateyasinsudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename3 = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
                if (filename3 != null && filename3.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save leaves lastSaveTime unchanged, so isSaveNeeded stays true and
                    // the next saveIfChanged tries again.
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Created by getNotificationBuilder and shared by startDownload and the PROGRESS updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate and used to update the foreground notification with download progress.
     */
    private NotificationManager notificationManager;
    /**
     * Optional outside listener that cacheStatusListener calls after broadcasting each change.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Static, so it outlives any single service instance within the process, and is keyed by cache
     * filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * The name the current map is saved under and that downloads are tagged with. It stays empty
     * until the first switchTo.
     */
    private String cacheFilename;
    /**
     * Stamped by cacheStatusListener and by loader results that change the current map.
     */
    private long lastChangeTime;
    /**
     * Set from the saver's TIMESTAMP, and only on a SAVED result for the save in flight.
     */
    private long lastSaveTime;
    /**
     * The current map. It is null after onDestroy, which is why every delegating method checks it
     * first.
     */
    private AudioCacheMap cacheMap;
    /**
     * A load to start once the save in flight ends. The saver receiver starts it, and loadCache
     * clears it when that name begins loading.
     */
    private String pendingLoadFilename;
    private AudioCacheMap.EntryDeleteListener entryDeleteListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * URIs with a download in flight. Each removal turns an empty set back into null.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the normal load in flight, or empty when there is none.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when there is none.
     */
    private String savingFilename;
    /**
     * Attached to every map adopted in onCreate, switchToFile or a merge, and detached in
     * onDestroy.
     */
    private AudioCacheApi.StatusListener cacheStatusListener;
    // Number of downloads holding the service in the foreground.
    private int foregroundCount;
}
