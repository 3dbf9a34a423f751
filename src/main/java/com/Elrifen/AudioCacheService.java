/*
 * Keeps one active AudioCacheMap per service instance, plus a static registry of maps keyed by
 * cache file name, and drives three helper services around it: FileDownloader fetches audio files,
 * AudioCacheSaver writes a map and AudioCacheLoader reads one. AudioCacheUpdater is a fourth
 * helper that records downloads meant for a cache file that is not active. Each helper reports
 * back through local broadcasts, which four inner receivers turn into status changes on the active
 * map and into the service's own AudioCache broadcasts. A pending-download set and foregroundCount
 * rise together when a download starts and fall together when it ends; at zero the service saves
 * if anything changed and leaves the foreground. The lastActivityTime versus lastSaveTime
 * comparison decides whether a save is needed, while savingFilename and loadingFilename keep a
 * second save or load of the same name from starting.
 */
package com.Elrifen;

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
 * Works both as a bound service, where onBind hands out a ServiceBinder around this instance, and
 * as a started service driven by the action strings in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheManager {

    /** Caches mapped to their different filenames. */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name under which the active map is registered and saved. It stays empty until loadCache
     * runs, and it serves as the default name for SAVE_CACHE and LOAD_CACHE. It is also sent with
     * each download so results can be matched back to the map that asked for them.
     */
    String currentFilename = "";
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Start time of the last completed save, time of the last cache change and start time of the
     * save in progress.
     */
    private long lastSaveTime = 0, lastActivityTime = 0, saveStartTime = 0;
    /**
     * Name of the save in flight. startSave refuses a second save under the same name, and saver
     * results for any other name are ignored. It is reset to empty when a save ends, in onCreate
     * and in onDestroy.
     */
    private String savingFilename;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onCreate
     * registers only the null ones, and onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * loadingFilename names the load in flight and filters loader results the same way
     * savingFilename filters saver results. pendingFilename, when non-empty, is loaded as soon as
     * the current save finishes, fails or is cancelled.
     */
    private String loadingFilename, pendingFilename = "";
    /**
     * Receives each item status change, when non-null, after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheManager.StatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the start notification and later progress updates all modify the
     * same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads currently holding the foreground notification. It is never allowed below zero:
     * each decrement site clamps it to 0 before stopping the foreground.
     */
    private int foregroundCount;
    /**
     * URIs with a download in flight. The set is set back to null whenever its last entry is
     * removed, which is why every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to every map this service makes active. It turns delete results into a DELETED
     * broadcast or an ERROR broadcast carrying the file path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean _isSuccess) {
            if (_isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /** The cache map currently in use. */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Every item status change counts as cache activity. Updating lastActivityTime makes
     * hasNewerChanges true, so the next saveIfChanged writes the map.
     */
    private CacheManager.StatusListener itemStatusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String _key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Elrifen.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name string, so receivers can rebuild it with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.Elrifen.extra.STATUS", status.name());
            intent.putExtra("com.Elrifen.extra.FILE", _key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(_key, status);
            }
        }
    };

    /**
     * Size argument given to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Every call bumps the count and posts under the same notification id, so repeated downloads
     * replace one notification. Each call has to be balanced by one decrement in a receiver, or
     * the notification never goes away.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The registry is static, so it is shared by all instances and outlives a destroyed service. A
     * null or empty key is ignored, and a null cache removes the entry: registerCache("a", null)
     * drops "a".
     */
    public static void registerCache(String _key, AudioCacheMap _cache) {
        if (_key == null || _key.length() <= 0) { return; }
        // ConcurrentHashMap lets registry lookups run from other threads while the service changes
        // it.
        if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
        if (cacheMaps == null) { return; }
        if (_cache != null) {
            cacheMaps.put(_key, _cache);
        } else {
            cacheMaps.remove(_key);
        }
    }

    /**
     * Marks a cache file as not found in the private preferences file "AudioCacheService", under
     * the key "notfound_" plus the name; for example "x" is stored as notfound_x = true. apply()
     * writes to disk asynchronously.
     */
    private static void storeNotFound(Context _context, String _key) {
        if (_key == null || _key.length() <= 0) { return; }
        SharedPreferences preferences = _context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) { return; }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + _key, true);
        editor.apply();
    }

    /**
     * Does nothing for an empty name, a null map or a save already running under the same name.
     * saveStartTime is taken here so that a successful SAVED can move lastSaveTime to the moment
     * the save began.
     */
    private void startSave(String _key, AudioCacheMap _cache) {
        if (_key == null || _key.length() <= 0 || _cache == null) { return; }
        if (!_key.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map has to be reachable by that
            // name through the static registry before the saver starts.
            registerCache(_key, _cache);
            intent.putExtra("com.Elrifen.extra.FILENAME", _key);
            savingFilename = _key;
            saveStartTime = System.currentTimeMillis();
            // Because the saver is launched with startForegroundService, on Android 8 and later it
            // must enter the foreground soon after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Returns null for a null or empty key, before the first registration, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache(String _key) {
        if (_key == null || _key.length() <= 0 || cacheMaps == null) { return null; }
        return cacheMaps.get(_key);
    }

    /**
     * Saves under currentFilename. startSave ignores an empty name, so nothing is written before
     * the first loadCache.
     */
    private void saveIfChanged() {
        if (!hasNewerChanges()) {
            return;
        }
        startSave(currentFilename, cacheMap);
    }

    private void broadcastAlreadyInCache(String from_uri, String file_folder_path) {
        Intent intent = new Intent();
        intent.setAction("com.Elrifen.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Elrifen.extra.FROM_URI", from_uri);
        intent.putExtra("com.Elrifen.extra.TO_PATH", file_folder_path);
        broadcastManager.sendBroadcast(intent);
    }

    /** True when the cache changed after the last completed save. */
    private boolean hasNewerChanges() {
        // Both times start at 0, so a fresh service reports no changes. If activity is at 5000 and
        // the last save started at 4000, this is true; a save started at 6000 and completed sets
        // lastSaveTime to 6000, making it false until the next change.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android 8 and later. The
     * notification is ongoing and alerts only once, so the frequent progress notify calls stay
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set keeps one entry per key, so adding a key twice is harmless. Callers decide about
     * foregroundCount before calling this, because afterwards isPending is already true.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Also registers the active map under the given name through startSave, so one map can end up
     * registered under several names.
     */
    final void saveCache(String _cache_save_file_name) { startSave(_cache_save_file_name, cacheMap); }

    /**
     * Like the two setters below, this does nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String from_uri, String file_folder_path) {
        Intent intent = new Intent();
        intent.setAction("com.Elrifen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Elrifen.extra.FROM_URI", from_uri);
        intent.putExtra("com.Elrifen.extra.TO_PATH", file_folder_path);
        broadcastManager.sendBroadcast(intent);
    }

    /** Switches to the cache map of the given file, creating and loading it when it is not registered yet. */
    final void loadCache(String filename, boolean _createIfNotFound) {
        // A registered map is reused; otherwise a new one is made active and filled asynchronously
        // by the loader.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The fresh map is registered before the load starts, so a second loadCache for the
            // same name finds it instead of creating another.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cacheMap.statusListener = itemStatusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            // Maps in the static registry may carry no listeners, because onDestroy clears them,
            // so this service's listeners are attached before the map becomes active.
            cache.deleteListener = cacheListener;
            cache.statusListener = itemStatusListener;
            // The map active until now is passed to mergeCacheMap of the found map before the
            // switch. Nothing is merged when both are the same object.
            if (_createIfNotFound && cacheMap != null && cache != cacheMap) {
                cache.mergeCacheMap(cacheMap);
            }
            cacheMap = cache;
        }
        // Set in both branches. Downloads started after this carry the new name, and later saves
        // go to it.
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * handed to FileDownloader. It returns false with no map, an empty URI, or no connectivity.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // isPending is false for a null URI, so a null value moves on to the check below.
        if (isPending(from_uri)) { return true; }
        if (cacheMap == null || from_uri == null || from_uri.length() <= 0) { return false; }
        if (!overwrite && cacheMap.isSaved(from_uri)) {
            String file_folder_path = cacheMap.getItemPath(from_uri);
            // An entry flagged as saved whose file has disappeared falls through to a fresh
            // download.
            if (new File(file_folder_path).exists()) {
                cacheMap.setStatus(from_uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(from_uri, file_folder_path);
                return true;
            }
        }
        // Connectivity is checked only after the cache lookup, so a cached file still succeeds
        // while offline.
        if (!ConnectivityChecker.isConnected()) { return false; }
        cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
        File cacheFolder = new File(cacheMap.getFolderPath());
        cacheFolder.mkdirs();
        // The new file name is stored before getItemPath is read for TO_PATH, so the downloader
        // writes to the path the map now reports.
        String fileName = cacheMap.createFileName(from_uri);
        cacheMap.setFileName(from_uri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Elrifen.extra.FROM_URI", from_uri);
        intent.putExtra("com.Elrifen.extra.TO_PATH", cacheMap.getItemPath(from_uri));
        intent.putExtra("com.Elrifen.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Elrifen.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this with currentFilename when results arrive. If the
        // active cache changed in the meantime, a finished download is forwarded to
        // AudioCacheUpdater.
        intent.putExtra("com.Elrifen.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.Elrifen.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.Elrifen.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.Elrifen.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.Elrifen.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // The foreground notification and the count go up only for a download that really starts.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // addPending follows in the same call. When the DOWNLOADING broadcast is handled later,
        // the key is already pending and foregroundCount is not raised a second time.
        startService(intent);
        addPending(from_uri);
        return true;
    }

    /**
     * Returns an empty string after onDestroy.
     */
    public final String getCurrentPath() {
        return cacheMap != null ? cacheMap.getFolderPath() : "";
    }

    /**
     * Ignores a null or empty name and a name already loading. The result comes back through
     * AudioCacheLoaderReceiver, which makes the map active through loadCache.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) { return; }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Elrifen.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Starting the load satisfies a queued request for the same name, so that request is
        // cleared.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    final void broadcastDeleted(String from_uri, String file_folder_path) {
        Intent intent = new Intent();
        intent.setAction("com.Elrifen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Elrifen.extra.FROM_URI", from_uri);
        intent.putExtra("com.Elrifen.extra.TO_PATH", file_folder_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Changes only the saved flag. No file is deleted or downloaded.
     */
    public final void setItemEnabled(String key, boolean enabled) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, enabled);
        }
    }

    /**
     * The FILE extra is empty and there is no message, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Elrifen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Elrifen.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String from_uri, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.Elrifen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Elrifen.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.Elrifen.extra.FILE", from_uri);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String key) { return startDownload(key, false, false, null); }

    /**
     * Returns false when there is no map, the key is empty, the device is offline or the item is
     * not marked saved. Otherwise it returns true, but the deletion itself runs asynchronously and
     * reports through broadcasts.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) { return false; }
        if (!ConnectivityChecker.isConnected() || !cacheMap.isSaved(key)) { return false; }
        final String path = cacheMap.getItemPath(key);
        // The map is captured so the callback updates the map that owned the item, even if
        // cacheMap is switched or cleared before deletion ends.
        final AudioCacheMap map = cacheMap;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onResult(boolean _isSuccess) {
                        // The entry is reset only after a successful delete. On failure it stays
                        // saved and an ERROR with the path is broadcast.
                        if (_isSuccess) {
                            map.setSaved(key, false);
                            map.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                cacheMap.setSaved(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no active map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isSaved(String key) {
        if (cacheMap != null) {
            return cacheMap.isSaved(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        }
        return "";
    }

    public final String getItemStorageKey(String key) {
        if (cacheMap != null) {
            return cacheMap.getStorageKey(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Elrifen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Elrifen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Elrifen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Elrifen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before anything that broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android 8 and later, and the builder's "audio_cache" id needs one
        // there. Low importance and a secret lockscreen visibility keep it quiet and hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Replaces a missing map or the shared EMPTY map with a private one, so item updates never
        // go into the shared map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // The field initializer gives the map only a delete listener, so the status listener is
        // attached here.
        cacheMap.statusListener = itemStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Elrifen.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Elrifen.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Elrifen.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Elrifen.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Elrifen.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Elrifen.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Elrifen.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Elrifen.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // After the service is created again, no earlier save is treated as still running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Elrifen.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Elrifen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Elrifen.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Elrifen.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no earlier load is treated as still running.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Elrifen.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Elrifen.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Elrifen.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so helper results that arrive later, including the result
        // of the final save below, are not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveIfChanged lets the final save start even when a save under
            // the same name was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Persists changes made since the last completed save.
        saveIfChanged();
        if (cacheMap != null) {
            // The map stays in the static registry, so the listeners are cleared to stop it
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.Elrifen.AudioCache.action.START")) {
            if (action.equals("com.Elrifen.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                // Example: SAVE_CACHE with no FILENAME while "main" is active saves "main". When
                // both are empty, startSave receives an empty or null name and returns.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only
                // when hasNewerChanges is true.
                if (!intent.getBooleanExtra("com.Elrifen.extra.ONLY_IF_CHANGED", false) || hasNewerChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.Elrifen.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                loadFile((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0
                        ? currentFilename : filename);
            } else if (!action.equals("com.Elrifen.AudioCache.action.SET_ITEM")) {
                // Extras map directly onto startDownload. A missing OVERWRITE or AUTOPLAY defaults
                // to false.
                if (action.equals("com.Elrifen.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.Elrifen.extra.FROM_URI"),
                            intent.getBooleanExtra("com.Elrifen.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.Elrifen.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.Elrifen.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.Elrifen.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.Elrifen.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Gets the outcome of downloads recorded into a cache file that was not active. These results
     * release the pending entry and foreground count exactly as the downloader's own results do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /** Handles the results of AudioCacheUpdater. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Elrifen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Elrifen.extra.KEY");
                if (key == null || key.length() <= 0) { return; }
                String path = intent.getStringExtra("com.Elrifen.extra.PATH");
                // The autoplay extras arrive here because FileDownloaderReceiver copies all of the
                // downloader's extras into the updater intent.
                if (intent.getBooleanExtra("com.Elrifen.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.Elrifen.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException _e) {
                            // Ignored: the autoplay intent was cancelled
                        }
                    }
                }
                // Only a key this instance tracked lowers the count. Example: with two counted
                // downloads, the first result leaves 1 and the notification stays; the second
                // reaches 0, saves if changed and removes the notification.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A download this instance did not track is still announced, but nothing is
                    // counted.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.Elrifen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Elrifen.extra.KEY");
                if (key == null || key.length() <= 0) { return; }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.Elrifen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Elrifen.extra.KEY");
                if (key == null || key.length() <= 0) { return; }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /** Handles the results of AudioCacheLoader; a merge-and-delete load is merged into the current cache map. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles two kinds of load: a normal load that switches the active map, and a
            // merge-and-delete load that folds another file's map into the active one.
            if ("com.Elrifen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFilename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                if (loadFilename == null || loadFilename.length() <= 0) { return; }
                if (intent.getBooleanExtra("com.Elrifen.extra.MERGE_AND_DELETE", false)) {
                    // Merging a file into itself is skipped.
                    if (loadFilename == null || loadFilename.length() <= 0 ||
                            loadFilename.equals(currentFilename)) { return; }
                    AudioCacheMap cache = getCache(loadFilename);
                    if (cache == null) { return; }
                    if (cache != null) {
                        cache.deleteListener = cacheListener;
                        cache.statusListener = itemStatusListener;
                        if (cache != cacheMap && cacheMap != null) {
                            // The active map is merged into the loaded one, which then takes over
                            // as the active map.
                            cache.mergeCacheMap(cacheMap);
                        }
                        cacheMap = cache;
                        // Registering under currentFilename makes the merged map the active name's
                        // entry; the old name's entry is removed further down.
                        registerCache(currentFilename, cacheMap);
                    }
                    // The merged-away file is deleted from the app's private files directory.
                    // Whether the delete succeeds is ignored.
                    File savedFile = getFileStreamPath(loadFilename);
                    final String filePath = savedFile.getAbsolutePath();
                    if (savedFile.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onResult(boolean isSuccess) { }
                        });
                        deleter.execute(filePath);
                    }
                    // The old name is recorded as not found, together with the file deletion and
                    // the registry removal below.
                    storeNotFound(AudioCacheService.this, loadFilename);
                    if (loadFilename != null && loadFilename.length() > 0 &&
                            cacheMaps != null) {
                        cacheMaps.remove(loadFilename);
                    }
                    // Marks the merge as a change, so the next saveIfChanged writes the merged map
                    // under currentFilename.
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(loadFilename);
                } else if (loadFilename.equals(currentFilename) || loadFilename.equals(loadingFilename)) {
                    // Passing true merges the map active until now into the loaded one before it
                    // becomes active.
                    loadCache(loadFilename, true);
                    if (loadFilename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(loadFilename);
                    // Cleared only after loadCache, so loadCache and the checks above still see
                    // the loading name.
                    loadingFilename = "";
                }
            } else if ("com.Elrifen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFilename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                // Only the load in flight is announced as cancelled. After that, the same name can
                // be loaded again.
                if (loadFilename != null && loadFilename.equals(loadingFilename)) {
                    broadcastCancelled(loadFilename);
                    loadingFilename = "";
                }
            } else if ("com.Elrifen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFilename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                // A missing file in a merge-and-delete load is only recorded. A missing file in
                // the current load becomes a generic ERROR broadcast.
                if (intent.getBooleanExtra("com.Elrifen.extra.MERGE_AND_DELETE", false)) {
                    storeNotFound(AudioCacheService.this, loadFilename);
                    return;
                }
                if (loadFilename != null && loadFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.Elrifen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFilename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                // Errors in merge-and-delete loads are silent.
                if (intent.getBooleanExtra("com.Elrifen.extra.MERGE_AND_DELETE", false)) { return; }
                if (loadFilename != null && loadFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes the save named in savingFilename and then starts any queued load, whatever the
     * outcome of the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /** Handles the results of AudioCacheSaver and then starts a pending load. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Elrifen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFilename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                // Results for any name other than the save in flight are dropped, for example a
                // save started before onCreate reset savingFilename.
                if (saveFilename == null || !saveFilename.equals(savingFilename)) { return; }
                // lastSaveTime is the time the save started, so activity that happened while the
                // save was running still counts as a newer change.
                lastSaveTime = saveStartTime;
                Intent saveIntent = new Intent();
                saveIntent.setAction("com.Elrifen.AudioCache.broadcast.SAVED");
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra("com.Elrifen.extra.FILENAME", saveFilename);
                broadcastManager.sendBroadcast(saveIntent);
                savingFilename = "";
                // A load queued while the save ran starts only now, so it cannot replace the map
                // while the map is being written.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.Elrifen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // newer.
                String saveFilename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                if (saveFilename != null && saveFilename.equals(savingFilename)) {
                    broadcastCancelled(saveFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.Elrifen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFilename = intent.getStringExtra("com.Elrifen.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged.
                if (saveFilename != null && saveFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts, and owns most of
     * the pending-set and foreground bookkeeping.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /** Updates the cache map from FileDownloader broadcasts. Finished downloads that belong
         * to another cache file are handed over to AudioCacheUpdater. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.Elrifen.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file that is still active.
            // Otherwise a result is applied only when the active map already contains the key.
            boolean fileNamesMatch =
                    cacheFilename != null
                            && cacheFilename.equals(currentFilename);
            if ("com.Elrifen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.Elrifen.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                // Example: a download starts while "a" is active and "b" is loaded before it
                // reports. DOWNLOADING updates "b" only if "b" already has that URI.
                if (fileNamesMatch || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.Elrifen.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // The key is marked pending when the download starts, even for downloads not
                    // started through startDownload, and such a download is counted here.
                    if (!isPending(key)) { foregroundCount++; }
                    // Called after the isPending test above, so a download counted by
                    // startDownload is not counted a second time.
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Elrifen.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Elrifen.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.Elrifen.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // Both blocks below can run for one broadcast. When the file name differs but the
            // active map has the key, the active map is updated and AudioCacheUpdater also records
            // the download into the named file.
            if ("com.Elrifen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.Elrifen.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (fileNamesMatch || cacheMap.contains(key)) {
                    final String path = intent.getStringExtra("com.Elrifen.extra.TO_PATH");
                    cacheMap.setSaved(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.Elrifen.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.Elrifen.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException _e) {
                                // Ignored: the autoplay intent was cancelled
                            }
                        }
                    }
                    // This is read before the key leaves the pending set, so the count drops only
                    // for a download that this instance was tracking.
                    boolean foregroundRequired = isPending(key);
                    // Removing the key here means the matching updater result finds it no longer
                    // pending and does not lower the count again.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (foregroundRequired) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads of another cache file are recorded by AudioCacheUpdater
                if (!fileNamesMatch) {
                    // A forward happens only when the cache file name, key and path are all
                    // non-empty.
                    String path = intent.getStringExtra("com.Elrifen.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                        // The updater receives every extra from the downloader's broadcast,
                        // autoplay ones included, with KEY, PATH and the cache file name set
                        // explicitly. It is started as a foreground service.
                        Intent saveIntent = new Intent("com.Elrifen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            saveIntent.putExtras(intent.getExtras());
                        }
                        saveIntent.putExtra("com.Elrifen.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        saveIntent.putExtra("com.Elrifen.extra.KEY", key);
                        saveIntent.putExtra("com.Elrifen.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                    }
                }
            }
            // Progress changes only the notification, never the map.
            if ("com.Elrifen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.Elrifen.extra.FROM_URI");
                if (from == null || from.length() <= 0) { return; }
                if (!fileNamesMatch && !cacheMap.contains(from)) { return; }
                long dataLoaded = intent.getLongExtra("com.Elrifen.extra.PROGRESS_BYTES", 0);
                long absoluteSize = intent.getLongExtra("com.Elrifen.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.Elrifen.extra.TO_PATH");
                // Keeps the last path segment: "/data/a/song.mp3" becomes "song.mp3", and
                // "C:\a\b.mp3" becomes "b.mp3". A path with no separator is kept whole.
                if (path == null) {
                    path = "";
                } else {
                    int lastIndex = path.lastIndexOf('/');
                    if (lastIndex < 0) {// Windows path:
                        lastIndex = path.lastIndexOf('\\');
                    }
                    if (lastIndex >= 0) {
                        path = path.substring(lastIndex + 1);
                    }
                }
                // If TOTAL_BYTES is missing, both values are 0, and the notification then shows no
                // progress bar.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) absoluteSize, (int) dataLoaded, false)
                                .build();
                // The same id as the foreground notification, so this updates it in place.
                notificationManager.notify(
                        R.id.audio_download_notification, notification);
            }
            // The status becomes CANCELLED, and a tracked key releases its pending entry and
            // count.
            if ("com.Elrifen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Elrifen.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (!fileNamesMatch && !cacheMap.contains(key)) { return; }
                cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // The status becomes ERROR. The broadcast carries the downloader's message when one is
            // given, or else is the generic error.
            if ("com.Elrifen.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Elrifen.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (!fileNamesMatch && !cacheMap.contains(key)) { return; }
                cacheMap.setStatus(key, CacheItem.Status.ERROR);
                String error_message = intent.getStringExtra("com.Elrifen.extra.ERROR_MESSAGE");
                if (error_message != null && error_message.length() > 0) {
                    broadcastErrorMessage(key, error_message);
                } else {
                    broadcastError();
                }
                // Same release as a cancel: a key this instance tracked leaves the set and lowers
                // the count, with a save and stopForeground at zero.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
