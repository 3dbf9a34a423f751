/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus written
 * both to a volatile field and to private shared preferences, so static helpers such as isLoading
 * can read it from other components. The latest loaded or expanded playlist sits in a static
 * field; expand and save work on it, so a successful load or expand must come before them. Cancel
 * intents are acted on in onStartCommand, on the main thread, where they flag a loader or expander
 * busy on the worker thread.
 */
package com.Elrifen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{

	public static final String ACTION_PREFIX = "com.Elrifen.Audioplayer_1608112180_315e0fca42.PlaylistManager.";


	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	public static final String EXTRA_FILENAME = "com.Elrifen.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Elrifen.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Elrifen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Elrifen.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Elrifen.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Elrifen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Elrifen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Elrifen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.Elrifen.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	/**
	 * One day; a load intent that leaves out the max-age extra rejects playlist files older than
	 * this.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static so it outlives each service instance; set only after a successful load or expand, or
	 * through setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static Playlist getLastPlaylist() { return lastPlaylist; }

	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

	/**
	 * Set on the main thread and read on the worker thread, hence volatile; once true it stays
	 * true for this instance.
	 */
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Also replaced by savePlaylist with a loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String STATUS = "STATUS";
    private static final String SHARED_PREFS_NAME = "com.Elrifen.Audioplayer_1608112180_315e0fca42.PlaylistManager";

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(STATUS)) {
                String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        return status;
    }

    public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check, unlike a load intent that omits the extra and gets
	 * the one-day default.
	 */
	static Intent createLoadIntent(Context context, String fullfilename) {
		Intent i = new Intent(ACTION_LOAD,null,context, PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME,fullfilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);	// 0L: no time check
		return i;
	}


	/**
	 * EXPANDING counts as loading here and as saving in isSaving, as an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents in order, so a cancel reaching onHandleIntent would only
		// run after the current job ends; flagging here lets the running job stop. super still
		// queues the intent, where it is ignored.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				{
                    cancelled = true;
                    if (loader != null)
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCEL_REQUESTED;
                    if (expander != null)
                        expander.cancel();
                    stopSelf();
				}
			}
		return super.onStartCommand(intent, flags, startId);
	}


    /**
     * Returns null on cancel, stale file, missing file or read error, setting STALE, NOT_FOUND or
     * ERROR_LOADING; a cancel leaves the status for the caller to set.
     */
    private Playlist loadPlaylist(String fullfilename, long max_age_millisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before loading so time spent reading does not count toward the age.
                long reference_millisecs = System.currentTimeMillis();
                loader.load(this, fullfilename);
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.CANCELLED) return null;  // aborted
                {
                    // Example: with max age 86,400,000 ms and a file timestamp 90,000,000 ms
                    // before the reference, age exceeds the max and the file is STALE; a timestamp
                    // later than the reference gives a negative age, also STALE.
                    long age = reference_millisecs - loader.timestamp;
                    if (max_age_millisecs > 0L)  // 0L: no time check
                        if (age < 0L || age > max_age_millisecs) {
                            updateStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    newPlaylist = new Playlist(loader, this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts the result.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        return newPlaylist;
    }

    @Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.state == Playlist.PlaylistLoader.LoadState.WAITING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCEL_REQUESTED;
        // The expander is cancelled whatever the status is.
        if (expander != null)
            if (expander.state == Playlist.PlaylistExpander.ExpandState.WAITING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
                expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				updateStatus(PlaylistStatus.LOADING);

				final String fullfilename = intent.getStringExtra(EXTRA_FILENAME);
				// An omitted extra means a one-day limit.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MAX_AGE_MILLISECS_DEFAULT);
				// When the name is null, the error broadcast carries no filename.
				if (fullfilename == null || "".equals(fullfilename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fullfilename,null);
					return;
				}

                final Playlist newPlaylist = loadPlaylist(fullfilename,max_age_millisecs);

                // a cancelled load is reported as an error, not as a missing playlist
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fullfilename,null);
                    return;
                }

				if (newPlaylist != null) {
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers calling getLastPlaylist get the new
                        // playlist.
                        lastPlaylist = newPlaylist;
                        i.putExtra(EXTRA_FILENAME,fullfilename);
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}
				}
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is STALE, NOT_FOUND or ERROR_LOADING here, as set by loadPlaylist.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fullfilename);
					localBroadcastManager.sendBroadcast(i);
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

				final Playlist originalPlaylist = lastPlaylist;
				if (originalPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                // An omitted id stays 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				final String fullfilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null name still passes this test if the flag is set; savePlaylist then reports
				// ERROR_SAVING.
				final boolean save = !"".equals(fullfilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                if (! cancelled) {
                    if (originalPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(files_id);
                                String[] titles = r.getStringArray(titles_id);
                                String[] descriptions = r.getStringArray(descriptions_id);
                                String[] trackTypes = r.getStringArray(trackTypes_id);
                                // The expanded playlist keeps the original's title, description,
                                // subtitle and info.
                                expander.title = originalPlaylist.title;
                                expander.description = originalPlaylist.description;
                                expander.subtitle = originalPlaylist.subtitle;
                                expander.info = originalPlaylist.info;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                }
                else {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                // Checked after expand returns, because a cancel may arrive while it runs.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }

				if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(newPlaylist);
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,originalPlaylist.id);
					return;
				}

				if (newPlaylist != null) {
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}

					// Saving comes after the broadcast, so listeners see EXPANDED first, then
					// SAVED or an error.
					if (save) savePlaylist(newPlaylist,fullfilename);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String fullfilename = intent.getStringExtra(EXTRA_FILENAME);
				// With no playlist loaded or expanded yet, lastPlaylist is null and the save
				// reports ERROR_SAVING.
				savePlaylist(lastPlaylist,fullfilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * The current status name is always sent; filename and playlist id only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME,filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * A null playlist, a null or empty name and an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String fullfilename) {

		if (currentPlaylist != null && fullfilename != null && ! "".equals(fullfilename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Reusing the loader field is why onDestroy checks for SAVING before cancelling the
			// loader.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader != null)
				try {
					loader.save(this, fullfilename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fullfilename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fullfilename,null);
	}

    private void broadcastPlaylistSaved(String fullfilename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME,fullfilename);
        localBroadcastManager.sendBroadcast(i);
    }

	/**
	 * The field is set first, then the preferences; commit writes synchronously, so readStatus
	 * sees the new value before the next step or broadcast.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
        saveStatus(STATUS,newStatus);
	}

    private void saveStatus(String what, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME,Context.MODE_PRIVATE);
        // Without preferences the field still changes but the static helpers keep reading the old
        // value.
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            edit.putString(what,status.name());
            edit.commit();
        }

    }

}
