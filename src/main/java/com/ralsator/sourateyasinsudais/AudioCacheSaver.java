package com.ralsator.sourateyasinsudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and answers
 * SAVED (with the TIMESTAMP it took the map at) or ERROR with FILENAME. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the cache service's channel.
     */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache").
                setContentTitle(service.getString(R.string.status_saving_cache)).
                setSmallIcon(android.R.drawable.stat_sys_download_done).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setShowWhen(false).
                build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.ralsator.sourateyasinsudais.extra.FILENAME");
        String result = "SAVED";
        // When the map is taken; the service counts later changes as unsaved.
        long savedAt = System.currentTimeMillis();
        try {
            AudioCacheService.findMap(filename).write(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.ralsator.sourateyasinsudais.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralsator.sourateyasinsudais.extra.FILENAME", filename);
        reply.putExtra("com.ralsator.sourateyasinsudais.extra.TIMESTAMP", savedAt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
