package com.ralsator.sourateyasinsudais;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times as "m:ss" and download sizes for the status text.
 */
public class TimeFormat {

    /**
     * @param millis a time in milliseconds
     * @return the time as minutes and two-digit seconds, for example 125000 gives "2:05"
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int secs = seconds % 60;
        return (seconds / 60) + (secs < 10 ? ":0" : ":") + secs;
    }

    public static String formatSeconds(int seconds) {
        return format(seconds * 1000);
    }

    /**
     * @param format a format with two string arguments, the bytes so far and the total
     */
    public static String formatByteProgress(Context context, long progress, long length, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, length));
    }

    /**
     * @param format a format with one string argument, the bytes so far
     */
    public static String formatByteCount(Context context, long progress, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress));
    }

    /**
     * Byte counts in kilobytes, so a progress bar's int range holds large files.
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024L);
    }
}
