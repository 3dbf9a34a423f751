package com.Elrifen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Its file is a JSON object with the playlist's fields, the time it was
 * saved as "timestamp", and "tracks", an array of objects with file, title, description and trackType.
 */
public class Playlist {

    public String id, name, title, subtitle, description, info;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist() { }

    /** The playlist that the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        // optString gives "" for a missing key, so every field of a loaded playlist is a string.
        id = json.optString("id");
        name = json.optString("name");
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        description = json.optString("description");
        info = json.optString("info");
        JSONArray array = json.optJSONArray("tracks");
        // A missing "tracks" entry, or one that is not an array, gives a playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    /** Reads a playlist file, or writes one from a playlist. */
    public static class PlaylistLoader {

        /**
         * CANCEL_REQUESTED is set from another thread; the loader turns it into CANCELLED at its
         * next check.
         */
        public enum LoadState { WAITING, RUNNING, CANCEL_REQUESTED, CANCELLED, FINISHED }

        /**
         * Volatile because PlaylistManager sets it on the main thread while load runs on its
         * worker.
         */
        public volatile LoadState state = LoadState.WAITING;
        /** When the file was saved, in wall-clock milliseconds. */
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        public boolean isCancelled() {
            return state == LoadState.CANCEL_REQUESTED || state == LoadState.CANCELLED;
        }

        public void load(Context context, String fullfilename) throws IOException {
            // A cancel is seen only here and after the file is read, never while reading.
            if (stopIfCancelRequested()) { return; }
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = new FileInputStream(fullfilename)) {
                text = AudioCacheMap.readText(in);
            }
            if (stopIfCancelRequested()) { return; }
            try {
                json = new JSONObject(text);
                // A file without "timestamp" fails to load with an IOException, even when the rest
                // of it is valid.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = LoadState.FINISHED;
        }

        private boolean stopIfCancelRequested() {
            if (state != LoadState.CANCEL_REQUESTED) { return false; }
            state = LoadState.CANCELLED;
            return true;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fullfilename) throws IOException {
            // A save never checks for a cancel request; it runs to the end or throws.
            state = LoadState.RUNNING;
            // The next load measures the file's age from this time.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                // org.json leaves out a key whose value is null, so a null field reads back as "".
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("info", playlist.info).put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("tracks", array);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = new FileOutputStream(fullfilename)) {
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = LoadState.FINISHED;
        }
    }

    /** Builds a playlist with the given id and name from arrays of track files, titles, descriptions and types. */
    public static class PlaylistExpander {

        /**
         * No CANCEL_REQUESTED here: cancel sets CANCELLED at once, and expand stops at its next
         * check.
         */
        public enum ExpandState { WAITING, RUNNING, CANCELLED, FINISHED }

        public volatile ExpandState state = ExpandState.WAITING;
        public String title, description, subtitle, info;
        private final String id, name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() { state = ExpandState.CANCELLED; }

        public boolean isCancelled() { return state == ExpandState.CANCELLED; }

        /** One track for each file; a title, description or type missing from its array is left empty. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Checked before each track. A cancelled expand keeps the tracks added so far and
            // stays CANCELLED.
            if (isCancelled()) { return this; }
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) { return this; }
                // The files decide the count. With 3 files and 2 titles, the third track gets the
                // title "" and the extra entries of a longer array are ignored.
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            state = ExpandState.FINISHED;
            return this;
        }

        /**
         * The array must not be null; only an index past its end gives "".
         */
        private static String at(String[] array, int i) { return i < array.length ? array[i] : ""; }

        /**
         * Works in any state, so a cancelled expander still gives a playlist with the tracks added
         * so far. Fields left null stay null.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.info = info;
            // The tracks go into a new list, so a later expand on this expander does not change a
            // playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
