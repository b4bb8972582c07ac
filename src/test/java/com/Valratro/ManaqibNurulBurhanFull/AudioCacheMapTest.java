/*
 * Tests the cache map's merge of another map and the round trip of a map through a JSON file,
 * under Robolectric. The putFile helper gives an entry a path and marks it saved, which is how
 * both tests make an entry cached. The merge test gives the receiving map a removal listener that
 * records each call as one string, so the test can check which file the merge gave up and whether
 * its deletion succeeded.
 */
package com.Valratro.ManaqibNurulBurhanFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Valratro.ManaqibNurulBurhanFull.CacheItem.CacheItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static void putFile(AudioCacheMap map, String key, File file) {
        map.setPath(key, file.getPath());
        map.setSaved(key, true);
    }

    @Test
    public void mergeKeepsFilesAndDeletesTheLosingOne() throws Exception {
        final List<String> removed = new ArrayList<String>();
        final AudioCacheMap current = new AudioCacheMap((key, path, success) -> removed.add(key + " " + path + " " + success));
        final AudioCacheMap incoming = new AudioCacheMap(null);
        final File losing = File.createTempFile("losing", ".mp3");
        final File winning = File.createTempFile("winning", ".mp3");
        final File kept = File.createTempFile("kept", ".mp3");
        putFile(current, "clash", losing);
        putFile(incoming, "clash", winning);
        putFile(current, "kept", kept);
        // The incoming "kept" entry has a status but no file, while the current map holds a file
        // for the same key.
        incoming.setStatus("kept", CacheItemState.QUEUED);
        incoming.setStatus("new", CacheItemState.ERROR);

        // The assertions below show the outcome: incoming's file wins a clash, a status-only
        // incoming entry leaves the current file in place as READY, and a key only incoming has is
        // added.
        current.merge(incoming);
        assertEquals(winning.getPath(), current.getFilePath("clash"));
        assertFalse(losing.exists());
        assertEquals(List.of("clash " + losing.getPath() + " true"), removed);
        assertEquals(kept.getPath(), current.getFilePath("kept"));
        assertEquals(CacheItemState.READY, current.getStatus("kept"));
        assertEquals(CacheItemState.ERROR, current.getStatus("new"));
    }

    @Test
    public void aWrittenMapReadsBackTheSame() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(null);
        putFile(map, "http://host/a.mp3", new File("/audio/a.mp3"));
        map.setStatus("http://host/a.mp3", CacheItemState.DOWNLOADED);
        map.setProgress("http://host/a.mp3", 100);
        map.setStatus("http://host/b.mp3", CacheItemState.ERROR);
        final File file = File.createTempFile("map", ".json");
        map.writeTo(file);

        final AudioCacheMap read = AudioCacheMap.readFrom(file);
        for (String key : List.of("http://host/a.mp3", "http://host/b.mp3")) {
            // Compares items by toString, so every field that toString prints must survive the
            // write and read.
            assertEquals(map.getItem(key).toString(), read.getItem(key).toString());
        }
        assertTrue(read.isCached("http://host/a.mp3"));
    }
}
