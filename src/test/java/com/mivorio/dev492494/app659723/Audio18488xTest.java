package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the screens Audio184883 and Audio184884, run as a user runs them: the screen is
 * started, its services are bound and started as the system would, and its remote list, stream
 * status and downloads come from the rig's loopback server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio18488xTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[] {"Audio184883"}, new Object[] {"Audio184884"});
    }

    private final String screen;
    private ScreenRig rig;
    private Application app;
    private ActivityController<? extends Activity> controller;

    public Audio18488xTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screen + "_cache.dat", null);
        rig = new ScreenRig();
        app = rig.app;
        rig.serve("/7.html", "<html><body>12,1,30,100,9,128,Now on air</body></html>");
        rig.serve("/" + screen + "/remote.wav", "RIFF-tone");
        // The playlist the screen's manager saved on an earlier expansion, its streams on the rig's server.
        Playlist saved = new Playlist.PlaylistExpander(folder(), screen).expand(
                new String[] {"tone_1.wav", "tone_2.wav", url("live"), url("remote.wav"), "gone.wav"},
                new String[] {"Tone one", "Tone two", "Live radio", "Remote tone", "Gone tone"},
                new String[] {"First tone", "Second tone", "On air", "A tone to download", "Not in the assets"},
                new String[] {"file", "file", "live", "file", "file"}).build();
        new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");
        rig.playableAsset(folder() + "/tone_1.wav", 3000);
        rig.playableAsset(folder() + "/tone_2.wav", 3000);
        rig.playable(url("remote.wav"), 3000);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private String folder() {
        return screen + "/playlist_" + (screen.endsWith("83") ? 12 : 14);
    }

    private String url(String name) {
        return rig.url("/" + screen + "/" + name);
    }

    private void await(BooleanSupplier condition) throws Exception {
        rig.await(condition);
    }

    private Activity open() throws Exception {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        await(() -> rows(activity).size() == 5);
        return activity;
    }

    /** The list laid out as the screen shows it. */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private AudioService audioService() {
        return rig.service(AudioService.class);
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
        list(activity).getChildAt(1).performClick();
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
    public void thePausedTimeStopsBlinkingWhenTheScreenCloses() throws Exception {
        Activity activity = open();
        list(activity).getChildAt(1).performClick();
        await(() -> audioService().isPlaying());
        click(activity, R.id.pause);
        await(() -> audioService().isPaused());
        View time = activity.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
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
        await(() -> rows(activity).size() == 5);
        return activity;
    }

    /** The row's context menu item of the group, as a long press on the row builds it. */
    private static MenuItem rowItem(Activity activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void select(Activity activity, int row, int group) {
        MenuItem item = rowItem(activity, row, group);
        assertNotNull("row " + row + " offers group " + group, item);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsATrackAsNotificationRingtoneAndAlarmThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity activity = open();
        select(activity, 1, 2);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The permissions held, the other two sounds are set at once.
        select(activity, 0, 1);
        select(activity, 0, 3);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesFromARowAndFromTheMenu() throws Exception {
        Activity activity = open();
        select(activity, 0, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone one", share.getStringExtra(Intent.EXTRA_TEXT));

        list(activity).getChildAt(3).performClick();
        await(() -> audioService().isPlaying() && "Remote tone".equals(playing()));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote tone " + url("remote.wav"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String shownText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = (TextView) dialog.findViewById(id);
        return text == null || text.getVisibility() != View.VISIBLE ? null : text.getText().toString();
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        rig.tagAsset(folder() + "/tone_1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        rig.tagAsset(folder() + "/tone_1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        rig.tagAsset(folder() + "/tone_1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Activity activity = open();
        select(activity, 0, 6);
        await(() -> "Tone Maker".equals(shownText(R.id.artist_text)));
        assertEquals("Tone one", shownText(R.id.title_text));
        assertEquals("Test Tones", shownText(R.id.album_text));
        assertEquals("2026", shownText(R.id.year_text));
        assertEquals("First tone", shownText(R.id.description_text));
    }

    @Test
    public void showsALiveStreamsStatusFromItsServer() throws Exception {
        Activity activity = open();
        select(activity, 2, 6);
        await(() -> shownText(R.id.shoutcast_text) != null);
        assertEquals("Live radio\n\nNow on air", shownText(R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                shownText(R.id.shoutcast_text));
        assertEquals(null, shownText(R.id.artist_text));
    }

    @Test
    public void aSecondTrackInfoShowsTheRowAskedFor() throws Exception {
        Activity activity = open();
        select(activity, 0, 6);
        await(() -> "Tone one".equals(shownText(R.id.title_text)));
        ShadowDialog.getLatestDialog().dismiss();
        select(activity, 2, 6);
        await(() -> shownText(R.id.shoutcast_text) != null);
        assertEquals("Live radio\n\nNow on air", shownText(R.id.title_text));
    }

    @Test
    public void thePlayingRowsMenuPlaysFromTheStartPausesAndStops() throws Exception {
        Activity activity = open();
        list(activity).getChildAt(3).performClick();
        await(() -> audioService().isPlaying() && "Remote tone".equals(playing()));
        assertNotNull(rowItem(activity, 3, 12));
        assertEquals(null, rowItem(activity, 1, 17));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        await(() -> audioService().getPosition() >= 1500);

        select(activity, 3, 18);
        await(() -> audioService().getPosition() < 1000);
        select(activity, 3, 16);
        await(() -> audioService().isPaused());
        assertEquals(null, rowItem(activity, 3, 16));
        select(activity, 3, 17);
        await(() -> audioService().isStopped());
    }

    @Test
    public void toastsWhenTheTrackCannotBeRead() throws Exception {
        Activity activity = open();
        select(activity, 4, 6);
        await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshExpandsThePlaylistFromItsArraysThroughItsManager() throws Exception {
        Activity activity = open();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        String first = screen.endsWith("83") ? "Tone B1" : "Tone C1";
        await(() -> rows(activity).size() > 2 && rows(activity).get(0).equals(first));
        assertEquals(screen.endsWith("83") ? "Tone D2" : "Tone E2", rows(activity).get(1));
        assertFalse(rows(activity).contains("Gone tone"));
    }

    private AudioCacheService cacheService() {
        return rig.service(AudioCacheService.class);
    }

    private CacheItem.CacheState cacheState(String uri) {
        return cacheService().isItemInCache(uri) ? cacheService().getCacheItem(uri).state : CacheItem.CacheState.NONE;
    }

    @Test
    public void downloadsDeletesDownloadsAndPlaysAndCancelsAStreamedTrack() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity activity = open();
        String uri = url("remote.wav");
        assertEquals(null, rowItem(activity, 0, 12));
        select(activity, 3, 12);
        await(() -> cacheState(uri) == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cacheService().getCachedFilePath(uri));
        assertEquals("RIFF-tone", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back on the screen, the cache sync finds the file and keeps it.
        controller.stop();
        controller.start();
        rig.settle();
        assertNotNull(rowItem(activity, 3, 15));

        select(activity, 3, 19);
        await(() -> !file.exists() && rowItem(activity, 3, 11) != null);

        rig.playable(file.getPath(), 3000);
        select(activity, 3, 11);
        await(() -> audioService().isPlaying() && "Remote tone".equals(playing()));

        select(activity, 3, 19);
        await(() -> !file.exists() && rowItem(activity, 3, 11) != null);
        CountDownLatch held = rig.hold("/" + screen + "/remote.wav");
        select(activity, 3, 12);
        await(() -> rowItem(activity, 3, 13) != null);
        select(activity, 3, 13);
        // The cancel reaches the downloader first; the rest of the body is then sent, so a read
        // blocked on it returns and sees the cancel (the server would hold it as long as the wait).
        rig.runStartedServices();
        held.countDown();
        await(() -> cacheState(uri) == CacheItem.CacheState.CANCELLED || cacheState(uri) == CacheItem.CacheState.NONE);
        assertFalse(file.exists());
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistListedAndUpReturnsToIt() throws Exception {
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) launcher.findViewById(R.id.list);
        int index = Arrays.asList(app.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(getClass().getPackage().getName() + "." + screen);
        shadowOf(screens).performItemClick(index);
        Intent start = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, start).setup();
        Activity activity = controller.get();
        await(() -> rows(activity).size() == 5);
        assertEquals(Arrays.asList("Tone one", "Tone two", "Live radio", "Remote tone", "Gone tone"), rows(activity));

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
