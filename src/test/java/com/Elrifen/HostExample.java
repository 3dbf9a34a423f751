/*
 * Runnable example that drives the audio cache service, PlaylistManager and two UI controls under
 * Robolectric, and prints every broadcast they send. listen registers one receiver for the cache
 * and playlist broadcast actions. runHost acts as the system: it idles the main looper and then
 * runs each IntentService that some component started, repeating until none is left. send passes
 * one command to the cache service and then runs that loop. run reads the urls and playlist system
 * properties and steps through the cache, playlist and control scenarios in order.
 */
package com.Elrifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host: starts the services as Android would, runs each service that another one
 * starts, and places the two controls in an Activity. Run it as the README says, with -Durls=
 * (comma-separated audio URLs) and -Dplaylist= (a playlist file).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Prefixes that get a suffix appended, such as START or FROM_URI, to form the full action and
     * extra names sent to the services.
     */
    static final String CACHE = "com.Elrifen.AudioCache.broadcast.";
    static final String ACTION = "com.Elrifen.AudioCache.action.";
    static final String EXTRA = "com.Elrifen.extra.";
    /**
     * The rest of the code appends "action." or "broadcast." to this prefix to build playlist
     * intents and filter actions.
     */
    static final String PLAYLIST = PlaylistManager.ACTION_PREFIX;

    /** Records, and prints when asked, every broadcast of the cache service and the playlist manager. */
    static List<Intent> listen(boolean print) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PLAYLIST + "broadcast." + action);
        }
        // IntentFilter.match fails when the intent carries a category that the filter lacks, so
        // the default category is added to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new ArrayList<>();
        // The receiver is never unregistered, so the returned list keeps growing with each
        // delivered intent for as long as the application lives.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // A non-printing listener only records, which the tests use to check actions and
                // extras.
                if (!print) { return; }
                // Only the part after the last dot is printed:
                // "com.Elrifen.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED", and an extra
                // key "com.Elrifen.extra.FROM_URI" becomes "FROM_URI=…".
                StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }, filter);
        // Background work (FileDeleter) runs at once; its result arrives when the main looper is idled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return received;
    }

    /** The host loop: each service that another one started is created and run, until nothing is left. */
    static void runHost() {
        for (Intent intent; ; ) {
            // Idling first delivers the broadcasts and main-thread work left by the previous
            // service before the next started service is looked for.
            shadowOf(Looper.getMainLooper()).idle();
            // Started services are taken in the order they were started, and null means nothing is
            // waiting, which ends the loop.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) { return; }
            try {
                Class<? extends IntentService> service =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                // handleIntent runs onHandleIntent on this thread, so the service has finished its
                // work before destroy and the next pass of the loop.
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // Wrapped as an unchecked exception so that callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    static AudioCacheService startCacheService() {
        // The controller creates the service and delivers the START intent with flags 0 and start
        // id 1.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                new Intent(ACTION + "START")).create().startCommand(0, 1).get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.getService();
    }

    static void send(AudioCacheService service, String action, String extra, String value) {
        // The command goes to onStartCommand of the already running instance with start id 2, and
        // the extra key becomes, for example, "com.Elrifen.extra.FROM_URI".
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 2);
        runHost();
    }

    static void runPlaylistManager(Intent intent) {
        // Each intent gets a fresh manager instance, and the idle that follows delivers its
        // broadcasts to the listen receiver before the caller continues.
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // With no urls property, "".split(",") gives one empty string, so urls[0] is "" and the
        // scenario still runs.
        String[] urls = System.getProperty("urls", "").split(",");
        String playlist = System.getProperty("playlist", "");
        Context context = RuntimeEnvironment.getApplication();
        // Registered before any work so that every broadcast below is printed.
        listen(true);

        System.out.println("== Audio cache");
        AudioCacheService service = startCacheService();
        service.loadCache("example_cache", true);
        // loadCache is called on the instance directly, so runHost is needed to run whatever
        // services it started.
        runHost();
        for (String url : urls) {
            send(service, "DOWNLOAD", "FROM_URI", url);
        }
        // Repeating the first URL and then sending an empty one shows, through the printed
        // broadcasts, how a repeated URI and an empty URI are answered.
        send(service, "DOWNLOAD", "FROM_URI", urls[0]);
        send(service, "DOWNLOAD", "FROM_URI", "");
        System.out.println("item " + urls[0] + ": saved=" + service.isSaved(urls[0]) + " status=" + service.getItem(urls[0]).status
                + " path=" + service.getItemPath(urls[0]) + " key=" + service.getItemStorageKey(urls[0])
                + " folder=" + service.getCurrentPath());
        send(service, "SAVE_CACHE", "FILENAME", "example_cache");
        // An empty file name shows how LOAD_CACHE answers a missing name.
        send(service, "LOAD_CACHE", "FILENAME", "");
        send(service, "DELETE", "FROM_URI", urls[0]);
        System.out.println("after delete: has=" + service.hasItem(urls[0]) + " saved=" + service.isSaved(urls[0]));
        // A download for example_cache that ends after the service moved on to another cache file
        service.download(urls[0]);
        // Switching to other_cache before runHost means the pending download for example_cache
        // runs only after the switch.
        service.loadCache("other_cache", true);
        runHost();

        System.out.println("== Playlists");
        runPlaylistManager(PlaylistManager.createLoadIntent(context, playlist));
        // For a playlist "list.json" the expanded copy is written to "list.json.expanded.json".
        String expanded = playlist + ".expanded.json";
        // The four extras are resource ids of string arrays; the save flag and file name make the
        // expand also write the result.
        runPlaylistManager(new Intent(PLAYLIST + "action.EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, expanded));
        // currentPlaylist is a static field of AudioService, read here after the expand.
        System.out.println("current playlist: " + AudioService.currentPlaylist.tracks.size() + " tracks");
        runPlaylistManager(new Intent(PLAYLIST + "action.SAVE")
                .putExtra(PlaylistManager.EXTRA_FILENAME, expanded));
        // The service is passed only as a Context for reading the playlist status.
        System.out.println("readStatus=" + PlaylistManager.readStatus(service)
                + " isSaving=" + PlaylistManager.isSaving(service));
        // A cancel that arrives while a load is waiting to run
        IntentServiceController<PlaylistManager> manager = Robolectric.buildIntentService(
                PlaylistManager.class,
                PlaylistManager.createLoadIntent(context, playlist)).create();
        // The CANCEL reaches onStartCommand before handleIntent runs the queued load, so the load
        // starts with a cancel already received.
        manager.get().onStartCommand(new Intent(PLAYLIST + "action.CANCEL"), 0, 1);
        manager.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Controls");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        root.addView(recyclerView, new FrameLayout.LayoutParams(2 * DisplayUtils.getScreenWidth(activity),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the layout that sets the span count printed next.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("span count for 3 columns on a view twice the screen's width: " + layoutManager.getSpanCount());
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A checkbox preference whose title is long enough to need a second line");
        View row = preference.getView(null, root);
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        // Prints whether the bound title is held to a single line.
        System.out.println("title keeps to one line: " + (((TextView) row.findViewById(android.R.id.title)).getMaxLines() == 1));
    }
}
