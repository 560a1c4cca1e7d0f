package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the 15 playlist managers, each run through the manager's own onHandleIntent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev492494.app659723.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio1848{0}")
    public static Collection<Object[]> numbers() {
        List<Object[]> numbers = new ArrayList<>();
        for (int nn : new int[] {58, 59, 60, 61, 63, 66, 68, 71, 74, 79, 80, 81, 82, 83, 84}) {
            numbers.add(new Object[] {nn});
        }
        return numbers;
    }

    private final int number;
    private Context context;
    private IntentService manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(int number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(managerClass()).create().get();
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadsAFreshPlaylistAndRejectsAStaleOrMissingOne() throws Exception {
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        Playlist saved = source();
        audioService.setPlaylist(source());
        audioService.setAutoStart(true);
        new Playlist.PlaylistLoader(saved).save(context, FILE);

        handle(load(FILE, 86400000L));
        Playlist loaded = current();
        assertEquals(saved.id, loaded.id);
        assertEquals("tone_1.wav", loaded.getUri(0));
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame("AudioService hears of the loaded playlist", loaded, audioService.getPlaylist());

        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle(load(FILE, 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("STALE", lastIntent().getStringExtra(EXTRA + "STATUS"));

        handle(load("missing.json", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("NOT_FOUND", lastIntent().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandsFromTheScreensArraysAndSavesAfter() throws Exception {
        Playlist source = source();
        setCurrent(source);
        Intent expand = action("EXPAND");
        for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            expand.putExtra(EXTRA + extra[0], array(extra[1]));
        }
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // The arrays' M3U entry names localhost:8765; the test serves a list of two tracks there.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            byte[] body = "#EXTM3U\none.mp3\ntwo.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            handle(expand);
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        Playlist expanded = current();
        assertEquals(source.id, expanded.id);
        assertEquals(source.id, expanded.folder);
        String[] files = context.getResources().getStringArray(array("files"));
        assertEquals(files.length + 1, expanded.size());
        assertEquals(files[1], expanded.getUri(1));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        setCurrent(source());
        Intent save = action("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), names());
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertEquals("tone_1.wav", loader.createPlaylist(context).getUri(0));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        new Playlist.PlaylistLoader(source()).save(context, FILE);
        setCurrent(source());
        manager.onStartCommand(action("CANCEL"), 0, 1);

        handle(load(FILE, 0L));
        assertEquals("ERROR", last());
        assertEquals("CANCELLED_LOADING", lastIntent().getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, lastIntent().getStringExtra(EXTRA + "FILENAME"));

        broadcasts.clear();
        handle(action("EXPAND"));
        assertEquals(Arrays.asList("ERROR"), names());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(source().id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void anEmptyFileNameOrACorruptFileIsALoadError() throws Exception {
        handle(load("", 0L));
        assertEquals(Arrays.asList("ERROR"), names());
        assertEquals("ERROR_LOADING", lastIntent().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(current());

        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        handle(load(FILE, 0L));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("ERROR_LOADING", lastIntent().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void anExpandWithNoCurrentPlaylistIsAnError() throws Exception {
        handle(action("EXPAND"));
        assertEquals(Arrays.asList("ERROR"), names());
        assertEquals("ERROR_EXPANDING", lastIntent().getStringExtra(EXTRA + "STATUS"));
        assertFalse(lastIntent().hasExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    private Class<? extends IntentService> managerClass() throws ClassNotFoundException {
        return Class.forName("com.mivorio.dev492494.app659723.Audio1848" + number + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    private String prefix() {
        return "com.mivorio.dev492494.app659723.Audio1848" + number + ".PlaylistManager.";
    }

    private Playlist source() {
        return new Playlist.PlaylistExpander("Audio1848" + number + "/test", "Test")
                .expand(new String[] {"tone_1.wav"}, new String[] {"One"}, new String[] {""},
                        new String[] {"file"})
                .build();
    }

    private int array(String kind) {
        return context.getResources().getIdentifier("Audio1848" + number + "_track_" + kind, "array",
                context.getPackageName());
    }

    private Intent action(String name) throws Exception {
        return new Intent(prefix() + "action." + name, null, context, managerClass());
    }

    private Intent load(String fileName, long maxAge) throws Exception {
        Intent intent = action("LOAD");
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void handle(Intent intent) throws Exception {
        Method onHandleIntent = managerClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastIntent() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String last() {
        String action = lastIntent().getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /** The manager's static of that shape (its setter, getter or status reader). */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) throws Exception {
        for (Method m : managerClass().getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), parameters)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static " + returns + Arrays.toString(parameters));
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, (ContextWrapper) context);
    }
}
