package com.ralsator.sourateyasinsudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file from the app's private files off the main thread, registers the map under the
 * file's name and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.ralsator.sourateyasinsudais.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
        reply.putExtra("com.ralsator.sourateyasinsudais.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ralsator.sourateyasinsudais.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
