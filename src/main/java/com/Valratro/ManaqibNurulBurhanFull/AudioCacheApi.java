package com.Valratro.ManaqibNurulBurhanFull;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService, through the AudioCacheBinder that onBind returns.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheItemState state);
    }

    void setStatusListener(StatusListener listener);

    void setStatus(String audioCacheFilename, CacheItem.CacheItemState state);

    void setSaved(String audioCacheFilename, boolean saved);

    void setCurrent(String audioCacheFilename);

    void setProgress(String fromUri, int progress);

    boolean startDownload(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fileName);

    void mergeAndDelete(String fileName);

    CacheItem getItem(String fileName);

    boolean isCached(String fileName);

    boolean hasEntry(String fileName);

    String getFilePath(String fileName);
}
