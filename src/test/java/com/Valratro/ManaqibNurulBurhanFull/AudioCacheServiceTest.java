/*
 * Runs each AudioCacheService job through AudioCacheHost, which takes command strings, records
 * broadcasts, notifications and autoplays, and exposes the bound service as api. A loopback
 * HttpServer serves four routes: a full MP3, an HTML page, a cut-off MP3, and a slow MP3 that
 * stalls halfway until the release latch opens. Setup starts the server before the host, and
 * teardown opens the latch, stops the host and then stops the server. Map names passed to
 * setCurrent are also file names in the application's file store, which the tests read with
 * getFileStreamPath. Results are checked through broadcast action words, status listener events
 * and the files on disk.
 */
package com.Valratro.ManaqibNurulBurhanFull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.Valratro.ManaqibNurulBurhanFull.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Each job through the service as the host runs it, with the HTTP server on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] AUDIO = new byte[40000];
    static {
        // A fixed seed gives the same bytes on every run, so downloaded files can be compared byte
        // for byte.
        new Random(1).nextBytes(AUDIO);
    }
    private final AudioCacheHost host = new AudioCacheHost();
    /**
     * Holds the slow route's second half back; tests open it, and stop() always opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> heard = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // Sends half, then closes the connection
        server.createContext("/cut.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 40000 bytes but sends only 20000 before closing, so the client receives a
            // short body.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO, 0, AUDIO.length / 2);
            exchange.close();
        });
        // Sends half, then waits for the test to let the rest go
        server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            final OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, AUDIO.length / 2);
            body.flush();
            try {
                // If the wait times out after 20 seconds, the await returns false and the second
                // half is still written.
                release.await(20, TimeUnit.SECONDS);
                body.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (Exception e) {
                // The client went away
            }
            exchange.close();
        });
        server.start();
        host.start();
    }

    @After
    public void stop() throws Exception {
        // Opening the latch first lets a handler still waiting on /slow/ finish at once instead of
        // waiting out its 20 seconds.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        // Keeps only the first word of each description, the action name, so lists compare like
        // ["STATUS_CHANGE", "STATUS_CHANGE"].
        return host.broadcasts.stream().map(AudioCacheHost::describe).map(text -> text.split(" ")[0])
                .collect(Collectors.toList());
    }

    private Intent last() {
        // Throws if nothing has been broadcast yet.
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    @Test
    public void bindingHandsOutTheServiceWhoseClientHearsStatusChanges() throws Exception {
        // Binding returns the same object that the host exposes as api.
        assertSame(host.controller.get(), host.api);
        host.api.setStatusListener((file, state) -> heard.add(file + " " + state));
        host.run("setStatus u1 QUEUED");
        assertEquals(List.of("u1 QUEUED"), heard);
    }

    @Test
    public void itemsAnswerWhatWasSet() throws Exception {
        host.run("setStatus u1 DOWNLOADING");
        host.run("setSaved u1 true");
        host.run("setProgress u1 40");
        host.run("setStatus u2 ERROR");
        final CacheItem item = host.api.getItem("u1");
        assertEquals(CacheItemState.DOWNLOADING, item.state);
        assertEquals(40, item.progress);
        assertTrue(host.api.isCached("u1"));
        // u1 was marked saved but never given a path, so it counts as cached while its file path
        // is the empty string.
        assertEquals("", host.api.getFilePath("u1"));
        assertTrue(host.api.hasEntry("u2"));
        assertFalse(host.api.isCached("u2"));
        assertFalse(host.api.hasEntry("u3"));
        // Only the two setStatus calls broadcast; setSaved and setProgress add nothing to the
        // list.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), actions());
        assertEquals("u2", last().getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void downloadsIntoTheCacheThenAnswersFromIt() throws Exception {
        host.run("setCurrent j2");
        host.api.setStatusListener((file, state) -> heard.add(state.name()));
        host.broadcasts.clear();
        // The listener must hear QUEUED, DOWNLOADING and DOWNLOADED, in that order, before run
        // returns.
        host.run("DOWNLOAD FROM_URI=" + url("/a.mp3") + " AUTOPLAY=true AUTOPLAY_INTENT=x");
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(host.api.getFilePath(url("/a.mp3")))));
        assertTrue(actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertTrue(host.notifications.contains("a.mp3 40000/40000"));
        assertEquals(1, host.autoplays);
        // After the download, the service must have left the foreground.
        assertTrue(shadowOf(host.controller.get()).isForegroundStopped());
        final int shown = host.notifications.size();

        host.broadcasts.clear();
        // A second request for a cached file returns true, broadcasts ALREADY_IN_CACHE, sets the
        // state to READY and shows no new notification; the last notification stays "none".
        assertTrue(host.api.startDownload(url("/a.mp3")));
        host.settle();
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
        assertEquals(CacheItemState.READY, host.api.getItem(url("/a.mp3")).state);
        assertEquals(shown, host.notifications.size());
        assertEquals("none", host.notifications.get(shown - 1));
    }

    @Test
    public void aRefusedOrFailedDownloadEndsInError() throws Exception {
        // Covers three failures: a short body, a non-audio content type and a 404. Each must end
        // in ERROR with no file at the recorded path.
        for (String uri : List.of(url("/cut.mp3"), url("/page.html"), url("/missing.mp3"))) {
            host.run("startDownload " + uri);
            assertEquals(CacheItemState.ERROR, host.api.getItem(uri).state);
            assertFalse(new File(host.api.getFilePath(uri)).exists());
            assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
            assertEquals(uri, last().getStringExtra(AudioCacheService.EXTRA_FILE));
        }
        // Only the last URI, the 404, has its error message checked, because last() refers to that
        // run.
        assertTrue(last().getStringExtra(AudioCacheHost.EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        final String uri = url("/slow/cancelled.mp3");
        // The path is known before any download starts; deleting it first means the exists checks
        // below cannot pass because of a leftover from an earlier run.
        final String path = host.controller.get().cacheMap.makePath(uri);
        new File(path).delete();
        // Start and cancel both run with a trailing &, before release lets the slow route send its
        // second half.
        host.run("startDownload " + uri + " &");
        host.run("cancelDownload " + uri + " &");
        release.countDown();
        host.settle();
        assertEquals(path, host.api.getFilePath(uri));
        assertEquals(CacheItemState.CANCELLED, host.api.getItem(uri).state);
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" sibling may remain after the cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void aDownloadCancelledAfterASwitchStopsCounting() throws Exception {
        final String uri = url("/slow/switched.mp3");
        host.run("setCurrent j3a");
        host.run("startDownload " + uri + " &");
        host.run("cancelDownload " + uri + " &");
        // The map switch is queued after the cancel, while the slow response is still held back.
        host.run("setCurrent j3b &");
        release.countDown();
        host.settle();
        assertTrue(shadowOf(host.controller.get()).isForegroundStopped());
        // A fresh download of the same URI must still reach DOWNLOADED after the cancel and the
        // map switch.
        host.run("startDownload " + uri);
        assertEquals(CacheItemState.DOWNLOADED, host.api.getItem(uri).state);
    }

    @Test
    public void deletesACachedFile() throws Exception {
        final File file = File.createTempFile("delete", ".mp3");
        host.controller.get().cacheMap.setPath("u1", file.getPath());
        host.run("setSaved u1 true");
        host.run("DELETE FROM_URI=u1");
        assertFalse(file.exists());
        assertFalse(host.api.isCached("u1"));
        assertEquals(CacheItemState.READY, host.api.getItem("u1").state);
        assertEquals(AudioCacheService.BROADCAST_DELETED, last().getAction());
        // u2 has no entry, so deleteCached returns false.
        assertFalse(host.api.deleteCached("u2"));
        // A deletion that ends after the service is destroyed
        final File other = File.createTempFile("delete", ".mp3");
        host.controller.get().cacheMap.setPath("u3", other.getPath());
        // u3 is never marked saved, and the service is destroyed right after the request. The file
        // must still be gone afterwards, with a DELETED broadcast.
        host.api.deleteCached("u3");
        host.run("destroy");
        assertFalse(other.exists());
        assertEquals(AudioCacheService.BROADCAST_DELETED, last().getAction());
    }

    @Test
    public void aFailedDeletionIsReported() throws Exception {
        // A folder that still holds a file cannot be removed by File.delete, which forces the
        // failure path.
        final File folder = Files.createTempDirectory("j4").toFile();
        new File(folder, "inside").createNewFile();
        host.controller.get().cacheMap.setPath("u1", folder.getPath());
        host.run("deleteCached u1");
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
        assertEquals("u1", last().getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("Unable to delete " + folder.getPath(), last().getStringExtra(AudioCacheHost.EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savesTheMapUnlessAskedOnlyIfChanged() throws Exception {
        host.run("setCurrent j5");
        host.run("setStatus u1 QUEUED");
        host.run("SAVE_CACHE");
        final File file = host.application.getFileStreamPath("j5");
        assertTrue(AudioCacheMap.readFrom(file).hasEntry("u1"));
        // The map is unchanged since the last save, so this request writes nothing and only one
        // SAVED broadcast is counted.
        host.run("SAVE_CACHE ONLY_IF_CHANGED=true");
        assertEquals(1, actions().stream().filter("SAVED"::equals).count());
        host.run("setStatus u2 QUEUED");
        // Destroying the service saves the pending change to u2.
        host.run("destroy");
        assertTrue(AudioCacheMap.readFrom(file).hasEntry("u2"));
    }

    @Test
    public void loadsAMapFileThatTheSaverWrote() throws Exception {
        host.run("setCurrent j6a");
        host.run("setSaved u1 true");
        host.run("setCurrent j6b");
        // As in a new process, only the file is left
        AudioCacheService.putCacheMap("j6a", null);
        host.run("setCurrent j6a");
        assertTrue(host.api.isCached("u1"));
        assertEquals(AudioCacheService.BROADCAST_LOADED, last().getAction());
        // A name with no file in the store ends in ERROR.
        host.run("LOAD_CACHE FILENAME=j6none");
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
    }

    @Test
    public void switchingSavesTheOldMapBeforeTheNewOneLoads() throws Exception {
        host.run("setCurrent j7a");
        host.run("setStatus u1 QUEUED");
        host.broadcasts.clear();
        host.api.setCurrent("j7b");
        // Switching maps starts exactly one service, AudioCacheSaver.
        assertEquals(List.of(AudioCacheSaver.class.getName()), shadowOf(host.application).getAllStartedServices()
                .stream().map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList()));
        host.settle();
        assertEquals(List.of("SAVED", "ERROR"), actions());
        assertFalse(host.api.hasEntry("u1"));
        host.run("setCurrent j7a");
        assertTrue(host.api.hasEntry("u1"));
    }

    @Test
    public void aDownloadThatEndsOnAnotherMapIsRecordedInItsFile() throws Exception {
        final String uri = url("/slow/j7.mp3");
        host.run("setCurrent j7c");
        // Enqueued on j7c with a trailing &, then the map is switched to j7d before the slow body
        // finishes.
        host.run("enqueueDownload " + uri + " false true x &");
        host.run("setCurrent j7d &");
        host.broadcasts.clear();
        release.countDown();
        host.settle();
        // The finished download is reported once and autoplays once, even though another map is
        // current.
        assertEquals(1, actions().stream().filter("DOWNLOADED"::equals).count());
        assertEquals(1, host.autoplays);
        // The result is recorded in j7c's file, not in the current map j7d.
        final CacheItem saved = AudioCacheMap.readFrom(host.application.getFileStreamPath("j7c")).getItem(uri);
        assertEquals(CacheItemState.DOWNLOADED, saved.state);
        host.run("setCurrent j7c");
        assertEquals(saved.toString(), host.api.getItem(uri).toString());
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(saved.path)));
    }

    @Test
    public void mergesAnotherMapFileAndDeletesIt() throws Exception {
        // Switching away from j8src leaves its file in the store for the merge below.
        host.run("setCurrent j8src");
        host.run("setStatus u1 QUEUED");
        host.run("setCurrent j8main");
        host.broadcasts.clear();
        host.run("mergeAndDelete j8src");
        assertTrue(host.api.hasEntry("u1"));
        assertFalse(host.application.getFileStreamPath("j8src").exists());
        host.run("mergeAndDelete j8src");
        // broadcasts was cleared before the first merge, so across both merges of j8src there is
        // exactly one broadcast, LOADED.
        assertEquals(List.of("LOADED"), actions());
        host.run("mergeAndDelete j8none");
        // A merge source with no file is recorded in the "AudioCacheService" preferences under
        // "notfound_" plus its name.
        assertTrue(host.application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_j8none", false));
    }
}
