package com.Valratro.ManaqibNurulBurhanFull;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the map named by AUDIO_CACHE_FILENAME (the registered one, else the
 * one read from its file) that KEY is downloaded at PATH, writes that map's file, and broadcasts
 * SAVED with the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR. It runs as
 * a foreground service, as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    Intent handle(Intent intent) {
        final String name = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.KEY");
        final Intent result = new Intent("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.SAVED")
                .putExtras(intent);
        try {
            final File file = getFileStreamPath(name);
            // The registered map is preferred, so the service's own map sees the change. Otherwise
            // the map is read from the file, or a new one is started when there is no file.
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // The setters create the entry when KEY is new. The status is set last, so a listener
            // sees the path and the saved flag already in place.
            map.setPath(key, intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.PATH"));
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            // Written even when no map is registered, so the record outlives this job.
            map.writeTo(file);
            return result;
        } catch (IOException | IllegalArgumentException e) {
            return result.setAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.ERROR");
        }
    }
}
