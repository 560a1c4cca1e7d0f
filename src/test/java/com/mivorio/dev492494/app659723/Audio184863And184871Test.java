/*
 * Runs one set of scenarios against both Audio184863 and Audio184871. The parameters pair each
 * screen's class name with its asset folder and the titles of its two tones, and the constructor
 * resolves the class and derives the playlist path from the name. setUp serves that playlist and
 * the remote WAV before any screen opens, and open builds the activity and waits for the four
 * rows. These screens pass ringtone changes to SetRingtoneService, so soundSet reads the service
 * starts Robolectric recorded, one per change, and the ringtone test must read them in the order
 * the changes were made.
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
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio184863 and Audio184871, run as a user runs them, with their services and a loopback server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio184863And184871Test extends ScreenDriver<Activity> {
    private static final byte[] REMOTE = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7, 8};

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is name, asset folder, first tone title and second tone title, in the
        // constructor's order; the name also labels the run.
        return Arrays.asList(new Object[][] {
                {"Audio184863", "Audio184863/playlist_4/", "Tone G1", "Tone B2"},
                {"Audio184871", "Audio184871/playlist_7/", "Tone C1", "Tone E2"}});
    }

    private final Class<? extends Activity> type;
    private final String folder;
    private final String firstTone;
    private final String secondTone;
    private final String list;

    public Audio184863And184871Test(String name, String folder, String firstTone, String secondTone) throws Exception {
        // The class is looked up by simple name in this test's package; a name that is not an
        // Activity fails here through asSubclass.
        this.type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        this.folder = folder;
        this.firstTone = firstTone;
        this.secondTone = secondTone;
        // For Audio184863 this gives "/Audio184863/playlist.m3u", the path setUp serves and the
        // refresh test replaces.
        this.list = "/" + name + "/playlist.m3u";
    }

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig();
        rig.serve(list, "#EXTM3U\n#EXTINF:2,Remote tone\n/files/remote.wav\n#EXTINF:-1,Live radio\n/live\n");
        rig.serve("/files/remote.wav", REMOTE);
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        // Two asset tones plus the two served entries make four rows; the wait also covers the
        // adapter being set after setup returns.
        rig.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
    }

    @Test
    public void opensWithItsPlaylistListedAndUpReturnsToTheLauncher() throws Exception {
        open();
        assertEquals(firstTone, rowTitle(0));
        assertEquals(secondTone, rowTitle(1));
        assertEquals("Remote tone", rowTitle(2));
        assertEquals("Live radio", rowTitle(3));

        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void rowTapPlaysAndTheButtonsPauseSkipSeekAndStop() throws Exception {
        // Both tones are playable before open, so prev and next can start either one.
        rig.playableAsset(folder + "tone_1.wav", 4000);
        rig.playableAsset(folder + "tone_2.wav", 4000);
        open();
        AudioService player = rig.service(AudioService.class);
        row(0).performClick();
        rig.await(() -> player.isPlaying() && shown(R.id.pause) && !shown(R.id.play));
        assertEquals(firstTone, text(R.id.track_title));

        click(R.id.pause);
        rig.await(() -> player.isPaused() && shown(R.id.play));
        click(R.id.play);
        rig.await(player::isPlaying);
        click(R.id.next);
        rig.await(() -> secondTone.equals(text(R.id.track_title)) && player.isPlaying());
        click(R.id.prev);
        rig.await(() -> firstTone.equals(text(R.id.track_title)) && player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Here the label is read only after the player reports 2000 ms, which shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        rig.await(() -> player.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.stop);
        rig.await(() -> player.isStopped() && shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAfterRecreation() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);

        // The menu is prepared on the new instance, so its checked items can only reflect modes
        // that survived recreation.
        controller.recreate();
        screen = controller.get();
        Menu menu = optionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        option(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    /** The sound SetRingtoneService was last started to set: the track's title and the type. */
    private String soundSet() {
        // getNextStartedService removes the intent it returns, so each call reads the next start
        // in order; a missing type extra shows as -1 in the returned text.
        Intent started = shadowOf(rig.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        return item.title + " " + started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        open();
        // With the write-settings op denied, the positive button of the first dialog leads to the
        // system write-settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.await(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Once write-settings is allowed, the screen's next step is a request for external
        // storage, checked before the grant is given by hand.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Row 0's ringtone choice starts the service with the title and TYPE_RINGTONE, for example
        // "Tone G1 1" for Audio184863.
        assertEquals(firstTone + " " + RingtoneManager.TYPE_RINGTONE, soundSet());

        // Each start is read before the next change is made, so the notification and alarm intents
        // can't be confused.
        screen.onContextItemSelected(inGroup(rowMenu(1), 2));
        assertEquals(secondTone + " " + RingtoneManager.TYPE_NOTIFICATION, soundSet());
        screen.onContextItemSelected(inGroup(rowMenu(0), 3));
        assertEquals(firstTone + " " + RingtoneManager.TYPE_ALARM, soundSet());

        // Row 3 is the live stream; choosing it as the alarm gives a toast.
        choose(3, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        choose(1, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // Without a phone radio the ringtone group drops out of the row's context menu.
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(inGroup(rowMenu(0), 1));
    }

    @Test
    public void sharesFromARowAndFromTheMenu() throws Exception {
        open();
        // Row 2's shared text joins "Listening to", the title and the track's full server URL.
        choose(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone " + rig.url("/files/remote.wav"), share.getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStreamAndTheFailure() throws Exception {
        rig.tagAsset(folder + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        rig.tagAsset(folder + "tone_1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The assertions read this status's first field as listeners, its fifth as unique
        // listeners, its sixth as bitrate and its last as the title.
        rig.serve("/7.html", "<html><body>3,1,9,100,7,128,Song of the hour</body></html>");
        open();
        choose(0, 6);
        rig.await(() -> infoDialogShown() && firstTone.equals(dialogText(R.id.title_text)));
        assertEquals("The Oscillators", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Asked after another track's, the live stream's info is its own.
        choose(3, 6);
        rig.await(() -> infoDialogShown() && dialogText(R.id.title_text).endsWith("Song of the hour"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        ShadowDialog.getLatestDialog().dismiss();

        // The asset can no longer be opened.
        (type == Audio184863.class ? Audio184863_PlaylistManager.getCurrentPlaylist()
                : Audio184871_PlaylistManager.getCurrentPlaylist()).folder = "gone";
        choose(1, 6);
        rig.await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadIsNotAskedAgain() throws Exception {
        // With a status page that can't be parsed, the dialog must still open, showing the
        // playlist title with the status section hidden.
        rig.serve("/7.html", "not a status line");
        open();
        choose(3, 6);
        rig.await(this::infoDialogShown);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Another track's info in between, so a dialog shown again would still show that track.
        choose(0, 6);
        rig.await(() -> infoDialogShown() && firstTone.equals(dialogText(R.id.title_text)));
        ShadowDialog.getLatestDialog().dismiss();
        // A readable status is served now, yet the dialog stays as before, so the screen doesn't
        // ask again about a stream whose status failed once.
        rig.serve("/7.html", "<html><body>3,1,9,100,7,128,Song of the hour</body></html>");
        choose(3, 6);
        rig.await(this::infoDialogShown);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughItsManager() throws Exception {
        open();
        // The fetch isn't held here; a row 3 with the new title shows the manager expanded the
        // list again, and the action view ends collapsed.
        rig.serve(list, "#EXTM3U\n#EXTINF:2,Remote tone\n/files/remote.wav\n#EXTINF:3,Second remote\n/files/b.wav\n");
        option(R.id.refresh);
        rig.await(() -> list().getAdapter().getItemCount() == 4 && "Second remote".equals(rowTitle(3)));
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aDownloadedTrackStaysDownloadedWhenTheScreenComesBackOnWifi() throws Exception {
        // Wifi is made the active network before the screen opens, so the screen comes back on a
        // wifi connection after recreate.
        shadowOf((android.net.ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                        true, android.net.NetworkInfo.State.CONNECTED));
        open();
        AudioCacheService cache = rig.service(AudioCacheService.class);
        String uri = rig.url("/files/remote.wav");
        choose(2, 12);
        rig.await(() -> cache.hasCachedFile(uri));

        // After recreation and settling, the track downloaded earlier must still be cached.
        controller.recreate();
        screen = controller.get();
        rig.settle();
        assertTrue(cache.hasCachedFile(uri));
        // Group 19 still deletes it, so the cache entry stayed usable across recreation.
        choose(2, 19);
        rig.await(() -> !cache.hasCachedFile(uri));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        open();
        AudioCacheService cache = rig.service(AudioCacheService.class);
        String uri = rig.url("/files/remote.wav");
        choose(2, 12);
        rig.await(() -> cache.hasCachedFile(uri));
        File file = new File(cache.getCachedFilePath(uri));
        assertEquals(REMOTE.length, file.length());

        choose(2, 19);
        rig.await(() -> !file.exists() && !cache.hasCachedFile(uri));

        // Only the cached file's path is made playable, so group 11 can play only from the file it
        // has just downloaded again.
        rig.playable(file.getPath(), 2000);
        choose(2, 11);
        AudioService player = rig.service(AudioService.class);
        rig.await(() -> cache.hasCachedFile(uri) && player.isPlaying());
        assertEquals("Remote tone", player.getCurrentItem().title);

        choose(2, 19);
        rig.await(() -> !file.exists() && !cache.hasCachedFile(uri));
        // Holding the remote file's fetch keeps the download running until the cancel item, group
        // 13, is offered and picked.
        CountDownLatch slow = rig.hold("/files/remote.wav");
        choose(2, 12);
        rig.await(() -> inGroup(rowMenu(2), 13) != null);
        choose(2, 13);
        slow.countDown();
        // The fetch is released after the cancel, so the item must end CANCELLED and leave no
        // cached file.
        rig.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.hasCachedFile(uri));
    }
}
