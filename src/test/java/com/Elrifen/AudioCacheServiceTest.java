package com.Elrifen;

import static com.Elrifen.HostExample.CACHE;
import static com.Elrifen.HostExample.EXTRA;
import static com.Elrifen.HostExample.runHost;
import static com.Elrifen.HostExample.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private HttpServer server;
    private String base, acceptHeader;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Serves its own path as the body: audio, except .html pages and paths naming "missing" (404)
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Records the Accept header of the latest request, for the first test to check.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 lets the system pick a free port, which is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Listening starts before the service does, so no broadcast of the run is missed.
        broadcasts = HostExample.listen(false);
        service = HostExample.startCacheService();
        // Files of earlier runs would be taken as already downloaded
        File[] files = new File(service.getCurrentPath()).listFiles();
        // listFiles gives null when the folder does not exist, which the loop allows for.
        for (int i = 0; files != null && i < files.length; i++) { files[i].delete(); }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Returns the latest broadcast with this action, or null if there was none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((CACHE + action).equals(intent.getAction())) { found = intent; }
        }
        return found;
    }

    /**
     * The full URI is also the key the service files the item under.
     */
    private String download(String path) {
        send(service, "DOWNLOAD", "FROM_URI", base + path);
        return base + path;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadSavesTheFileAndEndsTheForeground() throws IOException {
        String uri = download("/song.mp3");
        assertTrue(service.isSaved(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals("/song.mp3", read(service.getItemPath(uri)));
        // The request must ask for audio only.
        assertEquals("audio/*", acceptHeader);
        assertEquals(service.getItemPath(uri), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersAreErrorsAndLeaveNoFile() {
        // An HTML page with status 200 and an audio path that gets a 404 must both be refused.
        for (String path : new String[] {"/login.html", "/missing.mp3"}) {
            String uri = download(path);
            Intent error = last("ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // An empty URI must not start any further service.
        send(service, "DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void cachedItemIsNotDownloadedAgainUnlessOverwritten() throws IOException {
        String uri = download("/song.mp3");
        download("/song.mp3");
        // A second download of a saved URI only reports where the file already is.
        assertEquals(service.getItemPath(uri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("no notification left up", shadowOf(service).isForegroundStopped());

        // Different content makes a fresh download visible.
        Files.write(new File(service.getItemPath(uri)).toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        // OVERWRITE is a boolean extra, which send cannot carry, so the command is built here.
        service.onStartCommand(new Intent(HostExample.ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true), 0, 3);
        runHost();
        assertEquals("/song.mp3", read(service.getItemPath(uri)));
    }

    @Test
    public void deleteRemovesTheFileOfASavedItemOnly() {
        String uri = download("/song.mp3");
        String path = service.getItemPath(uri);
        send(service, "DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isSaved(uri));
        // Deleting removes the file but keeps the item, now READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // Cleared so that a second delete can be shown to broadcast nothing.
        broadcasts.clear();
        send(service, "DELETE", "FROM_URI", uri);
        assertNull(last("DELETED"));
    }

    @Test
    public void savedCacheLoadsBackAndMissingFileIsAnError() {
        String uri = download("/song.mp3");
        send(service, "SAVE_CACHE", "FILENAME", "saved_cache");
        assertEquals("saved_cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService.registerCache("saved_cache", null);
        AudioCacheService other = HostExample.startCacheService();
        other.loadCache("saved_cache", true);
        runHost();
        assertEquals("saved_cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(other.isSaved(uri));

        broadcasts.clear();
        other.loadCache("no_such_cache", true);
        runHost();
        assertNotNull(last("ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOne() {
        String uri = download("/song.mp3");
        send(service, "SAVE_CACHE", "FILENAME", "old_cache");
        AudioCacheService.registerCache("old_cache", null);
        // The first service ends before a second one loads the saved file.
        service.onDestroy();
        AudioCacheService other = HostExample.startCacheService();
        other.loadCache("new_cache", true);
        runHost();
        // The loader folds old_cache into the loaded new_cache and then removes old_cache.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "old_cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().handleIntent();
        runHost();
        assertTrue(other.isSaved(uri));
        assertFalse(other.getFileStreamPath("old_cache").exists());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInThatFile() throws IOException {
        service.loadCache("first_cache", true);
        runHost();
        // The download only finishes in runHost, after the switch to second_cache, yet it must be
        // recorded in first_cache.
        service.download(base + "/song.mp3");
        service.loadCache("second_cache", true);
        runHost();
        assertEquals(base + "/song.mp3", last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = new AudioCacheMap(10, null);
        try (InputStream in = new FileInputStream(service.getFileStreamPath("first_cache"))) {
            first.read(in);
        }
        assertTrue(first.isSaved(base + "/song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(base + "/song.mp3").status);
    }

    @Test
    public void evictionDeletesTheEldestFileOrReportsTheFailure() {
        String first = download("/first.mp3"), second = download("/second.mp3");
        String firstPath = service.getItemPath(first), secondPath = service.getItemPath(second);
        // Removing the eldest file by hand makes its eviction fail, so an error is reported.
        new File(firstPath).delete();
        // One new key per cache slot pushes both downloaded items out, eldest first.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("key" + i, CacheItem.Status.QUEUED);
        }
        runHost();
        assertEquals("Unable to delete file " + firstPath, last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(secondPath, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(secondPath).exists());
        assertFalse(service.hasItem(second));
    }

    @Test
    public void bindHandsOutTheServiceAndItsItems() {
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
        // Items set by key alone count as present and saved, but have an empty path.
        service.setItemProgress("key", 40, CacheItem.Status.DOWNLOADING);
        service.setItemEnabled("key", true);
        runHost();
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.hasItem("key") && service.isSaved("key"));
        assertEquals(40, service.getItem("key").progress);
        assertEquals("", service.getItemPath("key"));
        String uri = download("/song.mp3");
        // A downloaded file's path is the current folder, then the storage key, then ".mp3".
        assertEquals(new File(service.getCurrentPath(), service.getItemStorageKey(uri) + ".mp3").getPath(),
                service.getItemPath(uri));
    }
}
