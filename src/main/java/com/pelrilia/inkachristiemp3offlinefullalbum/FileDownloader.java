/*
 * Handles one request at a time on the worker thread: it refuses an existing target unless
 * OVERWRITE is set, opens an HTTP connection with an optional Accept header, rejects non-2xx codes
 * and listed media types, then streams the body into TO_PATH. Broadcasts go DOWNLOADING, then
 * PROGRESS at most every half second, then DOWNLOADED, CANCELLED or ERROR with a message, each
 * carrying all of the request's extras. A stop or an I/O failure removes the file.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and reports how it goes as FileDownloader local
 * broadcasts, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by onDestroy on the main thread; the copy loop checks it before every read.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    /**
     * Every event copies all of the request's extras, so a receiver can tell which request it
     * belongs to.
     */
    private Intent event(String name, Intent request) {
        return new Intent("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    private void sendError(Intent request, String message) {
        send(event("ERROR", request).putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA_KEY, message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.FROM_URI_EXTRA_KEY);
        File toFile = new File(request.getStringExtra(AudioCacheService.TO_PATH_EXTRA_KEY));
        // This check runs before any broadcast, so such a request sends only ERROR, never
        // DOWNLOADING.
        if (toFile.exists() && !request.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA_KEY, false)) {
            sendError(request, "File already exists: " + toFile);
            return;
        }
        send(event("DOWNLOADING", request));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.ACCEPT_HEADER_EXTRA_KEY);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request; a network failure here throws IOException and
            // goes to the catch below.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES_EXTRA_KEY);
            // Compares only the media type before any parameters, lowercased; e.g. "Text/HTML;
            // charset=UTF-8" becomes "text/html", so the list must hold lowercase entries to
            // match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }

            // -1 when the server gives no length, and PROGRESS then reports -1 as the total.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a report.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                // Ends at end of stream, where read returns -1, or as soon as a stop is seen
                // between chunks.
                for (int n; !this.stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // With chunks at 0, 200, 600 and 900 ms after the first, reports go out at 0
                    // and 600 ms only.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        send(event("PROGRESS", request)
                                .putExtra(AudioCacheService.PROGRESS_BYTES_EXTRA_KEY, done)
                                .putExtra(AudioCacheService.TOTAL_BYTES_EXTRA_KEY, total));
                    }
                }
            }
            // The streams are already closed by try-with-resources, so the partial file can be
            // deleted.
            if (this.stopped) {
                toFile.delete();
                send(event("CANCELLED", request));
            } else {
                send(event("DOWNLOADED", request));
            }
        } catch (IOException e) {
            // Any I/O failure, whether connecting or copying, removes the file before ERROR is
            // sent.
            toFile.delete();
            sendError(request, e.toString());
        } finally {
            // Runs for the early returns after connecting as well as for the exception path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
