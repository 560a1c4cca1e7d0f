/*
 * Drives Audio184874 and Audio184882 with one set of scenarios, each parameter row giving the
 * screen name, its playlist folder and its two tone titles. setUp serves a playlist with the live
 * stream before the remote track and opens the screen, so every test starts with the rows first
 * tone, second tone, Live radio, Remote tone. Items are taken from the toolbar menu, or from a
 * context menu built from the row view. select routes each item to the options or context handler
 * as a tap would, then awaits.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screens Audio184874 and Audio184882, run as a user runs them, with their services and a loopback server around them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio184874And82Test extends ScreenDriver<Activity> {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each array is name, playlist folder, first tone and second tone; the constructor builds
        // the asset folder from the first two, for example "Audio184874/playlist_8/".
        return Arrays.asList(new Object[] {"Audio184874", "playlist_8", "Tone D1", "Tone F2"},
                new Object[] {"Audio184882", "playlist_13", "Tone A1", "Tone C2"});
    }

    private final String name;
    private final String folder;
    private final String first;
    private final String second;

    public Audio184874And82Test(String name, String playlist, String first, String second) {
        this.name = name;
        this.folder = name + "/" + playlist + "/";
        this.first = first;
        this.second = second;
    }

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig();
        // With the live stream listed first, rows 2 and 3 are "Live radio" and "Remote tone", the
        // reverse of the other screens' tests.
        rig.serve("/" + name + "/playlist.m3u", "#EXTM3U\n#EXTINF:-1,Live radio\n/live\n#EXTINF:2,Remote tone\n/files/remote.wav\n");
        rig.serve("/files/remote.wav", "RIFF-remote-tone");
        // The activity is resolved from the name in this package and opened before each test, so
        // tests needing playable assets set them up after the screen is already showing.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).setup();
        screen = controller.get();
        rig.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
    }

    /** Long-presses a row and gives the item of the group asked for, null when the menu lacks it. */
    private MenuItem rowMenuItem(int position, int group) {
        // A fresh ContextMenuBuilder is filled by the row's own context-menu creation, the path a
        // long-press takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item with the group is returned; a group missing from the menu yields
            // null, which select reports as a failure.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** The options menu's item, or its repeat submenu's; the menu is the toolbar's. */
    private MenuItem optionItem(int id) throws Exception {
        rig.await(() -> true);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // An id not on the top level is looked up in the repeat submenu, so repeat_mode_all is
        // reachable; an id in neither gives null.
        return menu.findItem(id) != null ? menu.findItem(id) : menu.findItem(R.id.repeat_mode).getSubMenu().findItem(id);
    }

    /** Picks a row's context item (it has a group) or an options item, as a tap on it does. */
    private void select(MenuItem item) throws Exception {
        assertNotNull("the item is offered", item);
        // Context items carry a nonzero group while options items use group 0, and that alone
        // picks the handler.
        if (item.getGroupId() != 0) screen.onContextItemSelected(item);
        else screen.onOptionsItemSelected(item);
        rig.await(() -> true);
    }

    private String shared() {
        // Reading the next started activity consumes it, so each share is checked right after its
        // selection.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsPlaylistListedAndUpReturnsToTheLauncher() throws Exception {
        assertEquals(Arrays.asList(first, second, "Live radio", "Remote tone"),
                Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)));

        // An item with the home id is what the screen treats as Up, and its group 0 sends it to
        // onOptionsItemSelected.
        select(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().add(0, android.R.id.home, 0, "Up"));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapPlaysAndTheButtonsPauseSkipSeekAndStop() throws Exception {
        rig.playableAsset(folder + "tone_1.wav", 4000);
        rig.playableAsset(folder + "tone_2.wav", 4000);
        AudioService player = rig.service(AudioService.class);
        // Starting on row 1 lets prev step back to row 0 and next return to row 1.
        row(1).performClick();
        rig.await(() -> player.isPlaying() && second.equals(text(R.id.track_title)));

        click(R.id.pause);
        rig.await(player::isPaused);
        click(R.id.play);
        rig.await(player::isPlaying);
        click(R.id.prev);
        rig.await(() -> first.equals(text(R.id.track_title)) && player.isPlaying());
        click(R.id.next);
        rig.await(() -> second.equals(text(R.id.track_title)) && player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-driven change to 3000 ms shows as "0:03" once the player has reached it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        rig.await(() -> player.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.stop);
        rig.await(player::isStopped);
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenCloses() throws Exception {
        rig.playableAsset(folder + "tone_1.wav", 4000);
        AudioService player = rig.service(AudioService.class);
        row(0).performClick();
        rig.await(player::isPlaying);
        click(R.id.pause);
        rig.await(player::isPaused);
        View time = screen.findViewById(R.id.time_current);
        // The screen is taken through pause, stop and destroy while its track is paused.
        controller.pause().stop().destroy();
        controller = null;
        // Three half-second steps of the main looper: the time view stays visible at each, so
        // nothing toggles it once the screen is gone.
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAfterRecreation() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat set to all tracks through the menu must reach the AudioService itself.
        select(optionItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.service(AudioService.class).getRepeatMode());

        // After recreation the repeat indicator steps from all tracks to off and the shuffle
        // indicator from on to off, which shows both modes outlived the old instance.
        controller.recreate();
        screen = controller.get();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With the write-settings op denied, row 0's ringtone item opens the dialog whose positive
        // button leads to the system write-settings page.
        select(rowMenuItem(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.await(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // This literal is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        rig.await(() -> RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE) != null);

        // Notification from row 1 and alarm from row 0 are picked back to back and awaited
        // together.
        select(rowMenuItem(1, 2));
        select(rowMenuItem(0, 3));
        rig.await(() -> RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesFromARowAndFromTheMenu() throws Exception {
        // Row 1's shared text must contain its title; the options menu's share sends fixed text.
        select(rowMenuItem(1, 4));
        assertTrue(shared().contains(second));
        select(optionItem(R.id.share));
        assertEquals("Listening to Mivorio Audio", shared());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStreamAndTheFailure() throws Exception {
        // Only the artist is tagged; the status page is served just before the live stream's info
        // is asked for.
        rig.tagAsset(folder + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        select(rowMenuItem(0, 6));
        rig.await(() -> infoDialogShown() && first.equals(dialogText(R.id.title_text)));
        assertEquals("The Oscillators", dialogText(R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();

        rig.serve("/7.html", "<html><body>3,1,9,100,7,128,Song of the hour</body></html>");
        select(rowMenuItem(2, 6));
        rig.await(() -> infoDialogShown() && dialogText(R.id.title_text).endsWith("Song of the hour"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
        ShadowDialog.getLatestDialog().dismiss();

        ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(1)).uri = "missing.wav";
        select(rowMenuItem(1, 6));
        rig.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        // A different last entry, so row 3 reading "Second remote" proves the playlist was fetched
        // again.
        rig.serve("/" + name + "/playlist.m3u", "#EXTM3U\n#EXTINF:2,Remote tone\n/files/remote.wav\n#EXTINF:3,Second remote\n/files/b.wav\n");
        select(optionItem(R.id.refresh));
        rig.await(() -> "Second remote".equals(rowTitle(3)));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        AudioCacheService cache = rig.service(AudioCacheService.class);
        AudioService player = rig.service(AudioService.class);
        String uri = rig.url("/files/remote.wav");
        // Row 3 holds the remote track on these screens, so every cache step here uses row 3.
        select(rowMenuItem(3, 12));
        rig.await(() -> cache.hasCachedFile(uri));
        String path = cache.getCachedFilePath(uri);
        select(rowMenuItem(3, 19));
        rig.await(() -> !cache.hasCachedFile(uri));

        // Downloaded, the track plays from its file.
        rig.playable(path, 2000);
        select(rowMenuItem(3, 11));
        // Group 11 downloads again and plays; the wait needs both the new cached file and running
        // playback.
        rig.await(() -> cache.hasCachedFile(uri) && player.isPlaying());
        assertEquals("Remote tone", player.getCurrentItem().title);

        select(rowMenuItem(3, 19));
        rig.await(() -> !cache.hasCachedFile(uri));
        // Holding the fetch keeps the download running until row 3's menu offers the cancel item,
        // group 13.
        CountDownLatch slow = rig.hold("/files/remote.wav");
        select(rowMenuItem(3, 12));
        rig.await(() -> rowMenuItem(3, 13) != null);
        select(rowMenuItem(3, 13));
        slow.countDown();
        // Released only after the cancel, the fetch must leave the item CANCELLED with no cached
        // file.
        rig.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.hasCachedFile(uri));
    }
}


