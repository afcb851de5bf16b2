package com.ralsator.sourateyasinsudais;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * the RingtoneManager types). The track, an asset of AUDIO_FOLDER or a remote file (the audio
 * cache's copy, else read from its url), is copied to the shared Ringtones, Notifications or
 * Alarms folder, entered in the media store as that kind of sound and made the default of its
 * kind. Answers with the local broadcast RINGTONE_SET, or ERROR when the track can't be had or
 * stored.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ralsator.sourateyasinsudais.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        try {
            InputStream in = openTrack(item, folder);
            if (in != null) {
                Uri uri = store(in, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException e) {
            // The track can't be read or stored: ERROR is sent
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * @return the asset under folder, or the cached copy of a remote file, else the file read from
     *         its url; null for a live stream or a track of another kind
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // The screens keep their cache entries in the shared cache file.
        AudioCacheMap cacheMap = AudioCacheService.findMap("audio_cache.dat");
        if ((cacheMap != null) && cacheMap.hasLocalFile(item.uri)) {
            return new FileInputStream(cacheMap.getLocalPath(item.uri));
        }
        if (item.isRemote() && !item.trackType.isLiveStream()) {
            return new URL(item.uri).openStream();
        }
        return null;
    }

    /**
     * Copies the track into the shared folder of its kind and enters it in the media store: from
     * Android 10 on through the media store's own file, before that as a file the entry points at.
     *
     * @return the media store entry, or null when it could not be made
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String folder = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            folder = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            folder = Environment.DIRECTORY_ALARMS;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(in, getContentResolver().openOutputStream(uri));
            }
            return uri;
        }
        File directory = Environment.getExternalStoragePublicDirectory(folder);
        directory.mkdirs();
        File file = new File(directory, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
