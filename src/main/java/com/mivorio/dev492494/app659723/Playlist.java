/*
 * Holds one playlist's tracks, its current position and its shuffle and repeat settings. It moves
 * through the tracks in a play order that is either the list's own order or a shuffled permutation
 * of list positions. PlaylistExpander builds a Playlist from parallel string arrays and replaces
 * each entry of type playlist with the tracks of a fetched M3U list. PlaylistLoader writes a
 * Playlist to a JSON file in app storage and rebuilds one from it. Both helpers carry a LoadState
 * that another thread may set to CANCELLED while they run; they poll it and stop early.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track and a play order. In SHUFFLE mode the tracks are played in
 * a shuffled order; the indexes the screens use are always positions in the list itself.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSourceKind { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The track type of an entry that names a remote M3U list; the expander puts its tracks in its place. */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * One generator is shared by every playlist's shuffle. Random is thread-safe, so concurrent
     * shuffles do not corrupt it.
     */
    private static final Random random = new Random();
    /**
     * Counter behind nextUnnamedId. It is only touched inside the synchronized reset and
     * nextUnnamedId, so two builds never get the same number between resets.
     */
    private static int unnamedCount;

    public String id;
    public String title;
    /** The assets folder the asset tracks are read from. */
    public String folder;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's play state, copied here so the rows can show it. */
    public AudioService.PlaybackState playbackState;

    /**
     * Private copy of the list passed to the constructor, so later changes to the caller's list do
     * not reach it. currentIndex and the play order refer to positions in this list.
     */
    private final List<AudioItem> items;
    /** The shuffled play order (list positions), or null while none has been made. */
    private int[] shuffleOrder;
    /**
     * Either a position in items or -1 for no current track. setCurrentIndex, advance and previous
     * keep it in one of these two states.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
    }

    /** True when the track types hold an entry the expander turns into a list fetched from its URL. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type entry with no matching file is ignored rather than
        // throwing.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) return true;
        }
        return false;
    }

    /** Restarts the numbering of playlists built without a name. */
    public static synchronized void reset() {
        unnamedCount = 0;
    }

    private static synchronized String nextUnnamedId() {
        // Ids count up from 1, e.g. playlist_1 then playlist_2, until reset puts the counter back
        // to zero.
        return "playlist_" + (++unnamedCount);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range value, e.g. 5 in a 3-track list, is stored as -1 rather than kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Returns the first match by AudioItem.isSameTrack, so with duplicate tracks the earliest
        // position wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The same playlist by id, whatever its tracks or order. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, even against another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order, so shuffling one to match the other is not needed. */
    public boolean matches(Playlist other) {
        if (other == null) return false;
        if (other == this) return true;
        if (other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) return false;
        }
        // playOrder may create a shuffled order on either playlist as a side effect, when that
        // playlist is in SHUFFLE and has none yet.
        return Arrays.equals(playOrder(), other.playOrder());
    }

    /** Makes a new random play order. The current track keeps playing and stays current. */
    public void shuffle() {
        // Fisher–Yates shuffle over the identity order: each step swaps position i with a random j
        // in 0..i, so every permutation of positions is equally likely.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Replacing the order leaves currentIndex alone, but that track's position in the order
        // changes, so the next advance continues from wherever the track landed.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. A track that ends under ONE_TRACK plays again.
     * Past the last track the playlist starts over under ALL_TRACKS or ONE_TRACK (a manual skip),
     * and under OFF it has no current track (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only a natural end repeats under ONE_TRACK; a MANUAL skip falls through and moves on.
        // With no valid current track there is nothing to repeat, so it moves on too.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        int[] order = playOrder();
        // positionOf gives -1 when there is no current track, so the move lands on position 0, the
        // first track of the play order. Example: sequential order [0,1,2] with current 1 gives
        // position 2, which is track 2.
        int position = positionOf(order, currentIndex) + 1;
        // Past the end, e.g. current 2 in [0,1,2] gives position 3. OFF then clears the current
        // track, while ALL_TRACKS and a manual skip under ONE_TRACK wrap to position 0.
        if (position >= order.length) {
            if (repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order[position];
    }

    /**
     * Moves to the track before the current one in the play order. From the first track it goes
     * to the last under ALL_TRACKS and stays on the first otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        // With no current track positionOf gives -1, so position becomes -2 and the branch below
        // picks position 0.
        int position = positionOf(order, currentIndex) - 1;
        if (position < 0) {
            // Wrapping to the last track needs both ALL_TRACKS and a real current track. Otherwise
            // position 0 is chosen, e.g. previous on the first track under OFF stays on it.
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex))
                    ? order.length - 1 : 0;
        }
        currentIndex = order[position];
    }

    /**
     * In SEQUENTIAL a new identity array is built on each call. In SHUFFLE the stored array itself
     * is returned.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose length no longer equals the track count, is rebuilt so
            // that every list position appears exactly once.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) shuffle();
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    /**
     * Linear search. It returns -1 when index is absent from the order, and advance and previous
     * treat that as starting before position 0.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) return i;
        }
        return -1;
    }

    /**
     * Builds a playlist from four parallel arrays (files, titles, descriptions, track types). Its
     * name is the playlist's id and its assets folder. An entry of type "playlist" is a URL of an
     * M3U list whose tracks take its place; a list that cannot be fetched stays as one stream.
     */
    public static class PlaylistExpander {
        public String name;
        public PlaylistSourceKind sourceKind;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String title;
        /** The assets folder of the built playlist; its name when not set. */
        public String folder;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        /**
         * Empty until expand or fromResources sets them, so build on a fresh expander yields an
         * empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile so that a cancel made on one thread is seen by build polling on another.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Makes the playlist, or returns null when cancelled. */
        public Playlist build() {
            // A cancel made before build makes it return null without starting.
            if (state == PlaylistLoader.LoadState.CANCELLED) return null;
            state = PlaylistLoader.LoadState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // Checked before each entry, so a cancel stops the loop between fetches; fetchList
                // also polls it while reading lines.
                if (isCancelled()) return null;
                String type = entry(trackTypes, i);
                if (TYPE_PLAYLIST.equals(type)) {
                    // A playlist entry becomes all the tracks of its list, or one STREAM track
                    // when the fetch fails, so the built list can be longer than files.
                    items.addAll(fetchList(files[i], entry(titles, i), entry(descriptions, i)));
                } else {
                    items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                            streamTypeOf(type)));
                }
            }
            if (isCancelled()) return null;
            // The unnamed counter advances only when no name was set, e.g. two unnamed builds give
            // playlist_1 and playlist_2.
            Playlist playlist = new Playlist(name != null ? name : nextUnnamedId(), title, items);
            playlist.folder = folder != null ? folder : name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // Reached only when no cancel was seen, so FINISHED always means a playlist was
            // returned.
            state = PlaylistLoader.LoadState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private static String entry(String[] values, int i) {
            // A null or too short array gives an empty entry instead of throwing, so titles,
            // descriptions and types may be shorter than files.
            return values != null && i < values.length ? values[i] : "";
        }

        /** "stream" and "live" name those stream types; any other type is a whole file. */
        private static StreamType streamTypeOf(String type) {
            if ("live".equals(type)) return StreamType.LIVE;
            if ("stream".equals(type)) return StreamType.STREAM;
            return StreamType.FILE;
        }

        /**
         * Reads an extended M3U list ("#EXTM3U" first): "#EXTINF:seconds,title" before an entry gives its title, and -1
         * seconds marks a live stream. Entries are resolved against the list's URL.
         */
        private List<AudioItem> fetchList(String listUrl, String listTitle, String listDescription) {
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                // A malformed URL throws MalformedURLException, which is an IOException, so it
                // ends in the single-stream fallback below.
                URL base = new URL(listUrl);
                connection = (HttpURLConnection) base.openConnection();
                // Ten seconds each to connect and to read, so an unreachable server fails into the
                // fallback instead of blocking the build with no time limit.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 counts as a failed fetch, e.g. a 404 leaves the entry
                // as one stream.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                String line = reader.readLine();
                // After trimming, the first line must start with #EXTM3U. A plain M3U without that
                // header is rejected and becomes one stream.
                if (line == null || !line.trim().startsWith("#EXTM3U")) {
                    throw new IOException("not an M3U list: " + listUrl);
                }
                // Pending title and type for the next URI line. STREAM is the type of an entry
                // with no #EXTINF line before it.
                String entryTitle = null;
                StreamType entryType = StreamType.STREAM;
                // A cancel ends the read early with the tracks found so far; build then sees the
                // cancel and discards them.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Skips the 8 characters of #EXTINF: and reads up to the first comma.
                        // Example: #EXTINF:-1,Radio One gives seconds -1, so the entry is LIVE
                        // with title Radio One, while #EXTINF:215,Song gives FILE. With no comma,
                        // all the rest is seconds and the title stays null.
                        String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        entryType = seconds.startsWith("-") ? StreamType.LIVE : StreamType.FILE;
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Resolved against the list URL, so a relative line such as track.mp3
                        // takes the list URL's folder, while an absolute URL is kept as written.
                        String uri = new URL(base, line).toString();
                        // With no #EXTINF title, the entry line itself serves as the title.
                        found.add(new AudioItem(entryTitle != null ? entryTitle : line, uri,
                                listDescription, entryType));
                        // Reset after each URI so that an #EXTINF line applies only to the URI
                        // right after it.
                        entryTitle = null;
                        entryType = StreamType.STREAM;
                    }
                }
                reader.close();
            } catch (IOException | IllegalArgumentException e) {
                // Tracks already found are dropped, so a list that fails midway yields only the
                // single stream, never a partial list.
                found.clear();
                found.add(new AudioItem(listTitle, listUrl, listDescription, StreamType.STREAM));
            } finally {
                // Runs on every path, including the fallback.
                if (connection != null) connection.disconnect();
            }
            return found;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The file keeps the time
     * it was saved, which the managers use to tell a fresh playlist from a stale one.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while load runs; load polls it
         * once per line.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** The save time (ms since the epoch) of the file that was read. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file, kept by load for createPlaylist. It stays null until a load parses
         * successfully and is set back to null by a parse failure.
         */
        private JSONObject json;
        /**
         * Set by a parse failure in load or a bad field in createPlaylist. Nothing clears it, so a
         * loader that fails keeps reporting failure.
         */
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. A bad file fails the load. */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before load reads nothing and keeps its CANCELLED state.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            // When the file is missing, the exception still passes through the finally block,
            // which marks the load FINISHED. Callers therefore tell a missing file by the
            // exception, not by the state.
            try (InputStream in = context.openFileInput(fileName)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel stops the read midway and leaves json as it was. The state stays
                    // CANCELLED because the finally block only replaces RUNNING.
                    if (isCancelled()) return;
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp also throws JSONException, so it fails the
                // load the same way malformed text does.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                json = null;
                failed = true;
            } finally {
                // Only RUNNING moves to FINISHED, so a cancel made during the load is not
                // overwritten.
                if (state == LoadState.RUNNING) state = LoadState.FINISHED;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        /** The playlist of the file that was read, or null when none was read. */
        public Playlist createPlaylist(Context context) {
            // Null after a failed, cancelled or missing load, or when load was never called.
            if (json == null) return null;
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "title"), text(o, "uri"),
                            text(o, "description"), StreamType.valueOf(o.getString("streamType")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(text(json, "id"), text(json, "title"), items);
                result.folder = text(json, "folder");
                result.description = text(json, "description");
                result.imageUrl = text(json, "imageUrl");
                result.author = text(json, "author");
                result.link = text(json, "link");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // setCurrentIndex turns a saved index outside the rebuilt list into -1. A saved
                // -1, meaning no current track, comes back as -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            // Unlike load, save ignores an earlier cancel and always runs. It needs the loader to
            // have been made with a playlist.
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                // org.json's put with a null value removes the key, so unset fields are left out
                // of the file and read back as null through text.
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("link", playlist.link);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("description", item.description);
                    t.put("uri", item.uri);
                    // A track with no stream type is saved as FILE, so createPlaylist's valueOf
                    // finds a valid name for every track saved here.
                    t.put("streamType", (item.streamType != null ? item.streamType : StreamType.FILE).name());
                    array.put(t);
                }
                o.put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapping the JSON error gives save a single IOException failure path.
                throw new IOException(e);
            } finally {
                if (state == LoadState.RUNNING) state = LoadState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static String text(JSONObject o, String key) {
            // isNull is true for a missing key as well as for a JSON null, so both give null
            // rather than optString's default.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
