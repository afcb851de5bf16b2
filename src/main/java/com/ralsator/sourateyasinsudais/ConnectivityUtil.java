package com.ralsator.sourateyasinsudais;

import android.os.Environment;

/**
 * Whether the audio cache can be used: the cached files live on external storage.
 */
public class ConnectivityUtil {

    /**
     * True while external storage is mounted, so cached files can be reached.
     */
    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads are started again by themselves only where they can be written.
     */
    public static boolean isAutoDownloadAllowed() {
        return isExternalStorageWritable();
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
