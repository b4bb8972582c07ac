package com.Valratro.ManaqibNurulBurhanFull;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map file named by EXTRA_FILENAME from the app's files folder into a new map, registers
 * it with AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. Every broadcast gives back the extras it was started with,
 * MERGE_AND_DELETE among them. It runs its jobs as the saver does, but not in the foreground.
 */
public class AudioCacheLoader extends AudioCacheSaver {
    /**
     * Loading never calls startForeground, so the saver's stopForeground has nothing to remove.
     */
    @Override
    boolean inForeground() {
        return false;
    }

    @Override
    Intent handle(Intent intent) {
        final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as LOADED and carries every starting extra, so the receiver of any outcome can
        // still act on MERGE_AND_DELETE.
        final Intent result = new Intent("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.LOADED")
                .putExtras(intent);
        try {
            // getFileStreamPath throws IllegalArgumentException for a name holding a path
            // separator; that is reported as ERROR.
            final File file = getFileStreamPath(name);
            if (!file.exists()) {
                return result.setAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            }
            // Only a map that was read whole is registered; a failed read leaves the registered
            // map as it was.
            AudioCacheService.putCacheMap(name, AudioCacheMap.readFrom(file));
            return result;
        } catch (IOException | IllegalArgumentException e) {
            return result.setAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.ERROR");
        }
    }
}
