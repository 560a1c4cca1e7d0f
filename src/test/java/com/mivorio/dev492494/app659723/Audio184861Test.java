/*
 * Drives the Audio184861 screen end to end under Robolectric. setUp has the rig serve a two-entry
 * remote playlist and a short WAV body. open builds the activity and waits until the list shows
 * the two asset tones followed by the two served entries. Each test then taps rows and buttons and
 * picks row context items or options items as a user would. Results are checked through the
 * AudioService and AudioCacheService the rig returns, through RingtoneManager, and through the
 * intents and toasts the shadows record. Assets are made playable or tagged before open is called,
 * so they are in place when the screen first loads.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio184861's jobs, run as a user runs them, with its services and a loopback server around it. */
@RunWith(RobolectricTestRunner.class)
public class Audio184861Test extends ScreenDriver<Audio184861> {
    /**
     * Asset folder holding the screen's tones; tone_1.wav and tone_2.wav here show as the rows
     * titled Tone F1 and Tone A2.
     */
    private static final String FOLDER = "Audio184861/playlist_3/";
    /**
     * Path the loopback server serves the playlist at; its two entries become rows 2 and 3, after
     * the two asset tones.
     */
    private static final String LIST = "/Audio184861/playlist.m3u";
    /**
     * Body of the served remote track; the download test compares the cached file's length against
     * it, 12 bytes.
     */
    private static final byte[] REMOTE = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7, 8};

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig();
        // A 2 second remote track and a live stream with duration -1; the cache tests key the
        // track by rig.url of its path, so entries end up as full server URLs.
        rig.serve(LIST, "#EXTM3U\n#EXTINF:2,Remote tone\n/files/remote.wav\n#EXTINF:-1,Live radio\n/live\n");
        rig.serve("/files/remote.wav", REMOTE);
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio184861.class).setup();
        screen = controller.get();
        // The wait ends only once all four rows exist, because the two served rows arrive only
        // after the playlist fetch completes.
        rig.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        layout();
    }

    @Test
    public void opensWithItsPlaylistListedAndUpReturnsToTheLauncher() throws Exception {
        open();
        assertEquals("Tone F1", rowTitle(0));
        assertEquals("Tone A2", rowTitle(1));
        assertEquals("Remote tone", rowTitle(2));
        assertEquals("Live radio", rowTitle(3));

        // The home id is what the screen treats as Up, so an item carrying it is passed straight
        // to onOptionsItemSelected.
        MenuItem home = optionsMenu().add(0, android.R.id.home, 0, "Up");
        screen.onOptionsItemSelected(home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void rowTapPlaysAndTheButtonsPauseSkipSeekAndStop() throws Exception {
        // Both tones must be playable before open, since next and prev move between rows 0 and 1
        // and each must start.
        rig.playableAsset(FOLDER + "tone_1.wav", 4000);
        rig.playableAsset(FOLDER + "tone_2.wav", 4000);
        open();
        AudioService player = rig.service(AudioService.class);
        row(0).performClick();
        // Starting playback is expected to swap the play button for pause and to mark the tapped
        // row activated.
        rig.await(() -> player.isPlaying() && shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Tone F1", text(R.id.track_title));
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        rig.await(() -> player.isPaused() && shown(R.id.play));
        click(R.id.play);
        rig.await(player::isPlaying);
        click(R.id.next);
        rig.await(() -> "Tone A2".equals(text(R.id.track_title)) && player.isPlaying());
        click(R.id.prev);
        rig.await(() -> "Tone F1".equals(text(R.id.track_title)) && player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-driven change to 2000 ms reads "0:02"; the label is asserted before the player
        // reaches that position, so it must follow the seek bar at once.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        rig.await(() -> player.getPosition() >= 2000);

        click(R.id.stop);
        rig.await(() -> player.isStopped() && shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAfterRecreation() throws Exception {
        open();
        // The shuffle indicator turns shuffle on, and the repeat indicator steps repeat from off
        // to the current song, each step announced by a toast; the menu then switches repeat to
        // all tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);

        // recreate builds a new activity instance, so screen is read again; the modes checked
        // afterwards must come from state that outlived the old instance.
        controller.recreate();
        screen = controller.get();
        rig.await(() -> true);
        Menu menu = optionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        // After the menu turns shuffle off, the indicator's next tap turns it on again, which
        // shows the button and the menu act on one setting.
        option(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        open();
        // With the write-settings op denied, choosing ringtone on row 0 opens a dialog whose
        // positive button sends the user to the system write-settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.await(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the screen moves on to storage
        // permission; Robolectric answers no permission request itself, so the grant and its
        // callback are both supplied here.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        rig.await(() -> RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, notification and alarm go through with no further dialogs.
        choose(1, 2);
        rig.await(() -> RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        choose(0, 3);
        rig.await(() -> RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM) != null);
        // The alarm was set from row 0, so its stored content must begin with the same 64 bytes as
        // tone_1.wav.
        byte[] tone = new byte[64];
        try (java.io.InputStream set = rig.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_ALARM));
                java.io.InputStream asset = rig.app.getAssets().open(FOLDER + "tone_1.wav")) {
            assertEquals(64, set.read(tone));
            byte[] expected = new byte[64];
            assertEquals(64, asset.read(expected));
            assertTrue(java.util.Arrays.equals(expected, tone));
        }

        // Unmounted storage stops the notification step with a toast.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        choose(1, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // Without a phone radio, row 0's context menu no longer offers group 1, the ringtone item.
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(inGroup(rowMenu(0), 1));
    }

    @Test
    public void sharesFromARowAndFromTheMenu() throws Exception {
        open();
        // Sharing row 1 puts its title, Tone A2, in the sent text; the options menu's share sends
        // fixed text that names no track.
        choose(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone A2"));

        option(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStreamAndTheFailure() throws Exception {
        rig.tagAsset(FOLDER + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        rig.tagAsset(FOLDER + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Status page for the live stream; the assertions read its first field as listeners (3),
        // its fifth as unique listeners (7), its sixth as bitrate (128) and its last as the
        // current title.
        rig.serve("/7.html", "<html><body>3,1,9,100,7,128,Song of the hour</body></html>");
        open();
        choose(0, 6);
        rig.await(() -> infoDialogShown() && "Tone F1".equals(dialogText(R.id.title_text)));
        assertEquals("The Oscillators", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Asked after another track's, the live stream's info is its own.
        choose(3, 6);
        rig.await(() -> infoDialogShown() && dialogText(R.id.title_text).endsWith("Song of the hour"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        ShadowDialog.getLatestDialog().dismiss();

        // Pointing the current playlist at a folder that doesn't exist leaves row 1's asset
        // unreadable, so the info request ends in a toast rather than a dialog.
        Audio184861_PlaylistManager.getCurrentPlaylist().folder = "gone";
        choose(1, 6);
        rig.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        open();
        // The playlist now ends with a different entry, so a row 3 titled "Second remote" proves
        // the list was fetched again.
        rig.serve(LIST, "#EXTM3U\n#EXTINF:2,Remote tone\n/files/remote.wav\n#EXTINF:3,Second remote\n/files/b.wav\n");
        // Holding the fetch keeps the refresh in flight, so the expanded action view can be seen
        // before the latch is released.
        CountDownLatch fetching = rig.hold(LIST);
        option(R.id.refresh);
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        fetching.countDown();
        rig.await(() -> list().getAdapter().getItemCount() == 4 && "Second remote".equals(rowTitle(3)));
        // The action view is collapsed once the new rows are in, so the spinner ends with the
        // fetch.
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndFromItsUriOnceDeleted() throws Exception {
        rig.playableAsset(FOLDER + "tone_1.wav", 2000);
        open();
        AudioCacheService cache = rig.service(AudioCacheService.class);
        AudioService player = rig.service(AudioService.class);
        String uri = rig.url("/files/remote.wav");
        // Group 12 downloads row 2; the cache is keyed by the track's full server URL.
        choose(2, 12);
        rig.await(() -> cache.hasCachedFile(uri));
        String path = cache.getCachedFilePath(uri);
        // The cached file is made playable so that group 15 can play the track from it.
        rig.playable(path, 2000);
        choose(2, 15);
        rig.await(() -> player.isPlaying() && "Remote tone".equals(text(R.id.track_title)));

        // Switching to row 0 first means the later play of row 2 must start that track anew rather
        // than resume it.
        row(0).performClick();
        rig.await(() -> player.isPlaying() && "Tone F1".equals(text(R.id.track_title)));
        choose(2, 19);
        rig.await(() -> !cache.hasCachedFile(uri));
        // Once group 19 has deleted the file, opening its path throws, so group 14 can start only
        // from the URI.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("deleted"));
        rig.playable(uri, 2000);
        choose(2, 14);
        rig.await(() -> player.isPlaying() && "Remote tone".equals(text(R.id.track_title)));
    }

    @Test
    public void downloadsCancelsPlaysAndDeletesARemoteTrack() throws Exception {
        open();
        AudioCacheService cache = rig.service(AudioCacheService.class);
        String uri = rig.url("/files/remote.wav");
        choose(2, 12);
        rig.await(() -> cache.hasCachedFile(uri));
        // The cached file must hold exactly the served bytes.
        File file = new File(cache.getCachedFilePath(uri));
        assertEquals(REMOTE.length, file.length());

        choose(2, 19);
        rig.await(() -> !file.exists() && !cache.hasCachedFile(uri));

        // Group 11 downloads and then plays; both the path and the URI are made playable, so the
        // wait checks for a cached file and a running player rather than the source used.
        rig.playable(file.getPath(), 2000);
        rig.playable(uri, 2000);
        choose(2, 11);
        AudioService player = rig.service(AudioService.class);
        rig.await(() -> cache.hasCachedFile(uri) && player.isPlaying());
        assertEquals("Remote tone", player.getCurrentItem().title);

        choose(2, 19);
        rig.await(() -> !file.exists() && !cache.hasCachedFile(uri));
        // Holding the remote file's fetch keeps the download running long enough for the row menu
        // to offer group 13, the cancel.
        CountDownLatch slow = rig.hold("/files/remote.wav");
        choose(2, 12);
        rig.await(() -> inGroup(rowMenu(2), 13) != null);
        choose(2, 13);
        slow.countDown();
        // Released only after the cancel, the fetch must not complete the item: it ends CANCELLED
        // with no cached file.
        rig.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.hasCachedFile(uri));
    }
}
