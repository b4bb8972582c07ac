package com.Valratro.ManaqibNurulBurhanFull;

/**
 * One entry of an AudioCacheMap: where the audio file is, whether it is saved (downloaded), its
 * state and its download progress.
 */
public class CacheItem {
    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Defaults: not saved, READY, progress 0. Both CacheItem.empty and a new map entry have
     * exactly these values.
     */
    public String path = "";
    public boolean saved;
    public CacheItemState state = CacheItemState.READY;
    public int progress;

    /**
     * Stands for a URI with no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.path = path;
        item.saved = saved;
        item.state = state;
        item.progress = progress;
        return item;
    }

    /**
     * Both are needed. A saved entry with an empty path, or a path that is not saved, counts as
     * having no file in merge.
     */
    final boolean hasFile() {
        return saved && path.length() > 0;
    }

    @Override
    public String toString() {
        return "CacheItem{path=" + path + ", saved=" + saved + ", state=" + state + ", progress=" + progress + "}";
    }
}
