/*
 * Plays as a started and bound service: onStartCommand sends each action to a handler, and every
 * change of state goes through setPlaybackState, which drives PlayerAdapter, audio focus, the
 * foreground notification and the local broadcasts together. A track is loaded by playTrack or
 * startItem in Preparing, and the player's prepared, completion and error callbacks move it on.
 * Managers reach the instance through a static weak reference and post onto the main-thread
 * handler, so state is only changed on the main thread. A PLAY for a playlist not yet loaded waits
 * in waitingPlaylistId until playlistLoaded sees that id.
 */
package com.mivorio.dev492494.app659723;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Plays a Playlist, one track at a time, through PlayerAdapter. Started with the actions below and
 * bound by the screens, which read its state directly and hear of changes through local
 * broadcasts. The playlist managers report loaded and expanded playlists through the two statics.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * onStartCommand compares each action with these strings; an intent with any other action is
     * ignored.
     */
    public static final String ACTION_START = "com.mivorio.dev492494.app659723.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev492494.app659723.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev492494.app659723.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev492494.app659723.audio.action.STOP";
    public static final String ACTION_SKIP = "com.mivorio.dev492494.app659723.audio.action.SKIP";
    public static final String ACTION_REWIND = "com.mivorio.dev492494.app659723.audio.action.REWIND";
    public static final String ACTION_URL = "com.mivorio.dev492494.app659723.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev492494.app659723.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev492494.app659723.audio.action.PLAY_IF_PAUSED";

    /**
     * These are sent only through LocalBroadcastManager, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev492494.app659723.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev492494.app659723.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev492494.app659723.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev492494.app659723.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.mivorio.dev492494.app659723.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.mivorio.dev492494.app659723.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev492494.app659723.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";
    // The cache file that every screen makes current in AudioCacheService.
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Preparing covers both a track being loaded and a PLAY waiting for its playlist to load.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * NoFocusCanDuck lowers the volume to 0.2 instead of pausing.
     */
    public enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    // The running instance, for the managers' statics; they run on worker threads.
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * Copied into the held playlist by setPlaybackState and setPlaylist.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerAdapter player;
    AudioFocusHelper audioFocusHelper;
    /**
     * Starts without focus; requestAudioFocus and abandonAudioFocus act only when this says the
     * opposite.
     */
    AudioFocus audioFocusState = AudioFocus.NoFocusNoDuck;
    // The track a playlist handed over with auto-start begins at.
    int startIndex = 0;

    private Playlist playlist;
    /**
     * Applies while no playlist is held; setRepeatMode writes both this field and the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set by setAutoStart and read only in playlistLoaded.
     */
    private boolean autoStart = false;
    private AudioItem currentItem;
    private String notificationText = "";
    /**
     * While false, updateNotificationText only broadcasts, so a change of text before playback
     * starts never posts a notification.
     */
    private boolean notificationShown = false;
    /**
     * Marks a pause caused by a passing focus loss, which is the only kind that resumes when focus
     * returns; every explicit play or stop clears it.
     */
    private boolean pausedByFocusLoss = false;
    /**
     * Echoed in every state broadcast; START and PLAY replace it only when they carry the extra.
     */
    private int playerType = 0;
    // A PLAY for a playlist the service does not hold waits here until its manager has loaded it.
    private String waitingPlaylistId;
    /**
     * -1 names no track, so the loaded playlist then starts at startIndex.
     */
    private int waitingTrackIndex = -1;
    // Set when the queue's playlist has been expanded since it was handed over.
    private boolean queueStale = false;
    /**
     * Built once, so on API 26 and later the same request object is used both to request focus and
     * to abandon it.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so manager news and position ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends on its own once playback leaves Playing; it sends the position every
            // 1000 ms.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A manager has loaded a playlist: a PLAY waiting for it now plays, and with auto-start a
     * stopped queue of the same playlist takes the fresh copy and starts at startIndex.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // get() gives null when no service is running, and the news is then dropped.
        final AudioService service = runningService.get();
        // Posting instead of calling directly moves the work off the manager's worker thread.
        if (service != null && loaded != null) service.handler.post(() -> service.playlistLoaded(loaded));
    }

    /** A manager has expanded source: if it is the queue's playlist, the queue is out of date. */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = runningService.get();
        if (service != null && source != null) service.handler.post(() -> {
            // The flag makes the next PLAY that names this playlist reload it first, as
            // playFromIntent checks queueStale.
            if (source.isSameAs(service.playlist)) service.queueStale = true;
        });
    }

    private void playlistLoaded(Playlist loaded) {
        // A waiting PLAY comes first; a loaded playlist with a null id never matches it.
        if (loaded.id != null && loaded.id.equals(waitingPlaylistId)) {
            int index = waitingTrackIndex;
            // Cleared before playing, so a later load of the same id does not start the track
            // again.
            waitingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(index >= 0 ? index : startIndex);
        } else if (autoStart && loaded.isSameAs(playlist) && playbackState == PlaybackState.Stopped) {
            // Only a stopped queue is replaced, so a reload never cuts off a track that is playing
            // or paused.
            setPlaylist(loaded);
            playTrack(startIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static entry points; onDestroy clears it only while it still points at
        // this instance.
        runningService = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new PlayerAdapter(this, this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Removing the ticker stops posts to a destroyed service.
        handler.removeCallbacks(positionUpdater);
        abandonAudioFocus();
        if (player != null) player.release();
        // The check keeps a newer instance's reference from being cleared.
        if (runningService.get() == this) runningService = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            // START only records the player type and plays nothing.
            if (ACTION_START.equals(action))
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            else if (ACTION_PLAY.equals(action))
                playFromIntent(intent);
            else if (ACTION_PAUSE.equals(action))
                pause(true);
            else if (ACTION_SKIP.equals(action))
                skip();
            else if (ACTION_STOP.equals(action))
                stopPlayback();
            else if (ACTION_REWIND.equals(action))
                rewind();
            else if (ACTION_URL.equals(action))
                playUrl(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                playIfPaused(intent);
        }
        // After the process is killed, the service is not recreated until another start intent
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Callers can build start intents from the action these getters return.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Plays track TRACK_INDEX of the queue, or the queue's current track without one. The track
     * already loaded is resumed, not restarted. A PLAY naming another playlist, or the queue's
     * playlist after it was expanded, first fires its PLAYLIST_LOAD_INTENT and plays once the
     * manager has loaded it.
     */
    void playFromIntent(Intent intent) {
        // The current player type stays when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is needed when no queue is held, when the queue is another playlist, or when the
        // queue was expanded since it was handed over. For example, with queue "a" playing, a PLAY
        // for "b" with a load intent waits for "b".
        if (loadIntent != null && playlistId != null
                && (playlist == null || !playlistId.equals(playlist.id) || queueStale)) {
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            try {
                loadIntent.send();
                // The old track stops while the load is pending, and Preparing tells the screens
                // to wait.
                player.stop();
                setPlaybackState(PlaybackState.Preparing);
            } catch (PendingIntent.CanceledException e) {
                // The load intent could not be sent, so nothing is left waiting and the screens
                // get the error.
                waitingPlaylistId = null;
                broadcastError(e.toString());
            }
            // Playback resumes later in playlistLoaded, not here.
            return;
        }
        // Without a queue, and without a playlist id and load intent to get one, PLAY does
        // nothing.
        if (playlist == null) return;
        // -1 falls back to the current index when it is valid, otherwise to startIndex.
        if (index < 0) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        AudioItem item = playlist.getItem(index);
        // The same uri on a player that is still prepared, as after a pause, resumes where it
        // stopped instead of loading the track again.
        if (item != null && AudioItem.isSameTrack(item, currentItem) && player.isPrepared()) {
            playlist.setCurrentIndex(index);
            pausedByFocusLoss = false;
            setPlaybackState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /** Loads track index of the queue and starts it once prepared; an invalid index stops. */
    private void playTrack(int index) {
        // An invalid index stops the whole service; skip past the end ends up here.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        boolean asset = item.isAsset();
        // A remote track that the screens' shared cache holds as downloaded plays from its file.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE_NAME);
        // An asset in a playlist with a non-empty folder plays from folder plus "/" plus uri, for
        // example "pl" and "a.mp3" give "pl/a.mp3". Otherwise the source is what the cache's
        // getLocation returns for the uri when the cache is found, or the raw uri when it is not.
        String source = asset && playlist.folder != null && playlist.folder.length() > 0
                ? playlist.folder + "/" + item.uri : cache != null ? cache.getLocation(item.uri) : item.uri;
        startItem(item, source, asset, index);
    }

    /**
     * queueId is the queue index, or -1 for a URL; only onMediaChanged receives it.
     */
    private void startItem(AudioItem item, String source, boolean asset, long queueId) {
        // Set before prepare, so getTrackTitle names this track in the notification and in the
        // error below.
        currentItem = item;
        pausedByFocusLoss = false;
        // Playing follows later, from onPrepared.
        setPlaybackState(PlaybackState.Preparing);
        onMediaChanged(item.uri, queueId);
        onMediaIdChanged(item.uri);
        try {
            player.prepare(source, asset, getAudioAttributes());
        } catch (Exception e) {
            stopPlayback();
            broadcastError(getString(R.string.audio_error_playing, getTrackTitle()));
        }
    }

    /** Plays the intent's data URL by itself, outside any playlist; TITLE names it. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // A missing or empty URL is ignored, and current playback goes on untouched.
        if (url == null || url.length() == 0) return;
        AudioItem item = new AudioItem();
        item.uri = url;
        item.title = intent.getStringExtra(EXTRA_TITLE);
        // The queue and its current index are left alone, so when this track ends
        // onPlaybackCompleted finds it is not the queue's current track and playback stops.
        startItem(item, url, false, -1);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) pause(true);
    }

    void playIfPaused(Intent intent) {
        // Stopped and Preparing are ignored, as is a player that is no longer prepared.
        if (playbackState == PlaybackState.Paused && player.isPrepared()) {
            pausedByFocusLoss = false;
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /** A user's pause gives up audio focus; a pause for a passing focus loss keeps the request. */
    void pause(boolean userRequest) {
        // Only Playing can be paused; other states stay as they are.
        if (playbackState != PlaybackState.Playing) return;
        pausedByFocusLoss = !userRequest;
        setPlaybackState(PlaybackState.Paused);
        if (userRequest) abandonAudioFocus();
    }

    /** The next track of the queue, as the playlist orders it; past the end playback stops. */
    void skip() {
        if (playlist == null) return;
        // MANUAL lets the playlist choose the next index by its own order; an invalid result
        // reaches playTrack, which stops.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playTrack(playlist.getCurrentIndex());
    }

    /** The previous track of the queue. */
    void rewind() {
        if (playlist == null) return;
        playlist.previous();
        playTrack(playlist.getCurrentIndex());
    }

    void stopPlayback() {
        // Clearing the waiting PLAY keeps a load that finishes later from starting playback after
        // a stop.
        waitingPlaylistId = null;
        pausedByFocusLoss = false;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        // true also removes the notification.
        stopForeground(true);
        notificationShown = false;
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    /** Moves the player into state and tells the screens; Playing asks for audio focus first. */
    void setPlaybackState(PlaybackState state) {
        // Focus is asked for before the player starts.
        if (state == PlaybackState.Playing) {
            requestAudioFocus();
            player.start();
        } else if (state == PlaybackState.Paused) {
            player.pause();
        } else if (state == PlaybackState.Stopped) {
            player.stop();
        }
        playbackState = state;
        // Keeps the playlist's copy of the state in step.
        if (playlist != null) playlist.playbackState = state;
        // The ticker is removed on every change and posted again only for Playing, so at most one
        // loop runs.
        handler.removeCallbacks(positionUpdater);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Going to Playing also requests focus, starts the ticker and shows the notification.
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // This may start the next track through playTrack, which moves the state to Preparing.
        onPlaybackCompleted();
        // Nothing followed the finished track.
        if (playbackState == PlaybackState.Playing) stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = getTrackTitle();
        stopPlayback();
        broadcastError(getString(R.string.audio_error_playing, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * This body uses neither mediaId nor queueId.
     */
    protected void onMediaChanged(String mediaId, long queueId) {
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    protected void onMediaIdChanged(String mediaId) {
        // The text is the title, or the uri when the title is empty.
        updateNotificationText(getTrackTitle());
    }

    protected void onPlaybackStarted() {
        showNotification();
    }

    protected void onPlaybackPaused() {
        // The notification stays, but the service may now be stopped by the system.
        stopForeground(false);
    }

    protected void onPlaybackStopped() {
        // This runs inside setPlaybackState, before stopPlayback removes the notification.
        updateNotificationText("");
    }

    /** The finished track is followed by the next one the playlist gives. */
    protected void onPlaybackCompleted() {
        // Only a finished track that is still the queue's current one advances the queue, so the
        // end of a URL started by playUrl does not.
        if (playlist == null || !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) return;
        // COMPLETED lets the playlist apply its repeat mode; if no valid index follows, nothing
        // plays and onCompletion stops the service.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) playTrack(playlist.getCurrentIndex());
    }

    /** Called by AudioFocusHelper: a passing loss pauses or ducks, the gain undoes it. */
    void onAudioFocusChanged(AudioFocus focus, boolean transientLoss) {
        // The new state is stored first, so requestAudioFocus in setPlaybackState below sees
        // Focused and does not ask again.
        audioFocusState = focus;
        if (focus == AudioFocus.Focused) {
            // Full volume undoes a duck to 0.2.
            player.setVolume(1.0f);
            // Only a pause caused by focus loss resumes; a user's pause stays paused.
            if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
                pausedByFocusLoss = false;
                setPlaybackState(PlaybackState.Playing);
            }
        } else if (focus == AudioFocus.NoFocusCanDuck) {
            player.setVolume(0.2f);
        } else {
            // A passing loss calls pause(false), which keeps the focus request and marks the pause
            // for resuming; a lasting loss acts like a user's pause and gives up focus. Both act
            // only while Playing.
            pause(!transientLoss);
        }
    }

    AudioAttributes getAudioAttributes() {
        // The player and the focus request share these attributes.
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        return focusRequest;
    }

    void requestAudioFocus() {
        // Asking again while focused, or without a helper, does nothing.
        if (audioFocusState == AudioFocus.Focused || audioFocusHelper == null) return;
        // API 26 and later use the request object; older versions ask by stream type.
        boolean granted = Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        // A refusal leaves the state unchanged, so the next move to Playing asks again.
        if (granted) audioFocusState = AudioFocus.Focused;
    }

    void abandonAudioFocus() {
        if (audioFocusState != AudioFocus.Focused || audioFocusHelper == null) return;
        boolean abandoned = Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus();
        // The state returns to NoFocusNoDuck only if giving up focus succeeded.
        if (abandoned) audioFocusState = AudioFocus.NoFocusNoDuck;
    }

    int getNotificationId() {
        // A fixed id lets startForeground and notify replace one notification instead of adding
        // more.
        return 2;
    }

    int getNotificationType() {
        // Passed only on API 29 and later, in showNotification.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    private Notification buildNotification() {
        // Rebuilt from notificationText on each change; setOnlyAlertOnce keeps those updates
        // silent.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    void showNotification() {
        Notification notification = buildNotification();
        // The startForeground overload that takes a type exists from API 29.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(getNotificationId(), notification, getNotificationType());
        else
            startForeground(getNotificationId(), notification);
        notificationShown = true;
    }

    /** The now-playing text, in the notification and for the screens. */
    void updateNotificationText(String text) {
        // Null becomes an empty string, so receivers never get a null extra.
        notificationText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, notificationText);
        sendLocalBroadcast(intent);
        // Re-posted only while the foreground notification is shown.
        if (notificationShown)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification());
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * This starts no playback; it clears queueStale and pushes the current state into the new
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        queueStale = false;
        if (playlist != null) playlist.playbackState = playbackState;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public String getTrackTitle() {
        if (currentItem == null) return "";
        // Falls back to the uri when the title is null or empty, for example an item from playUrl
        // without TITLE.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        return player.getPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void seekTo(int position) {
        // A seek is done only when the player supports it, and the position is broadcast at once
        // instead of waiting for the next tick.
        if (player.isActionSupported(PlayerAdapter.PlaybackAction.SEEK_TO)) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return player.isStreaming();
    }

    public boolean hasTrack() {
        // A track counts as loaded only while the player is prepared.
        return player.isPrepared();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own repeat mode wins over the service's field.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
