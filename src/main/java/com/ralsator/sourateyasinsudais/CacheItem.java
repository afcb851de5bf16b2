package com.ralsator.sourateyasinsudais;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: where a remote uri is stored, its status, the stored playback
 * position and whether its file has been downloaded (marked).
 */
public class CacheItem {
    /**
     * The name of the local file inside the cache directory; "" until a path is assigned.
     */
    public String fileName = "";
    public String localPath = "";
    public CacheStatus status = CacheStatus.NONE;
    // Playback position in milliseconds.
    public int progress;
    public boolean marked;

    static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        STOPPED(R.string.cache_status_stopped),
        PAUSED(R.string.cache_status_paused);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The status text shown to the user.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }
}
