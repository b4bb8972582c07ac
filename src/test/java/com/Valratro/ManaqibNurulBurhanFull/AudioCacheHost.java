package com.Valratro.ManaqibNurulBurhanFull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host: under Robolectric it does Android's part for the app and no more. It creates
 * AudioCacheService, binds to it and takes AudioCacheApi from the AudioCacheBinder; it creates
 * each service that the app starts and hands it the Intent; it runs the main looper and waits for
 * the background work. It prints every local broadcast that the app sends, the download
 * notification, each autoplay PendingIntent that is sent and what each call returns.
 *
 * Start: mvn -q test -Dtest=AudioCacheHost -Dcommands=FILE (see README.md for the commands).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    /**
     * The prefix of every extra; a command's NAME=value becomes EXTRA + NAME.
     */
    static final String EXTRA = "com.Valratro.ManaqibNurulBurhanFull.extra.";
    /**
     * The action of the autoplay PendingIntent. The receiver registered in start counts each time
     * it is sent.
     */
    static final String AUTOPLAY = "com.Valratro.ManaqibNurulBurhanFull.host.AUTOPLAY";
    Application application;
    ServiceController<AudioCacheService> controller;
    AudioCacheApi api;
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final List<String> notifications = new ArrayList<String>();
    int autoplays;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private String notification = "none";
    /**
     * One counter for all services, so each onStartCommand gets an id larger than any before it.
     */
    private int startId;
    /**
     * Set by the destroy command, so stop does not destroy the service a second time.
     */
    private boolean destroyed;

    @Test
    public void commands() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            run(line);
        }
    }

    /**
     * Creates the service, binds to it, and listens for what the app sends.
     */
    void start() throws Exception {
        application = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        final Intent bind = new Intent(application, AudioCacheService.class);
        // Registers onBind's result first, so Robolectric hands the service's own binder to
        // onServiceConnected.
        shadowOf(application).setComponentNameAndServiceForBindService(bind.getComponent(), controller.get().onBind(bind));
        application.bindService(bind, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The connection comes through the main looper, so api stays null until the settle
                // at the end of start runs it.
                api = ((AudioCacheBinder<AudioCacheApi>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                api = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric records the bind among the started services; a bind starts no command
        shadowOf(application).clearStartedServices();

        final IntentFilter filter = new IntentFilter();
        // Every public BROADCAST_ constant of the service is heard, so a new broadcast needs no
        // change here.
        for (Field field : AudioCacheService.class.getFields()) {
            if (field.getName().startsWith("BROADCAST_")) {
                filter.addAction((String) field.get(null));
            }
        }
        // The app adds CATEGORY_DEFAULT to what it sends, and a filter must list every category of
        // an Intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                System.out.println("broadcast " + describe(intent));
            }
        });
        // This receiver is index 0 and the progress one index 1; stop unregisters both.
        LocalBroadcastManager.getInstance(application).registerReceiver(receivers.get(0), filter);
        // Many PROGRESS broadcasts can reach the service in one main looper task, so the
        // notification is read after each of them too
        final IntentFilter progress = new IntentFilter("com.Valratro.ManaqibNurulBurhanFull.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showNotification();
            }
        });
        LocalBroadcastManager.getInstance(application).registerReceiver(receivers.get(1), progress);
        // A context receiver, not a local one, because a sent PendingIntent goes out as a system
        // broadcast that LocalBroadcastManager never sees.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplays++;
                System.out.println("autoplay sent");
            }
        }, new IntentFilter(AUTOPLAY), Context.RECEIVER_NOT_EXPORTED);
        settle();
    }

    /**
     * Lets the work end, then destroys the services and stops listening. LocalBroadcastManager
     * outlives a test in Robolectric, so receivers left behind would hear the next one.
     */
    void stop() throws Exception {
        settle();
        if (!destroyed) {
            controller.destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        }
    }

    /**
     * Runs one line of the command file: an AudioCacheApi call with its arguments, one of the
     * service's actions with NAME=value extras, "files" or "destroy". Then waits until the work
     * that it started has ended, or only runs what is ready when the line ends in " &".
     */
    void run(String line) throws Exception {
        // Blank lines and lines starting with # are skipped. Words split on any whitespace, so an
        // argument cannot hold a space.
        List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
        if (words.get(0).isEmpty() || words.get(0).startsWith("#")) {
            return;
        }
        System.out.println("> " + line.trim());
        // A trailing & only runs what is ready, so the next line can act while work is still going
        // on, such as a cancel during a download.
        final boolean wait = !words.get(words.size() - 1).equals("&");
        final String command = words.remove(0);
        words = words.subList(0, wait ? words.size() : words.size() - 1);
        if (command.equals("files")) {
            for (File file : application.getFilesDir().listFiles()) {
                System.out.println(file.getName() + " " + file.length() + " bytes");
            }
        } else if (command.equals("destroy")) {
            controller.destroy();
            destroyed = true;
        } else if (command.equals(command.toUpperCase())) {
            final Intent intent = new Intent(application, AudioCacheService.class)
                    .setAction("com.Valratro.ManaqibNurulBurhanFull.AudioCache.action." + command);
            for (String extra : words) {
                // Each word must hold '='. It is split at the first one, so a value may itself
                // contain '='.
                final String name = extra.substring(0, extra.indexOf('='));
                final String value = extra.substring(extra.indexOf('=') + 1);
                // The value is ignored; the extra always carries the host's autoplay
                // PendingIntent.
                if (name.equals("AUTOPLAY_INTENT")) {
                    intent.putExtra(EXTRA + name, autoplayIntent());
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(EXTRA + name, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(EXTRA + name, value);
                }
            }
            application.startService(intent);
        } else {
            call(command, words);
        }
        if (wait) {
            settle();
        } else {
            step();
        }
    }

    private void call(String name, List<String> arguments) throws Exception {
        for (Method method : AudioCacheApi.class.getMethods()) {
            // Matched by name and argument count only, so of two overloads with the same count,
            // the first one getMethods returns is called.
            if (method.getName().equals(name) && method.getParameterCount() == arguments.size()) {
                final Object[] values = new Object[arguments.size()];
                for (int i = 0; i < values.length; i++) {
                    final Class<?> type = method.getParameterTypes()[i];
                    final String text = arguments.get(i);
                    if (type == boolean.class) {
                        values[i] = Boolean.parseBoolean(text);
                    } else if (type == int.class) {
                        values[i] = Integer.parseInt(text);
                    } else if (type == CacheItem.CacheItemState.class) {
                        values[i] = CacheItem.CacheItemState.valueOf(text);
                    } else if (type == PendingIntent.class) {
                        // The word null gives null; any other word gives the host's autoplay
                        // PendingIntent.
                        values[i] = text.equals("null") ? null : autoplayIntent();
                    } else {
                        // A String parameter takes the word as it is, so "null" is passed as text.
                        values[i] = text;
                    }
                }
                // An exception thrown by the call arrives wrapped in InvocationTargetException and
                // ends the run.
                final Object result = method.invoke(api, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + result);
                }
                return;
            }
        }
        System.out.println("unknown command: " + name);
    }

    PendingIntent autoplayIntent() {
        // The same request code and Intent give back an equal PendingIntent each time.
        return PendingIntent.getBroadcast(application, 0,
                new Intent(AUTOPLAY).setPackage(application.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Waits until the main looper, the started services and the background threads have had
     * nothing to do twice in a row, a little apart, so work handed between threads is not missed.
     */
    void settle() throws Exception {
        final ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 60 s, so a stuck job fails the run instead of hanging it.
        final long end = System.nanoTime() + 60_000_000_000L;
        // Needs two quiet rounds in a row, because a background task can finish just after one
        // check and post its result to the main looper.
        for (int quiet = 0; quiet < 2; ) {
            // Read before step, so a task that finishes during step still makes this round count
            // as busy.
            final boolean busy = background.getActiveCount() > 0;
            quiet = step() || busy ? 0 : quiet + 1;
            if (System.nanoTime() > end) {
                throw new IllegalStateException("still busy after 60 s");
            }
            // Polls every 2 ms while threads are working and every 20 ms once they are idle.
            Thread.sleep(busy ? 2 : 20);
        }
    }

    /**
     * Runs what is ready on the main looper and hands each started service its Intent, as Android
     * would; true when there was anything to do.
     */
    boolean step() throws Exception {
        boolean busy = false;
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task at a time so the notification is read between tasks and no state in
        // between is missed.
        while (!looper.isIdle()) {
            looper.runOneTask();
            showNotification();
            busy = true;
        }
        // Robolectric records startService calls instead of running them; each recorded Intent is
        // delivered here in order.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; busy = true) {
            final String name = intent.getComponent().getClassName();
            // AudioCacheService is the controller's instance. Any other service is created on its
            // first start and then kept, one per class, even after it calls stopSelf.
            Service service = name.equals(AudioCacheService.class.getName()) ? controller.get() : services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            showNotification();
        }
        return busy;
    }

    private void showNotification() {
        final Notification shown = shadowOf(application.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        // One line of text and progress, such as "text 40/100", or "none" when nothing is shown.
        final String now = shown == null ? "none" : shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        // Only a change is printed and recorded, so reading after every task adds no repeats.
        if (!now.equals(notification)) {
            notification = now;
            notifications.add(now);
            System.out.println("notification " + now);
        }
    }

    static String describe(Intent intent) {
        // The last segment of the action, then each extra's last segment and value, sorted by full
        // key: SAVED with a KEY extra of x prints "SAVED KEY=x".
        final StringBuilder text = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<String>(extras.keySet())) {
                text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
