/*
 * Robolectric tests drive the feed screen end to end against a loopback HTTP server, whose answer
 * each test sets through the feed field. A test opens the screen through the launcher, then calls
 * runFetch to run the fetch service the screen asked for, because Robolectric only records started
 * services. runFetch waits for a FEED_PROCESSED broadcast before rows are read from the recycler.
 * The server counts every request, so tests can check how many fetches really reached it. Each
 * requested fetch must be consumed by exactly one runFetch, in order, since started services queue
 * up on the application.
 */
package com.mivorio.dev492494.app659723;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests that reached the server's feed path, including failing ones.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /** What the loopback feed server answers; null answers HTTP 500. */
    private volatile String feed;
    private HttpServer server;

    @Before
    public void startFeedServer() throws Exception {
        // Port 0 lets the system pick a free port, so the real port is read back from getAddress
        // when the URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", exchange -> {
            fetches.incrementAndGet();
            byte[] body = feed == null ? new byte[0] : feed.getBytes(UTF_8);
            // A length of -1 means no body is sent. This covers the null case, and also an empty
            // feed string, which still answers 200.
            exchange.sendResponseHeaders(feed == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // commit writes synchronously, so the URL is stored before any screen opens and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("feed_url", "http://localhost:" + server.getAddress().getPort() + "/feed").commit();
    }

    @After
    public void stopFeedServer() {
        server.stop(0);
    }

    @Test
    public void opensAndListsTheFeedItemsNewestFirst() throws Exception {
        feed = feed("a1", "b2");
        YouTubeActivity screen = open().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());

        runFetch();

        assertTitles(screen, "Video b2", "Video a1");
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void refreshFromTheMenuFetchesAgainAndTheListFollowsTheFeed() throws Exception {
        feed = feed("a1", "b2");
        YouTubeActivity screen = open().get();
        runFetch();
        assertTitles(screen, "Video b2", "Video a1");

        feed = feed("a1", "c3");
        assertTrue(refreshItem(screen).getMenu().performIdentifierAction(R.id.refresh, 0));
        runFetch();

        assertTitles(screen, "Video c3", "Video a1");
        // One fetch from opening plus one from the menu refresh.
        assertEquals(2, fetches.get());
    }

    @Test
    public void aSecondOpenWithinFiveMinutesDoesNotFetchALaterOneDoes() throws Exception {
        feed = feed("a1", "b2");
        open().get();
        runFetch();

        ActivityController<YouTubeActivity> again = open();
        // getNextStartedService returns null here because the reopened screen, within the time
        // window, started no fetch.
        assertNull(shadowOf(app).getNextStartedService());
        assertTitles(again.get(), "Video b2", "Video a1");
        assertEquals(1, fetches.get());

        // Sets the channel's last update back to six minutes ago, so the next resume finds the
        // data stale and asks for a fetch.
        ContentValues sixMinutesAgo = new ContentValues();
        sixMinutesAgo.put("last_update", DateUtils.formatDate(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        app.getContentResolver().update(FeedContract.ChannelsTable.CONTENT_URI, sixMinutesAgo, null, null);
        again.pause().resume();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFeedScreenRefreshesItsOwnFeedAfterAnotherOneOpened() throws Exception {
        feed = feed("a1", "b2");
        String url = PreferenceManager.getDefaultSharedPreferences(app).getString("feed_url", null);
        YouTubeActivity screen = open().get();
        runFetch();
        // The next screen opened reads this changed URL, while the first screen must keep using
        // the URL it was opened with.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feed_url", url + "2").commit();
        open();
        runFetch();

        assertTrue(refreshItem(screen).getMenu().performIdentifierAction(R.id.refresh, 0));
        // The refresh request carries the first screen's own URL in its URL extra, not the newer
        // preference value.
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void aFailingFeedLeavesTheListAndStopsTheRefreshIndicator() throws Exception {
        feed = feed("a1", "b2");
        YouTubeActivity screen = open().get();
        runFetch();
        assertTitles(screen, "Video b2", "Video a1");
        MenuItem refresh = refreshItem(screen).getMenu().findItem(R.id.refresh);
        List<Boolean> shown = new ArrayList<>();
        // Records each show and hide of the refresh item's action view, so the test can check that
        // the indicator stops after every failure.
        refresh.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return shown.add(true);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return shown.add(false);
            }
        });

        // Two failure kinds in turn: null makes the server answer 500, and the second feed is cut
        // to 400 characters, leaving the XML unfinished.
        for (String failing : new String[]{null, feed("c3", "d4").substring(0, 400)}) {
            feed = failing;
            screen.refresh();
            runFetch();
            assertTitles(screen, "Video b2", "Video a1");
        }
        // One show and one hide for each of the two failing refreshes. The initial load records
        // nothing because the listener is set after it.
        assertEquals(Arrays.asList(true, false, true, false), shown);
        assertFalse(refresh.isActionViewExpanded());
        // The initial fetch plus the two failing ones.
        assertEquals(3, fetches.get());
    }

    /** Opens the feed screen from the launcher, as a user does. */
    private ActivityController<YouTubeActivity> open() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // Clicking that launcher row makes MainActivity start the feed screen. The started intent
        // is then taken and used to build it.
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(15);
        return Robolectric.buildActivity(YouTubeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    private static Toolbar refreshItem(YouTubeActivity screen) {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    /** Runs the fetch the screen asked for, as the system would, until the screen has heard that it ended. */
    private void runFetch() throws InterruptedException {
        // Takes the oldest recorded service start, which removes it, so each call consumes exactly
        // one fetch request.
        Intent request = shadowOf(app).getNextStartedService();
        assertNotNull("no fetch started", request);
        // Broadcasts accumulate across the test, so the count taken before the run lets the wait
        // detect only a new FEED_PROCESSED.
        int processed = processedCount();
        Robolectric.buildService(YouTubeService.class, request).create().startCommand(0, 1);
        waitFor(() -> processedCount() > processed);
    }

    private int processedCount() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Matching on the suffix counts the broadcast whatever package prefix its action
            // carries.
            if (sent.getAction().endsWith(".FEED_PROCESSED")) count++;
        }
        return count;
    }

    private static void assertTitles(YouTubeActivity screen, String... expected) throws InterruptedException {
        // Waits first so that rows bound later still show up, then asserts so a timeout fails with
        // both title lists in the message.
        waitFor(() -> titles(screen).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), titles(screen));
    }

    private static List<String> titles(YouTubeActivity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads only rows attached to the recycler, which are those laid out on screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.video_title)).getText().toString());
        }
        return titles;
    }

    /** Lets the main looper and the screen's background work run until done, for ten seconds at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, ten seconds in all. The sleep gives background threads real
        // time, and idleFor runs main-looper tasks due in that span.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A final idle runs any main-thread work still queued, even when the condition already
        // held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String feed(String... videoIds) {
        StringBuilder xml = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<title>Channel</title>");
        for (String id : videoIds) {
            xml.append("<entry><yt:videoId>").append(id).append("</yt:videoId><title>Video ").append(id)
                    .append("</title><published>2026-12-0").append(id.charAt(1)).append("T10:00:00+00:00</published>")
                    .append("<media:group><media:thumbnail url=\"http://localhost/").append(id).append(".jpg\"/>")
                    .append("<media:description>About ").append(id).append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }
}
