/*
 * Drives AudioService and SoundboardService under Robolectric the way a screen would: each test
 * builds the service with a START intent, reaches the instance through its binder, gives it a
 * three-track playlist and then sends action intents through startCommand. A local-broadcast
 * receiver records every state and error message the service announces, so assertions can check
 * the whole order of states and not only the last one. ShadowMediaPlayer plays only the sources
 * registered in setUp, each with the same fixed length. The tests advance the main looper's clock
 * to move playback forward, reach a track's end, or let posted work run.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService as the screens start them: bound with START, then sent actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of every action, extra and broadcast name that the tests build by
     * concatenation.
     */
    private static final String P = "com.mivorio.dev492494.app659723.";
    /**
     * Length in milliseconds given to every registered source; getDuration must report it, and the
     * end-of-track test idles just past it.
     */
    private static final int LENGTH = 3000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in broadcast order, so comparing states.toString() with a list checks the exact
     * sequence, duplicates included.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Error messages only; a test that expects no failure never reads this list.
     */
    private final List<String> errors = new ArrayList<>();
    private ServerSocket server;
    private String fileTrack;
    private String urlTrack;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // Intent matching requires every category an intent carries to be in the filter, so adding
        // DEFAULT lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Both actions share one receiver, so the action's suffix decides which list gets
                // the extra.
                if (i.getAction().endsWith("ERROR")) errors.add(i.getStringExtra(P + "extra.ERROR_MESSAGE"));
                else states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
        // The file only has to exist as a path; the shadow player takes length and playability
        // from the media info registered below, not from the file's bytes.
        File file = new File(context.getFilesDir(), "track1.wav");
        new FileOutputStream(file).close();
        fileTrack = file.getAbsolutePath();
        // The URL is never fetched (the shadow player plays registered sources); it names a
        // loopback server of this test all the same.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Port 0 in the ServerSocket call above picks a free port, so the URL never clashes with
        // another test run.
        urlTrack = "http://localhost:" + server.getLocalPort() + "/track2.ogg";
        // Each source gets MediaInfo(LENGTH, 0): a 3000 ms track prepared with no delay; a source
        // left unregistered here, such as the missing file in the error test, has no media info at
        // all.
        register(DataSource.toDataSource(context.getAssets().openFd("Audio184863/playlist_4/tone_1.wav")));
        register(DataSource.toDataSource(fileTrack));
        register(DataSource.toDataSource(urlTrack));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void register(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    /** Three tracks: an asset of the playlist's folder, a file and a URL. */
    private Playlist playlist() {
        // The four arrays are parallel, one entry per track; only the third track is marked
        // "stream", which the skip test checks through isStreaming.
        return new Playlist.PlaylistExpander("Audio184863/playlist_4", "Test").expand(
                new String[] {"tone_1.wav", fileTrack, urlTrack}, new String[] {"Zero", "One", "Two"},
                new String[] {"", "", ""}, new String[] {"", "", "stream"}).build();
    }

    /**
     * Only create() runs before onBind, so onStartCommand first runs when send delivers an action;
     * the instance is then taken from the binder's serviceRef, as a bound screen would take it.
     */
    private AudioService bind(Class<? extends AudioService> type) {
        Intent start = new Intent(P + "audio.action.START", null, context, type);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(type, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        return service;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // An index of -1 leaves TRACK_INDEX out, which is how PAUSE, SKIP, REWIND and STOP are
        // sent.
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper runs whatever the service posted, so the state broadcasts have
        // arrived before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        // Throws if no state has been broadcast yet; callers use it only after at least one
        // action.
        return states.get(states.size() - 1);
    }

    @Test
    public void playOfTrackNPlaysItAndBroadcastsPlaying() {
        // The playlist is set through the bound instance before the first PLAY, so index 0 refers
        // to the track "Zero".
        bind(AudioService.class).setPlaylist(playlist());
        send(service.getPlayAction(), 0);

        // Exactly two states: one PLAY broadcasts Preparing, then Playing once the zero-delay
        // preparation completes.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Zero", service.getTrackTitle());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.hasTrack());
        assertEquals(LENGTH, service.getDuration());
        // The foreground notification's text is the current track's title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Zero", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pauseResumeStopSkipAndRewindMoveStateAndTrack() {
        bind(AudioService.class).setPlaylist(playlist());
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", last());
        // PLAY after PAUSE resumes, giving Playing again without a second Preparing in the list.
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

        send(service.getSkipAction(), -1);
        assertEquals("One", service.getTrackTitle());
        send(service.getSkipAction(), -1);
        assertEquals("Two", service.getTrackTitle());
        // Track "Two" is the one whose last expander entry is "stream".
        assertTrue(service.isStreaming());
        // Rewind from "Two" steps back one track to "One", and playback keeps going.
        send(service.getRewindAction(), -1);
        assertEquals("One", service.getTrackTitle());
        assertEquals("Playing", last());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", last());
        assertFalse(service.hasTrack());
        // With no track loaded, the position is reported as -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void skipAndRewindHonourRepeatAndShuffle() {
        bind(AudioService.class).setPlaylist(playlist());
        send(service.getPlayAction(), 2);
        // Skipping from the last track (index 2) with repeat OFF has nowhere to go, so the service
        // stops.
        send(service.getSkipAction(), -1);
        assertEquals("past the last track, repeat off", "Stopped", last());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS both directions wrap: skip from index 2 gives 0 ("Zero"), and rewind
        // from 0 gives 2 ("Two").
        send(service.getSkipAction(), -1);
        assertEquals("Zero", service.getTrackTitle());
        send(service.getRewindAction(), -1);
        assertEquals("Two", service.getTrackTitle());

        // Shuffled, a round from the start of the play order plays each track once, then stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Stopping first and setting the current index to -1 makes the next skip start at the
        // beginning of the shuffled play order.
        send(service.getStopAction(), -1);
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.getPlaylist().setCurrentIndex(-1);
        List<String> round = new ArrayList<>();
        // The first skip runs before the loop; each pass records the playing title and skips
        // again. The cap of 6 ends the loop if the service never stops, so the size assertion then
        // fails.
        for (send(service.getSkipAction(), -1); service.isPlaying() && round.size() < 6; send(service.getSkipAction(), -1))
            round.add(service.getTrackTitle());
        assertEquals(3, round.size());
        // Three titles and three distinct ones: each track played exactly once before the round
        // stopped.
        assertEquals(3, new HashSet<>(round).size());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void theEndOfATrackAdvances() {
        bind(AudioService.class).setPlaylist(playlist());
        send(service.getPlayAction(), 1);
        // 3100 ms is 100 ms past the end of the 3000 ms track "One", so the completion has fired
        // and "Two" is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals("Two", service.getTrackTitle());
        assertEquals("Playing", last());

        // ONE_TRACK replays "Two" when it ends instead of stopping, even though it is the last
        // track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals("Two", service.getTrackTitle());
        assertEquals("Playing", last());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF again, the end of the last track stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
        assertEquals("Stopped", last());
    }

    @Test
    public void audioFocusIsRequestedOnPlayAndAbandonedOnStop() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bind(AudioService.class).setPlaylist(playlist());
        send(service.getPlayAction(), 0);
        // The service's focus helper is the listener of the latest focus request, so focus changes
        // reach the service through that helper.
        assertSame(service.audioFocusHelper, shadowOf(audioManager).getLastAudioFocusRequest().listener);
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocusState);

        // A passing loss pauses and the gain resumes; the request stays.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", last());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing", last());

        send(service.getStopAction(), -1);
        // The request that was abandoned on STOP is the same object that was requested on PLAY.
        assertSame(shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocus.NoFocusNoDuck, service.audioFocusState);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // Bound but with no playlist set, so the PLAY below can only proceed once a playlist
        // arrives.
        bind(AudioService.class);
        Intent load = Audio184863_PlaylistManager.createLoadIntent(context, "Audio184863_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio184863/playlist_4");
        // The PendingIntent wraps the manager's load intent; the service starts it when it needs
        // the named playlist.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // No idle here: PLAY only reports Preparing and must wait for the playlist.
        assertEquals("[Preparing]", states.toString());
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // The static callback hands the loaded playlist over; after idling, the waiting PLAY plays
        // track 1 ("One").
        AudioService.onPlaylistLoaded(playlist());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", service.getTrackTitle());
        assertEquals("Playing", last());

        // Once its playlist was expanded, the queue is loaded again before the next such PLAY.
        AudioService.onPlaylistExpanded(playlist());
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(play).startCommand(0, 2);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Preparing", last());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsAndReportsTheError() {
        Playlist playlist = playlist();
        // The item's path now names a file that neither exists nor is registered with the shadow
        // player, so opening track 1 fails.
        playlist.getItem(1).uri = new File(context.getFilesDir(), "missing.wav").getAbsolutePath();
        bind(AudioService.class).setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals("Stopped", last());
        // The message names the track by its title.
        assertEquals("[Unable to play One]", errors.toString());
    }

    @Test
    public void soundboardHandlesItsEightActions() {
        // SoundboardService is bound like AudioService but takes its own set of soundboard.action
        // names.
        bind(SoundboardService.class).setPlaylist(playlist());
        send(P + "soundboard.action.PLAY", 0);
        assertEquals("Playing", last());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Soundboard play requests full AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // The soundboard notification text is the title followed by the state in parentheses.
        assertEquals("Zero (Playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second of looper time advances the shadow player's position by at least 1000 ms.
        assertTrue(service.getPosition() >= 1000);
        send(P + "soundboard.action.PLAY", 0);
        // A PLAY for the same index restarts the track from the beginning instead of being
        // ignored.
        assertTrue("playing again restarts the sound", service.getPosition() < 1000);

        send(P + "soundboard.action.PAUSE", -1);
        assertEquals("Paused", last());
        // The conditional actions apply only in the matching state: the sound was paused, so
        // PLAY_IF_PAUSED resumes it; then PAUSE_IF_PLAYING pauses it again.
        send(P + "soundboard.action.PLAY_IF_PAUSED", -1);
        assertEquals("Playing", last());
        send(P + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertEquals("Paused", last());
        send(P + "soundboard.action.SKIP", -1);
        assertEquals("One", service.getTrackTitle());
        send(P + "soundboard.action.REWIND", -1);
        assertEquals("Zero", service.getTrackTitle());
        send(P + "soundboard.action.STOP", -1);
        assertEquals("Stopped", last());

        // URL plays the intent's data URI with the title from the TITLE extra; urlTrack was
        // registered in setUp, so it plays.
        Intent url = new Intent(P + "soundboard.action.URL", Uri.parse(urlTrack), context, SoundboardService.class);
        url.putExtra(P + "extra.TITLE", "Radio");
        controller.withIntent(url).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio", service.getTrackTitle());
        assertEquals("Playing", last());
    }
}
