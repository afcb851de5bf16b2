package com.ralsator.sourateyasinsudais;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets and hands them to the listener on the UI
 * thread (null when they can't be read). The descriptor is closed afterwards.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    private final TagInfoListener listener;

    public AssetInfoLoader(TagInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return RemoteInfoLoader.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteInfoLoader.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.tagsReceived(tags);
    }
}
