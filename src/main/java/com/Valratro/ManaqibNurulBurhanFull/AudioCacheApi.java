/*
 * Every call keys an entry by its audio URI string, as AudioCacheMap keys its items. The status
 * listener has the type of AudioCacheMap's statusListener field.
 */
package com.Valratro.ManaqibNurulBurhanFull;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService, through the AudioCacheBinder that onBind returns.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap.setStatus calls this after the new state is stored and outside the map's lock,
     * so a listener can read the map back without blocking.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheItemState state);
    }

    void setStatusListener(StatusListener listener);

    void setStatus(String fromUri, CacheItem.CacheItemState state);

    void setSaved(String fromUri, boolean saved);

    void setCurrent(String audioCacheFilename);

    void setProgress(String fromUri, int progress);

    boolean startDownload(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    void mergeAndDelete(String fileName);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean hasEntry(String fromUri);

    String getFilePath(String fromUri);
}
