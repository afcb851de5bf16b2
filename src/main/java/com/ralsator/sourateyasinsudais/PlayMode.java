package com.ralsator.sourateyasinsudais;

/**
 * How a remote episode is played: streamed, or downloaded into the audio cache and played from
 * there. The constant names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
