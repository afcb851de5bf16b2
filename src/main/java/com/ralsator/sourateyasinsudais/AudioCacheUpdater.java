package com.ralsator.sourateyasinsudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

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
                    InputStream in = new FileInputStream(file);
                    try {
                        map = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } else {
                    map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
                AudioCacheService.registerMap(filename, map);
            }
            map.setLocalPath(key, intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.PATH"));
            map.setMarked(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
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
