package com.Elrifen;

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
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports each step through local
 * broadcasts that carry the request's extras. The file only appears at TO_PATH once it is complete.
 */
public class FileDownloader extends IntentService {

    /** Time between two PROGRESS broadcasts of the same download. */
    private static final long PROGRESS_INTERVAL_MILLISECS = 200;

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        File target = new File(intent.getStringExtra("com.Elrifen.extra.TO_PATH"));
        // An existing target without OVERWRITE counts as DOWNLOADED at once: no request is made
        // and no PROGRESS is sent.
        if (!intent.getBooleanExtra("com.Elrifen.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // "a.mp3" is downloaded as "a.mp3.part" and renamed only when complete, so a broken
        // download never sits at TO_PATH.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.Elrifen.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.Elrifen.extra.ACCEPT_HEADER");
            if (accept != null) { connection.setRequestProperty("Accept", accept); }
            int code = connection.getResponseCode();
            // Only 2xx codes are accepted. The early returns here and below happen before the part
            // file is created.
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Elrifen.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared, lowercased: "Audio/MPEG; charset=x" is
            // looked up as "audio/mpeg", so the list has to hold lowercase types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // total is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong(), loaded = 0, lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // destroyed is checked before each read, so a cancel takes effect between buffers;
                // a read that is waiting for data is not interrupted.
                for (int count; !destroyed && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    loaded += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always sends a PROGRESS.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        broadcastProgress(intent, loaded, total);
                    }
                }
            }
            if (destroyed) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // One more PROGRESS after the loop, so receivers see the final count even when the
            // last buffer came within 200 ms of the previous report.
            broadcastProgress(intent, loaded, total);
            if (!part.renameTo(target)) { throw new IOException("Unable to move the download to " + target); }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Covers a failed rename as well, so no part file is left behind on any error.
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Also runs on the early returns for a bad status code or content type.
            if (connection != null) { connection.disconnect(); }
        }
    }

    private void broadcastProgress(Intent request, long loaded, long total) {
        // The request is copied, so the progress extras never pile up on the request itself.
        broadcast("PROGRESS", new Intent(request)
                .putExtra("com.Elrifen.extra.PROGRESS_BYTES", loaded)
                .putExtra("com.Elrifen.extra.TOTAL_BYTES", total));
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", new Intent(request).putExtra("com.Elrifen.extra.ERROR_MESSAGE", message));
    }

    /** Sends the broadcast of the given kind with the extras of the request. */
    private void broadcast(String kind, Intent request) {
        Intent intent = new Intent("com.Elrifen.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes along, so a receiver can match each broadcast to its
        // request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
