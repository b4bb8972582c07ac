/*
 * Each start of a download puts FROM_URI into the active set on the main thread and runs the
 * download on the thread pool. A CANCEL start only marks a URI that is active. The download thread
 * polls the cancelled set between reads. When the task ends, the main thread clears both marks for
 * that URI and stops the service once no URI is active.
 */
package com.Valratro.ManaqibNurulBurhanFull;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET off the main thread, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED. Every broadcast gives back the
 * extras the download was started with. The CANCEL action stops a download of FROM_URI that is
 * waiting or running; a failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends Service {
    /**
     * Each broadcast action is this prefix plus a word, for example BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI";
    // Touched on the main thread only
    private final Set<String> active = new HashSet<String>();
    /**
     * The main thread writes this set and the download threads read it, so it is backed by a
     * concurrent map.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if ("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a URI that is not downloading is dropped, so it cannot stop a later
            // download of that URI.
            if (active.contains(fromUri)) {
                cancelled.add(fromUri);
            }
        } else {
            active.add(fromUri);
            // Each start gets its own task on the thread pool, so downloads of different URIs run
            // side by side.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    download(intent);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the main thread, which keeps active touched there
                    // only. Clearing cancelled lets a later download of the same URI run.
                    active.remove(fromUri);
                    cancelled.remove(fromUri);
                    // START_NOT_STICKY below means a killed service is not restarted to resume
                    // downloads.
                    if (active.isEmpty()) {
                        stopSelf();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH"));
        // Bytes go to a file beside TO_PATH that is renamed once the download is whole
        final File part = new File(file.getPath() + ".part");
        final ArrayList<String> unacceptableTypes =
                intent.getStringArrayListExtra("com.Valratro.ManaqibNurulBurhanFull.extra.UNACCEPTABLE_MIME_TYPES");
        // DOWNLOADING is sent before connecting, so receivers hear it even when the connection
        // fails.
        send(new Intent(BROADCAST + "DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any code but 200 is an error, 206 and 204 included, and the catch below turns it
                // into ERROR.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            // Parameters are cut off before the lookup: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". The match is exact and case-sensitive.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // The length is -1 when the server gives none, and -1 skips the length check after the
            // loop.
            final long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                // Cancellation is checked before each read. A read in progress finishes first,
                // then at most that chunk is written.
                for (int count; !cancelled.contains(fromUri) && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    send(new Intent(BROADCAST + "PROGRESS")
                            .putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TOTAL_BYTES", total), intent);
                }
            }
            // A cancel wins even when the stream had already ended, so the result is CANCELLED,
            // not DOWNLOADED.
            if (cancelled.contains(fromUri)) {
                part.delete();
                send(new Intent(BROADCAST + "CANCELLED"), intent);
            } else if (total >= 0 && progress != total) {
                // The connection ended before the length the server gave
                throw new IOException("Incomplete download: " + progress + " of " + total + " bytes");
            } else if (part.renameTo(file)) {
                // For example, total 1000 and progress 1000 reach the rename, while progress 800
                // of 1000 throws above.
                send(new Intent(BROADCAST + "DOWNLOADED"), intent);
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // This runs for every IOException, the failed rename included. ERROR_MESSAGE holds the
            // exception's class and message.
            part.delete();
            send(new Intent(BROADCAST + "ERROR")
                    .putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.ERROR_MESSAGE", e.toString()), intent);
        } finally {
            // The connection is still null when the URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent broadcast, Intent download) {
        // The download's extras are copied in. The category means the broadcast matches only
        // filters that list CATEGORY_DEFAULT.
        broadcast.putExtras(download).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
