package com.ralsator.sourateyasinsudais;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the 7.html status page of a live stream's server and hands the parsed status to the
 * listener on the UI thread. The page sits next to the stream: stream http://host:port/ or
 * http://host:port/;  gives http://host:port/7.html, and http://host/stream/ gives
 * http://host/stream/7.html. A cancelled lookup reports nothing.
 */
public class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public TrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            InputStream in = new URL(new URL(uris[0]), "7.html").openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return TrackInfo.parse(out.toString("UTF-8"));
        } catch (IOException e) {
            // The server can't be reached: the stream is offline.
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.trackInfoReceived(info);
    }
}
