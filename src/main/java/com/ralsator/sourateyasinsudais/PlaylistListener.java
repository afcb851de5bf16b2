package com.ralsator.sourateyasinsudais;

/**
 * Marker interfaces of a screen that shows a playlist: one for changes to the playlist, one for
 * its events. They declare no methods.
 */
public interface PlaylistListener {

    interface OnPlaylistChangeListener {
    }

    interface OnPlaylistEventListener {
    }
}
