package com.Valratro.ManaqibNurulBurhanFull;

import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one map file, keyed by audio URI. A background service may write a map while
 * AudioCacheService reads it, so the items are only touched under the map's lock; the listeners are
 * called outside it.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    /**
     * One shared instance with no removal listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the threads that call setStatus and
     * merge; each use reads it once into a local.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile RemovalListener removalListener;
    /**
     * Guarded by this map's monitor and never handed out; only copies leave it.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * The listener may be null; merge then still deletes the losing files but reports none.
     */
    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Reads a map written by writeTo; the map has no listeners.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A missing file, bad JSON, a missing field or a state name unknown to CacheItemState
            // all end as an IOException.
            final JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject value = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                item.path = value.getString("path");
                item.saved = value.getBoolean("saved");
                item.state = CacheItem.CacheItemState.valueOf(value.getString("state"));
                item.progress = value.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unable to read " + file, e);
        }
        return map;
    }

    /**
     * Writes the map through an AtomicFile, so a reader never sees half a file.
     */
    public void writeTo(File file) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            // Serialises a copy taken under the lock, so JSON building and file writing run
            // without holding it.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("saved", item.saved)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write " + file, e);
        }
        final AtomicFile atomicFile = new AtomicFile(file);
        // AtomicFile writes beside the old file; finishWrite replaces it, and failWrite drops the
        // new bytes and keeps the previous contents readable.
        final FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Deep copies, so the caller can read them without the lock while others change the map.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        final Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * The caller must hold the lock. An unknown key gets a default entry (not saved, READY,
     * progress 0), so every setter creates the entry it names.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * An entry is cached when its file is saved; hasEntry is true for any entry.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A copy, so a caller's changes never reach the map; an unknown key gives a fresh default
        // item, never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Goes through getItem, so an unknown key gives the default path rather than null.
     */
    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public CacheItem.CacheItemState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheItemState state) {
        // The state is stored under the lock, but the listener runs after it is released, so a
        // listener that calls back into the map cannot deadlock.
        synchronized (this) {
            item(key).state = state;
        }
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The folder downloads go to. The map has no Context, so it takes the temporary folder, which
     * Android points at the app's own cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A file in getDirectory named from the URI's last path segment.
     */
    public String makePath(String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        // A URI without a path segment is named by its hashCode; otherwise ".../audio/part1.mp3"
        // gives getDirectory() + "/part1.mp3".
        return new File(getDirectory(), name != null ? name : String.valueOf(uri.hashCode())).getPath();
    }

    /**
     * The other map's entries join this one. Where both hold a URI the incoming entry wins, but an
     * entry with a file is never replaced by one without; where both have different files, the
     * losing file is deleted and reported to the removal listener.
     */
    public void merge(AudioCacheMap other) {
        // Files to delete are gathered under the lock and deleted after it, so no disk work runs
        // while the lock is held.
        final Map<String, String> losers = new HashMap<String, String>();
        // The other map's lock is taken and released before this one is taken, so two maps merging
        // into each other never hold both locks.
        final Map<String, CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // Example: mine is saved at /a. An incoming entry saved at /b replaces it, and /a
                // is deleted. An incoming entry with no file is skipped. The same path replaces it
                // with nothing deleted.
                if (mine != null && mine.hasFile()) {
                    if (!entry.getValue().hasFile()) {
                        continue;
                    }
                    if (!mine.path.equals(entry.getValue().path)) {
                        losers.put(entry.getKey(), mine.path);
                    }
                }
                // The incoming item came from the snapshot, so it is not shared with the other
                // map.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, String> loser : losers.entrySet()) {
            // A failed delete is still reported, with success false.
            final boolean success = new File(loser.getValue()).delete();
            final RemovalListener listener = removalListener;
            if (listener != null) {
                listener.onRemoved(loser.getKey(), loser.getValue(), success);
            }
        }
    }
}
