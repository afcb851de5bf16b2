package com.ralsator.sourateyasinsudais;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a url and hands them to the listener on the UI
 * thread (null when they can't be read).
 */
public class RemoteInfoLoader extends TrackInfoTask<String, AudioItem> {

    private final TagInfoListener listener;

    public RemoteInfoLoader(TagInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.tagsReceived(tags);
    }

    /**
     * @return title, album, artist and year of the retriever's source; absent tags stay null
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release
        }
    }
}
