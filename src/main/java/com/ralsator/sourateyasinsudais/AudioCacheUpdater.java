package com.ralsator.sourateyasinsudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (not the one in use) that KEY
 * was downloaded to PATH, and answers SAVED or ERROR with the intent's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.KEY");
        String result = "SAVED";
        try {
            // The registered map holds the latest entries; otherwise the file is read, or a new
            // map is started when there is no file yet.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    map = AudioCacheMap.read(file);
                } else {
                    map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
                AudioCacheService.registerMap(filename, map);
            }
            map.setLocalPath(key, intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.PATH"));
            map.setMarked(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.ralsator.sourateyasinsudais.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
