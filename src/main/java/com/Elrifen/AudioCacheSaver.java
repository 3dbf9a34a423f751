package com.Elrifen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map registered under FILENAME to the file of that name in the app's files folder. */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground while it writes. NOTIFICATION_ID 2 keeps its notification apart
        // from the one AudioCacheUpdater shows as 3.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
        // Looked up before the cancel check; with no map registered under this name the result is
        // ERROR and the file is left alone.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (cache != null) {
            // MODE_PRIVATE replaces the file from its start, so a write that fails partway leaves
            // only part of the map in it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result ends the broadcast action: SAVED, CANCELLED or ERROR.
        Intent reply = new Intent("com.Elrifen.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Elrifen.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
