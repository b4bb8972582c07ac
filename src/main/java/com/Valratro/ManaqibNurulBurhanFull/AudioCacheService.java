/*
 * Tracks which audio URIs are cached for the current map file, and drives downloads, map loads and
 * map saves by starting helper services with intents. Callers use either onStartCommand actions or
 * the AudioCacheApi binder, and both paths end in enqueueDownload, deleteCached, loadFile or
 * startSaver. Four inner receivers take the helpers' local broadcasts, update cacheMap and the
 * bookkeeping fields, and re-broadcast the outcome. Maps are passed along by filename through the
 * static cacheMaps registry, which startSaver and switchCurrent fill before the name goes into an
 * intent. A load asked for during a save waits in pendingFile, and the download notification stays
 * in the foreground until activeDownloads falls to zero.
 */
package com.Valratro.ManaqibNurulBurhanFull;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi itself, so the binder from onBind wraps this instance. Bound clients
 * therefore work on the same cacheMap and counters that the intent actions in onStartCommand use.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // Service actions
    public static final String ACTION_LOAD_CACHE = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.action.SAVE_CACHE";
    // Broadcast actions
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.broadcast.STATUS_CHANGE";
    // Extras
    public static final String EXTRA_AUTOPLAY = "com.Valratro.ManaqibNurulBurhanFull.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.Valratro.ManaqibNurulBurhanFull.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILE = "com.Valratro.ManaqibNurulBurhanFull.extra.FILE";
    public static final String EXTRA_FILENAME = "com.Valratro.ManaqibNurulBurhanFull.extra.FILENAME";
    // Notifications
    private final static String notificationChannel = "audio_cache";
    /**
     * Static registry from map filename to map, created on first put. Because it is static it
     * outlives a single service instance, so a map can be handed over by name alone.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Filename of the map in cacheMap. An empty string means no file is selected yet, and
     * setCurrent treats that case separately.
     */
    private String currentFile = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the map file whose save is in flight, or empty. It blocks a second save of the same
     * name and makes loadFile defer.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the map file being loaded, or empty. Loader results are accepted only when they
     * match it, and loadFile won't start a second load of the same name.
     */
    private String loadingFile;
    /**
     * A load deferred because a save was running. The saver receiver starts it after the save
     * succeeds, is cancelled or fails.
     */
    private String pendingFile = "";
    /**
     * URIs handed to the downloader that have not finished yet. It is set back to null whenever it
     * empties, so every reader checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by enqueueDownload that have not ended yet. It is clamped at
     * zero, and reaching zero triggers a save of a changed map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the last confirmed save and of the last status change. Comparing the
     * two is the only test for unsaved changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Built once and reused, so each progress update changes the same notification that
     * startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns the map's removal callbacks into a DELETED broadcast, or into an error broadcast with
     * the formatted path when the delete fails. Instance fields initialise in textual order, so
     * this must stay above cacheMap, which receives it in its constructor.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFile. switchCurrent and the merge path replace it, and onDestroy sets it to
     * null, which is why the public methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalListener);
    /**
     * Every status change in the map bumps lastChangeTime, which is what makes hasUnsavedChanges
     * true. It then broadcasts the state's enum name with the URI and forwards the change to the
     * single bound client listener, if any.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_STATUS_CHANGE);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.STATUS", state.name());
            localIntent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(localIntent);
            if (clientListener != null) {
                clientListener.onStatusChanged(file, state);
            }
        }
    };
    /**
     * Only one client listener is held; setStatusListener replaces it and null clears it.
     */
    private AudioCacheApi.StatusListener clientListener;

    /**
     * A null or empty filename is ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(String audioCacheFilename, AudioCacheMap map) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            // Lazy creation, so a lookup before any put sees a null registry and getCacheMap
            // returns null.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(audioCacheFilename, map);
                } else {
                    cacheMaps.remove(audioCacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String audioCacheFilename) {
        AudioCacheMap map;
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(audioCacheFilename);
        } else {
            map = null;
        }
        return map;
    }

    /**
     * Records in private preferences that a merge-and-delete source file was not found or was
     * already merged, so that mergeAndDelete skips it later. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key is "notfound_" followed by the filename; mergeAndDelete reads the
                    // same key. apply writes the value asynchronously.
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return binder to bind to service
        return new AudioCacheBinder<AudioCacheApi>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the local broadcast manager and notification channel, attaches the status
        // listener to the current map, and registers the four receivers, each only once.
        super.onCreate();

        // Set up local broadcast receiver and register broadcasts to listen for
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create a channel for the audio download notification
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Older versions use the builder's channel id
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    notificationChannel,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Download progress is low importance: hidden on the lock screen, with no badge, light
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up the current cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A map equal to AudioCacheMap.EMPTY is replaced with a fresh one, so the listeners
            // below are never attached to the shared EMPTY instance.
            cacheMap = new AudioCacheMap(removalListener);
        }
        // Until this is set, status changes in the initial map neither update lastChangeTime nor
        // broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only when its field is null, so it is registered
        // at most once per instance; onDestroy nulls the fields after unregistering.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts the in-flight names as empty rather than null, so the equals checks in
                // the receivers and in startSaver compare against a real value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    // Release receivers when destroyed
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no helper broadcast can reach this instance
        // while it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveCurrentIfChanged, so a save still in flight for the
            // current file doesn't block the final save below through the guard in startSaver.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save only if a status change came after the last confirmed save.
        // startSaver registers the map under currentFile, so the map stays reachable after the
        // field is nulled below.
        saveCurrentIfChanged();

        // Clean up cache map
        if (cacheMap != null) {
            // Detaching both listeners keeps a map that stays in the static registry from calling
            // back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, and an unknown action falls
     * through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION.START)) {
            // We aren't doing anything on start yet
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime. Without it the save always starts, subject to the guards in
            // startSaver.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Valratro.ManaqibNurulBurhanFull.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFor(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadFile(file);
        } else if (action.equals("com.Valratro.ManaqibNurulBurhanFull.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Valratro.ManaqibNurulBurhanFull.AudioCache.action.DOWNLOAD")) {
            // Same entry point as the binder call, reading the URI, the overwrite and autoplay
            // flags and an optional PendingIntent from the extras. The boolean result is dropped
            // here.
            enqueueDownload(intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI"),
                    intent.getBooleanExtra("com.Valratro.ManaqibNurulBurhanFull.extra.OVERWRITE", false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals("com.Valratro.ManaqibNurulBurhanFull.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system doesn't restart the service
        // unless new start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true lets clients rebind
        return true;
    }

    /**
     * Saves currentFile only when there are unsaved changes. It runs whenever the download count
     * drops to zero, and from onDestroy.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name whose save is already in flight.
     */
    private void startSaver(String audioCacheFilename, AudioCacheMap map) {
        if (audioCacheFilename != null &&
                audioCacheFilename.length() > 0 &&
                map != null &&
                !audioCacheFilename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is registered under that name
            // before the saver starts.
            putCacheMap(audioCacheFilename, map);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, audioCacheFilename);
            // Set before starting, so loadFile defers and repeat saves of the same name are
            // blocked until the saver receiver clears it.
            savingFile = audioCacheFilename;
            // startForegroundService lets the saver start even when the app is in the background
            // on API 26 and up.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message. broadcastFileError is the variant
     * that carries a URI and a message.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String audioCacheFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, audioCacheFilename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String audioCacheFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, audioCacheFilename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Reports a finished download with the source URI and the local path, using the same extra
     * keys as the downloader's own broadcasts.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Starts AudioCacheLoader for the named map unless the name is empty or that load is already
     * running. The result comes back to AudioCacheLoaderReceiver.
     */
    final void loadFile(String audioCacheFilename) {
        if (audioCacheFilename != null &&
                audioCacheFilename.length() > 0 &&
                !audioCacheFilename.equals(loadingFile)) {
            // For example, with savingFile "a.map" a request for "b.map" only sets pendingFile to
            // "b.map". After the saver reports on "a.map", the saver receiver calls
            // loadFile("b.map") again.
            if (savingFile != null && savingFile.length() > 0) {
                // A load asked for while a save runs waits for the save to end
                pendingFile = audioCacheFilename;
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, audioCacheFilename);
            // Set before starting so that a duplicate request for the same file returns early
            // until the receiver clears it.
            loadingFile = audioCacheFilename;
            startService(intent);
            // Clears the deferral when this call was the deferred load being started.
            if (audioCacheFilename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Makes audioCacheFilename current. publishCurrent decides whether the outgoing map is merged
     * into an already registered map for the new file.
     */
    private void switchCurrent(String audioCacheFilename, boolean publishCurrent) {
        AudioCacheMap newMap = getCacheMap(audioCacheFilename);
        // No registered map: a fresh empty map becomes current and is registered, and a load is
        // started. The LOADED handler later finds the registered entry and merges it in.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(removalListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(audioCacheFilename, cacheMap);
            loadFile(audioCacheFilename);
        } else {
            // A registered map may have come from elsewhere without this instance's listeners, so
            // they are attached before it becomes current.
            newMap.removalListener = removalListener;
            newMap.statusListener = statusListener;
            // Merges only when the entries are different objects. When the registry still holds
            // the map created above, nothing is merged.
            if (publishCurrent && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set after the map swap, so the loader receiver's check that the file equals currentFile
        // passes for this file.
        currentFile = audioCacheFilename;
    }

    /**
     * For example, a change at 1000 ms and a save confirmed at 900 ms give true. A later SAVED at
     * 1200 ms makes it false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False when the set is null, which is how it is kept when empty.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // ArraySet keeps the small set of in-flight URIs compact, and add ignores a duplicate
            // URI.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alert-once, so repeated progress updates refresh the same notification
            // without sounding again. The title is fixed and only the content text and progress
            // change later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves cacheMap under the given name, even when that name is not currentFile.
     */
    private void saveCacheFor(String audioCacheFilename) {
        startSaver(audioCacheFilename, cacheMap);
    }

    /*
        Public interface
     */

    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        // Replaces any earlier listener. statusListener forwards each change to it after the
        // broadcast.
        clientListener = listener;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheItemState state) {
        // Each setter is dropped silently when cacheMap is null, which happens after onDestroy.
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    @Override
    public final void setSaved(String fromUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(fromUri, saved);
        }
    }

    @Override
    public final void setCurrent(String audioCacheFilename) {
        // An empty name does nothing, and the same name as currentFile returns early.
        if (audioCacheFilename.length() > 0) {
            if (cacheMap != null) {
                if (audioCacheFilename.equals(currentFile)) {
                    // We don't have anything to do
                    return;
                }
                // With a current file, its map is registered and saved before switching without
                // merging. For example, from "a.map" to "b.map", "a.map" is saved and the load of
                // "b.map" waits in pendingFile until that save reports.
                if (!(currentFile == null || currentFile.length() == 0)) {
                    // Save the current map before we change it
                    putCacheMap(currentFile, cacheMap);
                    saveCacheFor(currentFile);
                } else {
                    // There is no current file to save
                    switchCurrent(audioCacheFilename, true);
                    return;
                }
            }
            // Reached after saving the old file, or when cacheMap is null.
            switchCurrent(audioCacheFilename, false);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final boolean startDownload(String fromUri) {
        // Plain download without overwrite or autoplay; same result contract as enqueueDownload.
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean enqueueDownload(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        // Returns true when the URI is already pending, already present on disk, or newly handed
        // to the downloader. It returns false for a null or empty URI, a null map, or no network.
        boolean enqueued = false;

        if (!isPending(fromUri)) {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // The overwrite argument only decides whether this shortcut is tried.
                if (!overwrite && cacheMap.hasEntry(fromUri)) {
                    // Check that the path at least exists
                    final String toPath = cacheMap.getFilePath(fromUri);
                    // The entry counts as cached only if its file still exists. A missing file
                    // falls through to a fresh download.
                    if (new File(toPath).exists()) {
                        // The file is already downloaded and present; nothing needs to be done
                        enqueued = true;
                        // Mark the cacheItem ready
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                        // Broadcast the download finished
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }

                if (!enqueued) {
                    // Without a network the URI is not queued, its status is left as it was, and
                    // the result is false.
                    if (NetworkUtils.isAvailable()) {
                        // Mark the cacheItem queued for download
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);

                        // Make the directory if it doesn't exist
                        new File(cacheMap.getDirectory()).mkdirs();
                        // The target path comes from the map and is stored before the intent is
                        // built, so TO_PATH below reads it back.
                        final String path = cacheMap.makePath(fromUri);
                        // Set up the CacheItem
                        cacheMap.setPath(fromUri, path);

                        // Create an Intent to take to the Downloader
                        final Intent intent = new Intent(this, FileDownloader.class);
                        // Set up the artifact to download
                        intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI", fromUri);
                        // Set the path
                        intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        // Set the Accept header to required media types
                        intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.ACCEPT_HEADER", "audio/*");

                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // Records which map file was current when the download was queued. The
                        // downloader receiver compares this with currentFile to tell whether a
                        // later switch happened.
                        intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // The downloader is always sent OVERWRITE false, whatever the overwrite
                        // argument was.
                        intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<String>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra(
                                "com.Valratro.ManaqibNurulBurhanFull.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableTypes);

                        // Start the download
                        startService(intent);
                        // Marked pending right after the start, so a second enqueue of the same
                        // URI returns true without starting another download.
                        addPending(fromUri);

                        final Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Only a download that is started raises activeDownloads and enters the
                        // foreground; the receivers lower the count when it ends.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);

                        enqueued = true;
                    }
                }
            }
        } else {
            // Already in flight, so it counts as queued without a second start.
            enqueued = true;
        }

        return enqueued;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only sends a cancel request while the item is QUEUED or DOWNLOADING. Status, pending set
        // and counter are left to the downloader receiver's CANCELLED handling.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheItemState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheItemState.QUEUED ||
                    state == CacheItem.CacheItemState.DOWNLOADING) {
                // Ask the downloader to cancel
                final Intent intent = new Intent(
                        "com.Valratro.ManaqibNurulBurhanFull.FileDownloader.action.CANCEL",
                        null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI", fromUri);
                intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCached(final String fromUri) {
        // Returns true if an entry exists, false for a null or empty URI or a null map.
        boolean started = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Deletion is attempted only when the entry exists. The result is true whenever an
            // entry exists, even when its path is empty and nothing is done.
            if (cacheMap.hasEntry(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    // An existing file is deleted in the background and the map is updated in the
                    // callback. A missing file only updates the map, at once and without a
                    // broadcast.
                    if (new File(path).exists()) {
                        // Do the work off main thread
                        new FileDeleter(new FileDeleter.DeletionCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // After a successful delete the item is marked unsaved and READY,
                                // so it can be downloaded again.
                                if (success) {
                                    // Clean up the map, unless onDestroy has dropped it meanwhile
                                    if (cacheMap != null) {
                                        cacheMap.setSaved(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                                    }
                                    // Send local broadcast
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // Just update the map
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
                started = true;
            }
        }

        return started;
    }

    /**
     * Error with a message and the URI or filename it concerns; the removal listener, delete
     * callback and downloader error path use it.
     */
    final void broadcastFileError(String fileName, String error) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.ERROR_MESSAGE", error);
        localIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        // Loads another map file so its entries can be merged into the current map, and the file
        // deleted afterwards. The work finishes in AudioCacheLoaderReceiver under the
        // MERGE_AND_DELETE flag.
        if (fileName.length() > 0) {

            boolean notFound = false;
            // If we've already detected that the file doesn't exist, just return
            if (fileName != null && fileName.length() > 0) {
                final SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A file marked by markNotFound, because it was merged or was not found
                    // before, is not loaded again.
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                // The current file is never merged into itself.
                if (!fileName.equals(currentFile)) {
                    // Load the file for merging
                    // Cleanup happens when the loader reports back
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    intent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // When the map is null, getItem returns CacheItem.empty(), isCached and hasEntry return
        // false, and getFilePath returns an empty string.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(fromUri);
        }
        return cached;
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        boolean hasEntry = false;
        if (cacheMap != null) {
            hasEntry = cacheMap.hasEntry(fromUri);
        }
        return hasEntry;
    }

    @Override
    public final String getFilePath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(fromUri);
        }
        return path;
    }

    /**
     * Action that onStartCommand accepts but does nothing with.
     */
    public static interface ACTION {
        public final static String START = "com.Valratro.ManaqibNurulBurhanFull.AudioCache.action.START";
    }

    /**
     * Handles loader results. Plain loads are accepted only for currentFile; merge-and-delete
     * loads are handled by flag and clear no state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete branch: the loaded map becomes current after the old
                    // current map is merged into it, and the source file is then deleted.
                    if (intent.getBooleanExtra("com.Valratro.ManaqibNurulBurhanFull.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one
                        boolean didMerge = false;
                        // Needs a registered map under the loaded name and a name other than
                        // currentFile; otherwise nothing happens and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.removalListener = removalListener;
                                    newMap.statusListener = statusListener;
                                    // After the merge the loaded map takes over as current and is
                                    // registered under currentFile, so a later lookup or save of
                                    // that name uses the merged map.
                                    if (newMap != cacheMap && cacheMap != null) {
                                        newMap.merge(cacheMap);
                                    }
                                    cacheMap = newMap;
                                    putCacheMap(currentFile, cacheMap);
                                }
                                // Delete the merged file in the background
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeletionCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Marked and removed from the registry whether or not the file
                                // existed, so mergeAndDelete won't load this name again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                didMerge = true;
                            }
                        }
                        if (didMerge) {
                            // The merge counts as a change, so the next conditional save writes
                            // the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // A plain load for the current file. switchCurrent merges in the
                        // registered map if it differs from cacheMap, then clears the deferral and
                        // load state.
                        switchCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Bumped so that the loaded state is treated as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel and error reports only count for the load in flight; reports for any
                // other name are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge-and-delete source that is missing is remembered so it isn't tried again;
                // no broadcast is sent.
                if (intent.getBooleanExtra("com.Valratro.ManaqibNurulBurhanFull.extra.MERGE_AND_DELETE", false)) {
                    // A merge-and-delete file was not found; remember that
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are ignored, and loadingFile is left as it
                // is.
                if (!intent.getBooleanExtra("com.Valratro.ManaqibNurulBurhanFull.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight. Each of the three outcomes clears savingFile
     * and starts a deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A report for a name other than savingFile is ignored.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Note the save time of the file
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast locally that the map was saved
                    Intent localIntent = new Intent();
                    localIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(localIntent);

                    // Cleared before the deferred load, because loadFile would defer again while
                    // savingFile is non-empty.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save leaves lastSaveTime as it was, so hasUnsavedChanges stays true
                    // and a later conditional save tries again.
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater, which records downloads that finished for a map other than the current
     * one. KEY holds the source URI and PATH holds the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    String toPath = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.PATH");
                    
                    // Fires the caller's autoplay PendingIntent if it was sent along; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a download still pending lowers the counter. If the downloader receiver
                    // already removed it, only the DOWNLOADED broadcast is sent.
                    if (isPending(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileName, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileName, toPath);
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.KEY");
                // Cancel and error only clean up a URI that is still pending, then lower the
                // counter the same way as a success.
                if (fileName != null && fileName.length() > 0 && isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.KEY");
                if (fileName != null && fileName.length() > 0 && isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts: it updates item status, sends autoplay and progress,
     * tracks the pending set and counter, and hands downloads for another map to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.AUDIO_CACHE_FILENAME");
            // isCurrent compares the map file recorded when the download was enqueued with the map
            // in use now, so a map switch mid-download changes every branch below: events for
            // another map are applied here only if the current map already reports the URI as
            // cached. A cancelled or failed download leaves the pending set and the count either
            // way.
            final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is added to the pending set here as well, including a URI from
                    // another map that the current map reports as cached.
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        String path = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH");
                        // Mark the cache item downloading
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        addPending(fromUri);
                        // Broadcast the download is starting
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_DOWNLOADING);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            // Separate if, not else-if; the actions are distinct, so at most one of these branches
            // runs per broadcast.
            if ("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        final String path = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH");
                        // Mark the cacheItem downloaded
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below. A download queued for the current map
                        // counts even when it is no longer in the set.
                        boolean wasActive = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the download is finished
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        // Track the downloading counter
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download queued for another map also goes to AudioCacheUpdater, so that
                    // map gets the result. Its own SAVED broadcast then handles the pending set
                    // and counter if the URI is still pending.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            final Intent updaterIntent = new Intent(
                                    "com.Valratro.ManaqibNurulBurhanFull.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all the downloader's extras, including the autoplay ones,
                                // then sets the map file, key and path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Valratro.ManaqibNurulBurhanFull.extra.PATH", toPath);
                            // Started as a foreground service so the update can start while the
                            // app is in the background on API 26 and up.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        long progress = intent.getLongExtra("com.Valratro.ManaqibNurulBurhanFull.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.TO_PATH");
                        // Shows only the last path segment. For example, "/data/files/a.mp3" gives
                        // "a.mp3", "C:\dl\b.mp3" gives "b.mp3" through the backslash fallback, and
                        // "c.mp3" stays as it is.
                        String filename = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = path.substring(pos + 1);
                            } else {
                                filename = path;
                            }
                        }
                        // Byte counts are cast to int for the progress bar. When the downloader
                        // sends no total it defaults to 0.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so progress replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        // Mark the cache item cancelled
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    }
                    // Cleanup happens even when the status update above was skipped, so a
                    // cancelled download always leaves the pending set, and lowers the counter if
                    // it counted.
                    boolean wasActive = isCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        // Mark the cache item in error
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.Valratro.ManaqibNurulBurhanFull.extra.ERROR_MESSAGE");
                        // The downloader's error message is sent as ERROR_MESSAGE with the URI as
                        // EXTRA_FILE. When it is empty, the generic error with an empty file is sent
                        // instead.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastFileError(fromUri, errorMessage);
                        }
                    }
                    boolean wasActive = isCurrent || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
