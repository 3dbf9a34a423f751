/*
 * Robolectric tests of PlaylistManager's load, expand, save and cancel actions, judged by the
 * broadcasts it sends, its status, and AudioService.currentPlaylist. Each test records broadcasts
 * with HostExample.listen and runs every intent on its own manager through runPlaylistManager,
 * which idles the looper so the broadcasts arrive before the asserts. setUp clears the last
 * playlist and writes a fresh one-track playlist file into the cache directory.
 */
package com.Elrifen;

import static com.Elrifen.PlaylistManager.EXTRA_FILENAME;
import static com.Elrifen.PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.Elrifen.PlaylistManager.EXTRA_STATUS;
import static com.Elrifen.HostExample.PLAYLIST;
import static com.Elrifen.HostExample.runPlaylistManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private String file;

    @Before
    public void setUp() throws IOException {
        // Records without printing, in delivery order, so last() is the newest broadcast.
        broadcasts = HostExample.listen(false);
        // The last playlist is static, so clearing it stops a playlist loaded by an earlier test
        // from letting an expand succeed.
        PlaylistManager.setLastPlaylist(null);
        // Timestamped now so that the file counts as fresh for loads without a max age.
        file = writePlaylist(System.currentTimeMillis());
    }

    private String writePlaylist(long timestamp) throws IOException {
        // The path is always the same, so a second call overwrites the file that setUp wrote.
        File playlist = new File(context.getCacheDir(), "playlist.json");
        Files.write(playlist.toPath(), ("{\"id\":\"morning\",\"name\":\"Morning\",\"title\":\"Morning mix\",\"timestamp\":"
                + timestamp + ",\"tracks\":[{\"file\":\"one.mp3\",\"title\":\"One\"}]}").getBytes(StandardCharsets.UTF_8));
        return playlist.getPath();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(PLAYLIST + "action." + action).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent() {
        return new Intent(PLAYLIST + "action.EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(context);
    }

    @Test
    public void loadHandsThePlaylistToThePlayer() {
        runPlaylistManager(PlaylistManager.createLoadIntent(context, file));
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("morning", last().getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("Morning mix", AudioService.currentPlaylist.title);
        assertEquals("one.mp3", AudioService.currentPlaylist.tracks.get(0).file);
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws IOException {
        writePlaylist(System.currentTimeMillis() - 60000);
        // The file is 60000 ms old against a 1000 ms limit, so the load is expected to answer
        // STALE.
        runPlaylistManager(intent("LOAD", file).putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L));
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));

        runPlaylistManager(PlaylistManager.createLoadIntent(context, file + ".missing"));
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_STATUS));

        // An empty file name is answered with an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        runPlaylistManager(intent("LOAD", ""));
        assertEquals(PLAYLIST + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandGivesTheLoadedPlaylistTheTracksOfTheArraysAndSavesIt() {
        // No playlist is loaded yet, so the expand is expected to fail with ERROR_EXPANDING.
        runPlaylistManager(expandIntent());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA_STATUS));

        runPlaylistManager(PlaylistManager.createLoadIntent(context, file));
        String expanded = file + ".expanded";
        runPlaylistManager(expandIntent().putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, expanded));
        // Expanding with saving sends two broadcasts, expanded and then saved, so the
        // second-to-last one is checked.
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(2, AudioService.currentPlaylist.tracks.size());
        assertEquals("Track 2", AudioService.currentPlaylist.tracks.get(1).title);

        // Loading the saved file back checks that the save kept the title and the second track's
        // file.
        runPlaylistManager(PlaylistManager.createLoadIntent(context, expanded));
        assertEquals("Morning mix", AudioService.currentPlaylist.title);
        assertEquals("track2.mp3", AudioService.currentPlaylist.tracks.get(1).file);
    }

    @Test
    public void saveWritesAFileThatLoadsBack() {
        runPlaylistManager(PlaylistManager.createLoadIntent(context, file));
        runPlaylistManager(intent("SAVE", file + ".copy"));
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_SAVED", last().getAction());
        runPlaylistManager(intent("LOAD", file + ".copy"));
        assertEquals("morning", last().getStringExtra(EXTRA_PLAYLIST_ID));

        // A SAVE without a file name is expected to fail with ERROR_SAVING.
        runPlaylistManager(new Intent(PLAYLIST + "action.SAVE"));
        assertEquals(PLAYLIST + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() {
        // This load gives the expand a playlist, and its PLAYLIST_LOADED is broadcast 0, so the
        // two cancels are broadcasts 1 and 2.
        runPlaylistManager(PlaylistManager.createLoadIntent(context, file));
        for (Intent work : new Intent[] {intent("LOAD", file), expandIntent()}) {
            IntentServiceController<PlaylistManager> manager =
                    Robolectric.buildIntentService(PlaylistManager.class, work).create();
            // The CANCEL reaches onStartCommand before handleIntent runs the queued work.
            manager.get().onStartCommand(new Intent(PLAYLIST + "action.CANCEL"), 0, 1);
            manager.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PLAYLIST + "broadcast.ERROR", broadcasts.get(1).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(2).getStringExtra(EXTRA_STATUS));
        // The cancelled expand ends there: no second error, and its status stays
        assertEquals(3, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusFollowsThePhases() {
        // Before any action in this test the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        runPlaylistManager(PlaylistManager.createLoadIntent(context, file));
        assertEquals(PlaylistStatus.FRESH, status());
        // After each phase finishes, its in-progress flag is expected to be false again.
        assertFalse(PlaylistManager.isLoading(context));
        runPlaylistManager(expandIntent());
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(PlaylistManager.isExpanding(context));
        runPlaylistManager(intent("SAVE", file));
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(PlaylistManager.isSaving(context));
    }
}
