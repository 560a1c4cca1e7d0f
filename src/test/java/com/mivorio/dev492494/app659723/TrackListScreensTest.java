/*
 * Drives each track-list screen from the launcher through a loopback server and checks four
 * behaviours: the playlist rows and Up navigation, the track-info dialog for asset and remote
 * tracks, the live-stream status, and the failure toast. One test instance runs per parameter row.
 * Each test builds a fresh rig that serves the screen's playlist, then calls open, which clicks
 * the launcher row and waits for four list rows. The trackInfo and awaitDialog helpers then raise
 * the info dialog, and dialogText reads its fields.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The eight track-list screens, each opened from the launcher with its manager and a loopback server around it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackListScreensTest extends ScreenDriver<TrackListActivity> {
    /**
     * The runner builds one test instance per row and passes the row's five values to the
     * constructor in order. The name pattern labels each run with the screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The screen, its assets folder, its first track, the headings of its third and sixth fields.
        return Arrays.asList(new Object[][] {
                {"Audio184858", "playlist_0", "Tone C1", "Genre", "Description"},
                {"Audio184859", "playlist_1", "Tone D1", "Year", "Description"},
                {"Audio184860", "playlist_2", "Tone E1", "Year", "Description"},
                {"Audio184866", "playlist_5", "Tone A1", "Year", "Description"},
                {"Audio184868", "playlist_6", "Tone B1", "Genre", "URL"},
                {"Audio184879", "playlist_9", "Tone E1", "Year", "Description"},
                {"Audio184880", "playlist_10", "Tone F1", "Genre", "Path"},
                {"Audio184881", "playlist_11", "Tone G1", "Year", "URL"},
        });
    }

    private final String name;
    private final String folder;
    private final String firstTitle;
    private final String thirdHeading;
    private final String sixthHeading;

    public TrackListScreensTest(String name, String playlist, String firstTitle, String thirdHeading,
            String sixthHeading) {
        this.name = name;
        // Asset paths for the screen, such as "Audio184858" with "playlist_0", which gives
        // "Audio184858/playlist_0/". The tone_1.wav tags are registered under this prefix.
        this.folder = name + "/" + playlist + "/";
        this.firstTitle = firstTitle;
        this.thirdHeading = thirdHeading;
        this.sixthHeading = sixthHeading;
    }

    @Before
    public void setUp() throws Exception {
        // A new rig per test keeps served pages and tags from leaking between runs. The served
        // playlist has a 2-second remote file and a -1 length live entry, which the tests expect
        // at rows 2 and 3.
        rig = new ScreenRig();
        rig.serve("/" + name + "/playlist.m3u",
                "#EXTM3U\n#EXTINF:2,Remote tone\n/files/remote.wav\n#EXTINF:-1,Live radio\n/live\n");
    }

    /** Taps the screen's title in the launcher and opens what it starts. */
    private void open() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The launcher row is found by matching the screen's fully qualified class name in the
        // launcher_classes array, so the array order decides which row is clicked.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(getClass().getPackage().getName() + "." + name);
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // asSubclass fails the test with a ClassCastException if the launcher starts something
        // that is not a TrackListActivity.
        Class<? extends TrackListActivity> type =
                Class.forName(started.getComponent().getClassName()).asSubclass(TrackListActivity.class);
        controller = Robolectric.buildActivity(type, started).setup();
        screen = controller.get();
        // The playlist can arrive after setup, so the rows are polled rather than read at once.
        // Four rows means the served entries have been added.
        rig.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
    }

    /** Long-presses a row and chooses its track-info entry. */
    private void trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // The track-info entry carries the row position as its item id and group 6. Both are
        // asserted before the item is passed to the screen.
        MenuItem item = menu.findItem(position);
        assertNotNull(item);
        assertEquals(6, item.getGroupId());
        screen.onContextItemSelected(item);
    }

    /** The sixth field: the track's description, or its URI where the screen keeps that there. */
    private String sixth(int position) {
        AudioItem item = screen.playlist.getItem(position);
        // Screens whose sixth heading is "URL" or "Path" show the item's uri there. Description
        // screens show its description.
        return "Description".equals(sixthHeading) ? item.description : item.uri;
    }

    private void awaitDialog() throws Exception {
        rig.await(this::infoDialogShown);
    }

    @Test
    public void opensWithItsPlaylistThroughItsManagerAndLoadsTheSavedOneNextTime() throws Exception {
        open();
        assertEquals(firstTitle, rowTitle(0));
        assertEquals("Remote tone", rowTitle(2));
        assertEquals("Live radio", rowTitle(3));
        // The title is the class name with a space after "Audio", so "Audio184858" becomes "Audio
        // 184858".
        assertEquals(name.replace("Audio", "Audio "), screen.getTitle().toString());
        // A home item is added to the toolbar menu to stand in for tapping Up, which must start
        // MainActivity.
        MenuItem home = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().add(0, android.R.id.home, 0, "Up");
        screen.onOptionsItemSelected(home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());

        // The expanded playlist was saved: the next opening loads it, the list is not fetched again.
        rig.serve("/" + name + "/playlist.m3u", (String) null);
        // The first activity is torn down completely, so the second open starts a new instance
        // that loads the playlist again.
        controller.pause().stop().destroy();
        open();
        assertEquals("Live radio", rowTitle(3));
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        rig.tagAsset(folder + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        rig.tagAsset(folder + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        rig.tagAsset(folder + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        rig.tagAsset(folder + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tones");
        open();
        trackInfo(0);
        awaitDialog();
        assertEquals(firstTitle, dialogText(R.id.title_text));
        assertEquals("The Oscillators", dialogText(R.id.artist_text));
        assertEquals("Sines", dialogText(R.id.album_text));
        assertEquals(thirdHeading, dialogText(R.id.year_heading));
        // The third field shows the genre tag on Genre screens and the year tag otherwise, so it
        // holds "Test tones" or "2024".
        assertEquals("Genre".equals(thirdHeading) ? "Test tones" : "2024", dialogText(R.id.year_text));
        assertEquals(sixthHeading, dialogText(R.id.description_heading));
        assertEquals(sixth(0), dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A remote file's tags are read from its URL.
        ShadowMediaMetadataRetriever.addMetadata(rig.url("/files/remote.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote band");
        trackInfo(2);
        awaitDialog();
        assertEquals("Remote tone", dialogText(R.id.title_text));
        assertEquals("Remote band", dialogText(R.id.artist_text));
    }

    @Test
    public void showsALiveStreamsStatusAndOnlyItsTitleOnceItsFetchFailed() throws Exception {
        // The live row's status page holds a comma-separated line. The dialog must show its
        // trailing title and report listeners 3 with 7 unique.
        rig.serve("/7.html", "<html><body>3,1,9,100,7,128,Song of the hour</body></html>");
        open();
        trackInfo(3);
        awaitDialog();
        assertTrue(dialogText(R.id.title_text).endsWith("Song of the hour"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
        assertEquals(sixth(3), dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A page that is no status line shows the title alone; the stream is then not fetched again
        // and its own title and description show.
        rig.serve("/7.html", "<html><body>Stream moved</body></html>");
        trackInfo(3);
        awaitDialog();
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // A valid page is served again, yet the title stays "Live radio". This shows that a stream
        // whose status fetch failed is not fetched again.
        rig.serve("/7.html", "<html><body>3,1,9,100,7,128,Song of the hour</body></html>");
        trackInfo(3);
        awaitDialog();
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(sixth(3), dialogText(R.id.description_text));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheFailureToast() throws Exception {
        open();
        // Pointing the playlist at a folder that does not exist makes asset row 1 unopenable. The
        // failure is only seen as a toast, which is polled for.
        screen.playlist.folder = "gone";
        trackInfo(1);
        rig.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
