package com.Valratro.ManaqibNurulBurhanFull;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files folder, and
 * broadcasts SAVED, or ERROR when it can't. AudioCacheService starts it as a foreground service.
 * Each job runs off the main thread, one after another; the loader and the updater run theirs the
 * same way.
 */
public class AudioCacheSaver extends Service {
    private static final int NOTIFICATION_ID = 1;
    /**
     * The number of jobs started but not yet reported. It is only touched on the main thread, in
     * onStartCommand and onPostExecute, so it needs no lock.
     */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Called on every start so startForeground runs within onStartCommand, as a service
        // started in the foreground must do promptly.
        if (inForeground()) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .build());
        }
        running++;
        // execute runs on AsyncTask's shared serial executor, so the jobs of the saver, the loader
        // and the updater never overlap and run in the order they were started.
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                return handle(intent);
            }

            @Override
            protected void onPostExecute(Intent result) {
                result.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(result);
                // Stops only when the last outstanding job has reported; a start that arrives
                // meanwhile keeps the service alive.
                if (--running == 0) {
                    stopForeground(true);
                    stopSelf();
                }
            }
        }.execute();
        // Not restarted after being killed, so an unfinished job is lost, not redone.
        return START_NOT_STICKY;
    }

    boolean inForeground() {
        return true;
    }

    /**
     * Does one job off the main thread and returns the broadcast that reports it.
     */
    Intent handle(Intent intent) {
        final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Intent result = new Intent("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.SAVED")
                .putExtra(AudioCacheService.EXTRA_FILENAME, name);
        final AudioCacheMap map = AudioCacheService.getCacheMap(name);
        try {
            // A name with no registered map gives ERROR and leaves its file untouched.
            if (map != null) {
                map.writeTo(getFileStreamPath(name));
                return result;
            }
        } catch (IOException | IllegalArgumentException e) {
            // Reported below
        }
        return result.setAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.ERROR");
    }
}
