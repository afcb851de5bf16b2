package com.ralsator.sourateyasinsudais;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by remote uri, and the directory the downloaded files go
 * to. The map is shared between the service and the loader, saver and updater threads, so every
 * access is synchronized.
 */
public class AudioCacheMap {
    static AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    EntryDeleteListener deleteListener;

    private final int capacity;
    // Insertion order: the oldest entry is the one dropped when the map is full.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private final String cacheDirectory;

    /**
     * Told when an entry dropped from a full map takes its downloaded file with it.
     */
    interface EntryDeleteListener {
        void onEntryDeleted(String uri, String path, boolean deleted);
    }

    public AudioCacheMap(int capacity, EntryDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.cacheDirectory = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONArray entries = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.localPath = entry.getString("localPath");
            item.fileName = new File(item.localPath).getName();
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.marked = entry.getBoolean("marked");
            map.put(entry.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes the map to the file of that name in the app's private files.
     */
    final synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("uri", e.getKey());
            entry.put("localPath", item.localPath);
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            entry.put("marked", item.marked);
            entries.put(entry);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("items", entries).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Takes over the entries of src; for a uri in both, the entry of src wins.
     */
    final void mergeFrom(AudioCacheMap src) {
        Map<String, CacheItem> copy;
        synchronized (src) {
            copy = new LinkedHashMap<>(src.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                items.remove(e.getKey());
                put(e.getKey(), e.getValue());
            }
        }
    }

    // Adds an entry; a full map drops its oldest entry and the file downloaded for it.
    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> e = eldest.next();
            eldest.remove();
            String path = e.getValue().localPath;
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onEntryDeleted(e.getKey(), path, deleted);
                }
            }
        }
    }

    // The entry for a uri, created on first write.
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    final synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    final synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    final void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Only a status that differs from the stored one reaches the status listener.
     */
    final void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    final synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * True when a local path has been assigned to the uri, whether or not the file is there.
     */
    final synchronized boolean hasLocalFile(String uri) {
        return getLocalPath(uri).length() > 0;
    }

    /**
     * The local path stored for a uri; "" for a uri with no entry.
     */
    final synchronized String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    final String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A path inside the cache directory named after the uri's last segment, prefixed with the
     * uri's hash so two uris ending alike do not share a file.
     */
    final String createLocalPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(cacheDirectory, name).getPath();
    }

    final synchronized void setLocalPath(String uri, String path) {
        CacheItem item = entry(uri);
        item.localPath = path;
        item.fileName = new File(path).getName();
    }

    final synchronized void setMarked(String uri, boolean marked) {
        entry(uri).marked = marked;
    }

    /**
     * CacheItem.empty() for a uri with no entry.
     */
    final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the map holds an entry for the uri, downloaded or not.
     */
    final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the uri's file has been downloaded (the entry is marked).
     */
    final synchronized boolean isCached(String uri) {
        return getItem(uri).marked;
    }

    final synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }
}
