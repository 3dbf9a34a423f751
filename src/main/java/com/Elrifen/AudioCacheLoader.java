package com.Elrifen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into the map registered under that
 * name, registering a new map when none is.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String result = "ERROR";
        // A "notfound_" flag for this file name in the AudioCacheService preferences answers
        // FILE_NOT_FOUND without opening the file, even when the file exists.
        if (getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else if (destroyed) {
            result = "CANCELLED";
        } else {
            try (InputStream in = openFileInput(filename)) {
                // Reading into a map that is already registered replaces only the items whose keys
                // are in the file; its other items stay.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A new map is registered only after its read succeeds, so a file that fails
                    // to parse registers nothing.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    cache.read(in);
                    AudioCacheService.registerCache(filename, cache);
                } else {
                    cache.read(in);
                }
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result ends the broadcast action: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
        Intent reply = new Intent("com.Elrifen.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Elrifen.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only handed back to the receivers; this service does nothing with
        // it.
        reply.putExtra("com.Elrifen.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Elrifen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
