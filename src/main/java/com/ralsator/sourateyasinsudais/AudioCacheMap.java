package com.ralsator.sourateyasinsudais;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
    private String cacheDirectory;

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
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        map.cacheDirectory = root.optString("cacheDirectory", map.cacheDirectory);
        JSONArray entries = root.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.localPath = entry.optString("localPath");
            item.fileName = entry.optString("fileName");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.optInt("progress");
            item.marked = entry.optBoolean("marked");
            map.put(entry.getString("uri"), item);
        }
        return map;
    }

    final synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("uri", e.getKey());
            entry.put("localPath", item.localPath);
            entry.put("fileName", item.fileName);
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            entry.put("marked", item.marked);
            entries.put(entry);
        }
        JSONObject root = new JSONObject();
        root.put("cacheDirectory", cacheDirectory);
        root.put("items", entries);
        out.write(root.toString().getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Copies the entries of src into this map; for a uri in both, the entry of src wins.
     */
    final void mergeFrom(AudioCacheMap src) {
        Map<String, CacheItem> copy;
        synchronized (src) {
            copy = new LinkedHashMap<>(src.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem item = new CacheItem();
                item.localPath = from.localPath;
                item.fileName = from.fileName;
                item.status = from.status;
                item.progress = from.progress;
                item.marked = from.marked;
                items.remove(e.getKey());
                put(e.getKey(), item);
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
        CacheItem item = items.get(uri);
        return item != null ? item.progress : 0;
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
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * True when a local path has been assigned to the uri, whether or not the file is there.
     */
    final synchronized boolean hasLocalFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.localPath.length() > 0;
    }

    /**
     * The local path stored for a uri; a key with no entry is taken as a file name inside the
     * cache directory.
     */
    final synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.localPath;
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        return new File(cacheDirectory, key).getPath();
    }

    final synchronized String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A path inside the cache directory named after the uri's last segment, prefixed with the
     * uri's hash so two uris ending alike do not share a file.
     */
    final String createLocalPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getCacheDirectory(), name).getPath();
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
     * True when the uri's file has been downloaded (the entry is marked).
     */
    final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.marked;
    }

    final synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }
}
