package com.Elrifen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked saved and
 * DOWNLOADED with the file of PATH, and the cache file AUDIO_CACHE_FILENAME is written again.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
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
        // Only SET_DOWNLOADED is handled; any other action returns without a broadcast.
        if (intent == null || !"com.Elrifen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) { return; }
        String filename = intent.getStringExtra("com.Elrifen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Elrifen.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // When no map is registered, one is read from the file only for this update and is
            // never registered, so the change reaches the file alone.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file leaves the map empty. Any other read error goes to the outer
                // catch and gives ERROR.
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // No file yet: it is written with this item alone
                }
            }
            if (destroyed) {
                result = "CANCELLED";
            } else {
                // PATH has to be set. Only its last name is kept, because getItemPath rebuilds the
                // full path from the cache folder.
                cache.setFileName(key, new File(intent.getStringExtra("com.Elrifen.extra.PATH")).getName());
                cache.setSaved(key, true);
                // The status goes last, so a status listener of a registered map sees DOWNLOADED
                // only after the file name and the saved flag are in place.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cache.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.Elrifen.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, KEY and PATH among them.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
