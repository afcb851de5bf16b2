package com.ralsator.sourateyasinsudais;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, the repeat and shuffle modes that decide
 * which item comes next, and the time it was made.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Whether the player goes on by itself to the next item when one ends with repeat OFF.
     */
    public enum AdvanceMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the playlist moves on: the user asked for it, or the current item ended.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String title;
    public String description;
    // When the playlist was made (built or expanded), in epoch milliseconds
    public long timestamp;
    public long cacheTimestamp;
    public String videoLink;
    // The asset folder of the items; a playlist's id names its folder
    public String folder;
    // The screen that shows this playlist's items
    public String activityClassName;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    // The play order in SHUFFLE mode, a permutation of the item indices
    public List<Integer> shuffledIndices;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    /**
     * Nothing has to be prepared before playlists are compared; callers call it first all the same.
     */
    public static void verify() {
    }

    /**
     * @return true when one of the tracks is a feed, which only an expansion turns into items
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        int count = resources.getStringArray(filesArrayId).length;
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * @return true for the same playlist (the same id), whatever its items; false for null
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * @return true for the same playlist with the same items in the same order and the same current
     * index
     */
    public boolean isEqualTo(Playlist other) {
        if (!isSamePlaylist(other) || other.items.size() != items.size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null for an index outside the list
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the key the audio cache keeps the item's progress under: its uri
     */
    public String getCacheKey(int index) {
        return items.get(index).uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order for SHUFFLE mode.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        shuffledIndices = indices;
    }

    /**
     * Moves to the item after the current one in play order. An item that ended is repeated in
     * ONE_TRACK mode, and with repeat OFF is followed by nothing in AdvanceMode.MANUAL or at the
     * end of the list. The user's next wraps around to the first item.
     *
     * @return true when there is a current item to play, false when playback should stop
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
            if (advanceMode == AdvanceMode.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the item before the current one in play order, from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffledIndices == null || shuffledIndices.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    // The place of an item index in play order; -1 for none
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffledIndices.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffledIndices.get(position) : position;
    }

    /**
     * Builds a Playlist: from the track arrays as they are (fromResources), or by expanding them
     * (expand), where each feed entry becomes the episodes its RSS feed lists. expand() runs on a
     * worker thread and may be cancelled from another one.
     */
    public static class PlaylistExpander {

        private enum State {
            PREPARING,
            EXPANDING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public long cacheTimestamp;
        public String videoLink;
        public String activityClassName;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long timestamp;
        private volatile State state = State.PREPARING;

        public PlaylistExpander(Context context) {
            this(null, System.currentTimeMillis());
        }

        public PlaylistExpander(String id, long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }

        /**
         * Adds the tracks of the four arrays as they are.
         */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], titleArray[i], descriptionArray[i],
                        AudioItem.TrackType.fromWord(typeArray[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each feed entry as its episodes. A feed that can't be
         * read fails the expansion, and build() then gives null. The expansion time becomes the
         * playlist's timestamp.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(State.EXPANDING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException ex) {
                        moveTo(State.FAILED);
                        return this;
                    } catch (XmlPullParserException ex) {
                        moveTo(State.FAILED);
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            timestamp = System.currentTimeMillis();
            moveTo(State.DONE);
            return this;
        }

        /**
         * @return the playlist, or null when the expansion failed
         */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.description = description;
            playlist.timestamp = timestamp;
            playlist.cacheTimestamp = cacheTimestamp;
            playlist.videoLink = videoLink;
            playlist.activityClassName = activityClassName;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<AudioItem>(items);
            return playlist;
        }

        public boolean isPreparing() {
            return state == State.PREPARING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            moveTo(State.CANCELLED);
        }

        // A cancelled expander stays cancelled
        private synchronized void moveTo(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        // Adds one remote item per <item> of the RSS feed at feedUrl
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Names keep their prefix, as in itunes:duration
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                AudioItem episode = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        } else if (episode != null) {
                            if ("enclosure".equals(name)) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(name)) {
                                episode.title = parser.nextText();
                            } else if ("description".equals(name)) {
                                episode.description = parser.nextText();
                            } else if ("pubDate".equals(name)) {
                                episode.date = parser.nextText();
                            } else if ("itunes:duration".equals(name)) {
                                episode.duration = toSeconds(parser.nextText());
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        items.add(episode);
                        episode = null;
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        // "1:02:03", "2:03" or "123" in seconds; 0 (unknown) for a duration that can't be read
        private static int toSeconds(String duration) {
            int seconds = 0;
            try {
                for (String part : duration.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a Playlist as a JSON file in the app's storage. The file keeps the time
     * the playlist was made, so writing it again does not make it younger.
     */
    public static class PlaylistStorage {

        public enum PlaylistLoaderState {
            IDLE,
            LOADING,
            SAVING,
            FAILED,
            CANCELLED
        }

        // Set to CANCELLED from another thread to give up the current read
        public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;
        // When the stored playlist was made
        public long timestamp;

        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist stored in fileName.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is no playlist
         */
        public void read(Context context, String fileName) throws IOException {
            moveTo(PlaylistLoaderState.LOADING);
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.timestamp;
                moveTo(PlaylistLoaderState.IDLE);
            } catch (JSONException ex) {
                moveTo(PlaylistLoaderState.FAILED);
                throw new IOException(ex);
            } catch (IOException ex) {
                moveTo(PlaylistLoaderState.FAILED);
                throw ex;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            moveTo(PlaylistLoaderState.SAVING);
            try {
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                moveTo(PlaylistLoaderState.IDLE);
            } catch (JSONException ex) {
                moveTo(PlaylistLoaderState.FAILED);
                throw new IOException(ex);
            } catch (IOException ex) {
                moveTo(PlaylistLoaderState.FAILED);
                throw ex;
            }
        }

        public boolean isLoading() {
            return state == PlaylistLoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistLoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        // A cancelled storage stays cancelled
        private synchronized void moveTo(PlaylistLoaderState newState) {
            if (state != PlaylistLoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("timestamp", playlist.timestamp);
            json.put("cacheTimestamp", playlist.cacheTimestamp);
            json.put("videoLink", playlist.videoLink);
            json.put("activityClassName", playlist.activityClassName);
            json.put("advanceMode", playlist.advanceMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("uri", item.uri);
                entry.put("description", item.description);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                entry.put("trackType", item.trackType.name());
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.timestamp = json.getLong("timestamp");
            playlist.cacheTimestamp = json.optLong("cacheTimestamp");
            playlist.videoLink = json.optString("videoLink", null);
            playlist.folder = playlist.id;
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                item.date = entry.optString("date", null);
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
