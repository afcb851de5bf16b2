package com.ralsator.sourateyasinsudais;

/**
 * Receives the status of a live stream from TrackInfoLoader.
 */
public interface TrackInfoListener {

    /**
     * @param info the stream's status; TrackInfo.empty() when the server's page is no status page
     */
    void trackInfoReceived(TrackInfo info);
}
