package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the screens Audio184883 and Audio184884, run as a user runs them: the screen is
 * started, its services are bound and started as the system would, and its remote list, stream
 * status and downloads come from a loopback server on the port its playlist names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio18488xTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[] {"Audio184883"}, new Object[] {"Audio184884"});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private HttpServer server;
    private int startId;
    private ActivityController<? extends Activity> controller;

    public Audio18488xTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/7.html", "<html><body>12,1,30,100,9,128,Now on air</body></html>");
        serve("/remote.wav", "RIFF-tone");
        server.start();
        // The playlist the screen's manager saved on an earlier expansion, its streams on this server.
        Playlist saved = new Playlist.PlaylistExpander(folder(), screen).expand(
                new String[] {"tone_1.wav", "tone_2.wav", url("live"), url("remote.wav")},
                new String[] {"Tone one", "Tone two", "Live radio", "Remote tone"},
                new String[] {"First tone", "Second tone", "On air", "A tone to download"},
                new String[] {"file", "file", "live", "file"}).build();
        new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");
        for (String asset : new String[] {"tone_1.wav", "tone_2.wav"}) {
            try (AssetFileDescriptor file = app.getAssets().openFd(folder() + "/" + asset)) {
                addMedia(DataSource.toDataSource(file));
            }
        }
        addMedia(DataSource.toDataSource(url("remote.wav")));
        bindable(new Intent("com.mivorio.dev492494.app659723.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the screen bind the service with this intent, as the system would. */
    private void bindable(Intent intent) throws ClassNotFoundException {
        bindIntents.add(intent);
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                serviceFor(type).get().onBind(intent));
    }

    private static void addMedia(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private String folder() {
        return screen + "/playlist_" + (screen.endsWith("83") ? 12 : 14);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private <T extends Service> ServiceController<T> serviceFor(Class<T> type) {
        @SuppressWarnings("unchecked")
        ServiceController<T> service = (ServiceController<T>) services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type, service);
        }
        return service;
    }

    /** Runs what the app started and what its threads posted, until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (isBindIntent(next)) {
                    continue; // Robolectric lists a bind among the started services
                }
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                serviceFor(type).withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Activity open() throws Exception {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        await(() -> rows(activity).size() == 4);
        return activity;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private AudioService audioService() {
        return serviceFor(AudioService.class).get();
    }

    @Test
    public void opensWithItsPlaylistListed() throws Exception {
        Activity activity = open();
        assertEquals(Arrays.asList("Tone one", "Tone two", "Live radio", "Remote tone"), rows(activity));
    }

    private void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private String playing() {
        AudioItem item = audioService().getCurrentItem();
        return item == null ? null : item.title;
    }

    @Test
    public void rowTapPlaysAndTheControlsPauseResumeSkipSeekAndStop() throws Exception {
        Activity activity = open();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        await(() -> audioService().isPlaying() && "Tone two".equals(playing()));

        click(activity, R.id.pause);
        await(() -> audioService().isPaused());
        click(activity, R.id.play);
        await(() -> audioService().isPlaying());
        click(activity, R.id.prev);
        await(() -> audioService().isPlaying() && "Tone one".equals(playing()));
        click(activity, R.id.next);
        await(() -> audioService().isPlaying() && "Tone two".equals(playing()));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        await(() -> audioService().getPosition() >= 1500 && audioService().getPosition() < 2500);
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        click(activity, R.id.stop);
        await(() -> audioService().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptWhenTheScreenIsRecreated() throws Exception {
        Activity activity = open();
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());

        activity = recreate();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        activity = recreate();
        menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    private Activity recreate() throws Exception {
        controller.recreate();
        Activity activity = controller.get();
        await(() -> rows(activity).size() == 4);
        return activity;
    }
}
