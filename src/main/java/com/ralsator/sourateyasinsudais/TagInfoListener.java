package com.ralsator.sourateyasinsudais;

/**
 * Receives a track's tags from AssetInfoLoader or RemoteInfoLoader.
 */
public interface TagInfoListener {

    /**
     * @param tags title, album, artist and year of the track, or null when they could not be read
     */
    void tagsReceived(AudioItem tags);
}
