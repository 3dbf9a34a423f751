package com.Elrifen;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Maps source URIs to their cache items, least recently used first out. When more than maxSize
 * items are held the eldest is dropped, and a file it had saved is deleted.
 */
public class AudioCacheMap {

    /** Told the result when the file of an evicted item is deleted. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean isSuccess);
    }

    /** A placeholder map that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheManager.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Access order (the true argument) moves a key to the young end on every get and put, so the
     * eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put. With maxSize 3, adding a fourth key drops the least recently
            // used of the other three. With maxSize 0, as in EMPTY, the entry just added is
            // dropped again at once.
            if (size() <= maxSize) { return false; }
            CacheItem item = eldest.getValue();
            // Only a saved item with a file name has a file to delete; the entry is dropped either
            // way.
            if (item.saved && item.fileName.length() > 0) {
                String path = new File(getFolderPath(), item.fileName).getPath();
                // The file is deleted on the thread that did the put, while this map's lock is
                // held.
                boolean isSuccess = new File(path).delete();
                // The volatile field is read once, so it cannot become null between the check and
                // the call.
                DeleteListener listener = deleteListener;
                if (listener != null) { listener.onDeleted(eldest.getKey(), path, isSuccess); }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The item of the key, added unsaved and READY when it is not there yet. */
    private CacheItem item(String key) {
        // This get also counts as a use and makes the key the youngest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // Adding a key can evict the eldest item and delete its file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Setting the status it already has tells no one. The listener is called while this map's
        // lock is held.
        if (item.status == status) { return; }
        item.status = status;
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) { listener.onStatusChanged(key, status); }
    }

    /**
     * Only the progress changes here, so the status listener is not told.
     */
    public synchronized void setProgress(String key, int progress) { item(key).progress = progress; }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setSaved(String key, boolean saved) { item(key).saved = saved; }

    public synchronized void setFileName(String key, String fileName) { item(key).fileName = fileName; }

    public synchronized boolean isSaved(String key) {
        // The get makes the key the youngest, so asking whether an item is saved also keeps it
        // from eviction.
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * containsKey does not count as a use and leaves the eviction order as it is.
     */
    public synchronized boolean contains(String key) { return items.containsKey(key); }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new empty item that is not stored, so changes to it are lost. A
        // present key returns the stored item itself, and changes to it bypass the lock and the
        // listener.
        return item != null ? item : CacheItem.empty();
    }

    /** The path of the item's file in the cache folder, or "" when it has no file name. */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() <= 0) { return ""; }
        return new File(getFolderPath(), item.fileName).getPath();
    }

    /** The cache folder, inside the temporary folder that Android points at the app's cache folder. */
    public String getFolderPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The storage key of the URI followed by the URI's extension. */
    public String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return getStorageKey(uri) + (extension.length() > 0 ? "." + extension : "");
    }

    /** A stable hash of the URI. */
    public String getStorageKey(String uri) {
        // A name-based UUID of the UTF-8 bytes: the same URI always gives the same 36-character
        // name.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Adds the entries of the other map; on the same key the other map's item wins. */
    public void mergeCacheMap(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and that lock is released before this
        // one is taken, so one thread never holds both locks. The CacheItem objects themselves end
        // up shared by both maps.
        synchronized (other) { entries = new ArrayList<>(other.items.entrySet()); }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries go in eldest first, so the other map's order is kept at the young end;
                // each put can evict an item and delete its file.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items, eldest first, as a JSON array. */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not count as a use, so writing leaves the eviction order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("saved", item.saved)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Nothing is written until the whole array is built, so a JSON failure writes no bytes.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads items written by write; they replace the items of the same keys. */
    public synchronized void read(InputStream in) throws IOException {
        try {
            // Items are put one by one, so a bad entry halfway through throws after the entries
            // before it are already in the map.
            JSONArray array = new JSONArray(readText(in));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.fileName = object.getString("fileName");
                item.saved = object.getBoolean("saved");
                // A status name that is not a Status constant makes valueOf throw
                // IllegalArgumentException, which is rethrown as IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads to the end of the stream but does not close it. All bytes are gathered before
     * decoding, so a UTF-8 character split across two reads still decodes whole.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }
}
