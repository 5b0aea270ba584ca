/*
 * Each Host clears the support library's local broadcast manager, records every cache and playlist
 * broadcast into received, and creates one AudioCacheService. start and runServices run each
 * started IntentService to its end on the test thread. They idle the main looper before and after
 * each service, so posted broadcasts land in order, and tests read them through last. serve starts
 * one HTTP server that every test in the run shares.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as Android plays it, for the tests and the example: it runs each service the
 * app starts until none is left, delivers the local broadcasts and records the app's own, and
 * serves tracks over HTTP on loopback.
 */
class Host {
    static final String CACHE = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.";
    static final String PLAYLIST = PlaylistManager.getPrefix() + "broadcast.";
    /**
     * Set once on the first serve call; the method is synchronized so two first calls can't start
     * two servers.
     */
    private static String base;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    final ServiceController<AudioCacheService> cache;

    Host() throws Exception {
        // A new application per test: drop the last test's broadcast manager and its receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field name is the support library's private one; if it differs, getDeclaredField
        // throws and no Host can be built.
        instance.setAccessible(true);
        instance.set(null, null);
        // Runs AsyncTask work inline on the calling thread, so it is done before a test's next
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + event);
        }
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PLAYLIST + event);
        }
        // Added so broadcasts carrying the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only created: no command runs until start is called or a test drives the controller
        // itself.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    /** Starts the cache service with the intent, then runs what it starts. */
    void start(Intent intent) {
        // Every start uses start ID 1.
        cache.withIntent(intent).startCommand(0, 1);
        runServices();
    }

    /** Runs each service started since, as Android would, until none is left. */
    void runServices() {
        idle();
        // Services started by a service are queued and picked up on a later pass, so the loop ends
        // only when a pass finds the queue empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            try {
                // The class comes from the intent's component, so only explicit intents can run
                // here; a class that isn't an IntentService fails the cast.
                Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last recorded broadcast with the action, or null. */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            // Overwrites on each match, so it ends on the most recent one.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /** The base URL of a loopback server: .mp3 paths are tracks, .html pages, the rest 404. */
    static synchronized String serve() throws IOException {
        if (base == null) {
            // Port 0 takes any free port, which is read back below for the base URL.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Every reply carries "audio " plus the path, even a 404; for /song.mp3 that is
                // "audio /song.mp3", 15 bytes.
                byte[] body = ("audio " + path).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        }
        return base;
    }
}
