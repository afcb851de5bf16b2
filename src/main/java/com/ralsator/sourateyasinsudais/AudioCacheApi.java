package com.ralsator.sourateyasinsudais;

/**
 * What the screens read from the audio cache: the stored position and the status of a remote uri.
 */
public interface AudioCacheApi {

    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    /**
     * Told of each change of an entry's status.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
