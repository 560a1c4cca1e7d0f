package com.mivorio.dev492494.app659723;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio184871 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * The playlist file name goes to the playlist manager with every load, save and expand
     * request, and into the pending load intent built for download-then-play; the cache file name
     * is merged into the cache service each time cacheConnection connects.
     */
    private final static String PLAYLIST_FILENAME = "Audio184871_playlist.json";
    private final static String CACHE_FILENAME = "Audio184871_cache.dat";

    /**
     * Names the shared preferences file behind getPrefs, which holds the REPEAT_MODE and
     * PLAYLIST_MODE strings read by loadRepeatPref and loadShufflePref. The list scroll position
     * goes to the activity's own getPreferences file instead, so the two stores are separate.
     */
    private final static String PREFS_NAME = "com.mivorio.dev492494.app659723.AudioActivity";

    // keys for data we want to save in savedInstanceState
    private final static String PENDING_ITEM_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLL_POSITION_KEY = "TrackInfoScrollY";
    private final static String TRACK_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String START_ACTION_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";

    /**
     * saveListPosition writes these three keys into the activity's getPreferences file on each
     * pause and before a refresh; restoreListPosition reads LIST_INDEX_KEY back to scroll the list
     * after the adapter gets a playlist.
     */
    private final static String STATE_KEY = "playerState";
    private final static String LIST_INDEX_KEY = "listIndex";
    private final static String TRACK_INDEX_KEY = "currentTrack";

    private String statusText; // last text shown as the track title
    /**
     * Primary color handed over by onToolbarSwatchReady and painted as the music controls
     * background; it is only set when that color is not -1.
     */
    private int swatchColor;

    /**
     * Set when the resource arrays hold entries that need expanding. It decides whether onRestart
     * reloads or re-expands, whether onStop saves the playlist, and it is carried across
     * recreation in the saved state so a restored instance does not have to recompute it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are present. onCreate
     * sets it false, and refreshList or onServiceConnected clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list this screen shows. It can be replaced by a loaded or expanded playlist, or by the
     * service's own instance when the two are the same list, so the service and the adapter may
     * hold this very object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences at every onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them from a lookup,
     * onPrepareDialog shows each non-empty one and hides the rest, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * View inflated for dialog 2 by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState takes it from the live view
     * while dialog 2 is showing, and onPrepareDialog reapplies it through a post once the dialog
     * has been laid out.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be visible; its OK button and its cancel listener set it false.
     * When restored as true, onCreate loads the playlist with a zero age allowance.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info lookup is running and the task doing it. Dialog 3's cancel listener and
     * onDestroy cancel the task, and pendingItem is saved in the instance state so a restored
     * instance knows a lookup was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadUrl to decide whether a live stream's metadata is fetched again; it is
     * saved and restored with the instance state, and volatile makes a write visible to other
     * threads at once.
     */
    volatile String lastBadUrl;
    /**
     * Local broadcast receivers registered in onStart and unregistered and nulled in onStop; a
     * null field means the receiver is not registered, which is what onStart checks before
     * creating a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers or onStop unregisters any receiver with it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private LocalBroadcastManager broadcastManager;

    /**
     * The refresh menu item, held only while needRefreshAction is true. refreshPending records a
     * request to show refresh progress that arrived before the menu existed, which
     * onCreateOptionsMenu then replays.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * True when the refresh action belongs in the options menu; restored from saved state or
     * derived from playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;

    private AudioCacheController cacheLoader;
    /**
     * Set when cacheConnection connects and cleared in onStop. cacheBound tracks the binding and
     * takes its first value from bindService's result, so it is false when the bind was refused.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Views looked up lazily by the setters and updatePlayPauseButtons and then cached. onStop
     * clears titleView and seekBar, and playTrack clears titleView, so the next use looks them up
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so repeated shuffle and repeat toggles update a single toast
     * object instead of creating one each time.
     */
    private Toast toast = null;

    /**
     * Tints for the player controls, replaced by applyThemeColors. accentColor goes on the play,
     * pause, skip buttons and time labels, and on active indicators; mutedColor goes on inactive
     * shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int mutedColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until unbinding; bindPending marks a
     * bindService call made by onStart or playTrack. onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Cache sync started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;

    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when an entry is selected. shareMenuEnabled governs the share item in the options menu
     * instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggles the current-time view while playback is paused; blinkVisible holds which state the
     * next tick switches to.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; showTrackInfo and onPrepareDialog use it to run dialog work later.
     */
    private final Handler handler = new Handler();

    private static boolean firstRun = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Read once in onCreate and passed to AppUtils.getAppTitle when share text falls back to the
     * app title.
     */
    int defaultColor = -1;

    /**
     * -1 marks each of these as unset. autoPlayTrack comes from the launch intent's AutoPlayTrack
     * extra; pendingPermissionRequest (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex
     * carry a set-as-sound request across the write-settings screen and the storage permission
     * prompt.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * On connect it takes the AudioService from the binder, redraws the controls, reconciles the
     * service's playlist with this one and carries out any autoplay request; disconnect only
     * clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the audio service reference
            ServiceBinder binder = (ServiceBinder) service;
            // The code below checks audioService for null, so a binder whose serviceRef yields
            // null still leaves the activity in a usable state.
            audioService = (AudioService) binder.serviceRef.get();
            // let the activity know the service is bound
            serviceBound = true;
            // refresh the player controls for the bound service
            updateNowPlaying();

            // A service already paused on this playlist gets the blinking time right away, because
            // the receiver starts blinking only when a Paused broadcast arrives.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getPlaybackState() ==  AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // check to see if we are currently playing a different playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // if so, use the playing playlist as the current playlist; but only if it is
                    // the same as what we were going to use anyway
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use the service playlist instead
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the service's instance so the list and the
                        // service share one Playlist object from here on.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // if not, set the service playlist to be the current playlist
                    audioService.setPlaylist(playlist);
                    // startIndex goes back to 0 and auto-start is switched off, as at the other
                    // points where this activity hands over its playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track from the launch intent takes priority over pendingAutoPlay. Both
                // requests are cleared after use so a later reconnect does not play them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Redraws both indicators from getShuffleMode and getRepeatMode, which read the stored
            // preference first and fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect it merges CACHE_FILENAME into the cache service and starts a CacheSyncTask that
     * brings cache states in line with the playlist on a background thread. Disconnect clears
     * cacheBound and cacheLoader; cacheService itself is cleared in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the cache service reference
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILENAME);

            // bring the cache in sync with the playlist once connected
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so its activity reference has to be
            // set before execute.
            cacheTask.activity = Audio184871.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService stays set here; onStop clears it together with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Turns player broadcasts into seek bar, time, title and button updates. A state change also
     * rebinds every list row after the switch, whatever the new state is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // only handle events while this playlist is the one being played
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the STATE extra has to hold a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateCode)) {
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again here before
                        // being reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        // A stopped track shows play instead of pause and ends the paused blink,
                        // leaving the time visible.
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            // clear the title unless it is already the default text
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // show the current track title as soon as we know which track it is
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        // Preparing counts as playing for the buttons, and the position resets to
                        // zero for the track about to start.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateNowPlaying re-reads duration and position and starts the one-second
                    // progressUpdater.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused leaves the position where it is and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are dropped while no seek bar is cached; no lookup is done
                // on this path.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev492494.app659723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the default no-track string. Non-empty text arriving
                // while the service is stopped is blanked unless the title already shows the
                // default, matching the Stopped branch, which clears a non-default title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // if the player is stopped but has status text, clear the title
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev492494.app659723.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to do
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev492494.app659723.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, keeps the current shuffle and repeat modes, goes to the service and is shown; a failed
     * load falls back to expanding; an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before the playlist field changes, so it compares the
                // service's list with the old one. It is also true when the service holds no
                // playlist at all.
                boolean isPlaying = false;
                if (audioService != null) {
                    // in case the audio service has a different playlist loaded
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))
                        isPlaying = true;
                }

                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to the playlist field, which is about to change.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through its static getCurrentPlaylist rather
                // than the broadcast; a null result leaves the current list and the controls as
                // they were.
                Playlist loadedPlaylist = Audio184871_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // replacePlaylistInService positions the new list on the track the service is
                    // playing and copies its playback state before handing it over.
                    replacePlaylistInService(playlist);

                    refreshList();

                    // make sure user is still aware of the repeat and shuffle modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back at once; the expanded branch below does not
                    // save, because the expand intent asks the manager to save after expanding.
                    savePlaylist();

                    // audioService is non-null whenever isPlaying is true, so this call is guarded
                    // by the check above.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlaying();

                    // show the pause status if the service is paused on this playlist
                    if (audioService != null) {
                        if ((isPlayingThisPlaylist()) && (audioService.getPlaybackState() ==  AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt by expanding the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    // in case the audio service has a different playlist loaded
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))
                        isPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // retrieve the expanded playlist
                Playlist expandedPlaylist = Audio184871_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistInService(playlist);

                    refreshList();

                    // make sure user is still aware of the repeat and shuffle modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when no expanded playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            }
            else if ("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING
                    // changes anything here, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and current time once, and reposts itself
     * every second while the service is playing. The chain ends by itself when playback stops, the
     * service reference is null or the seek bar field is cleared.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        // -1 is passed to setProgress as is; ProgressBar clamps progress into its
                        // range, so the bar sits at its start while the label shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // schedule another update in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * has been saved yet.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // NO_POSITION, as with an empty list, is stored as 0 so restoreListPosition always gets a
        // non-negative index.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, firstVisible);
                if (playlist != null) {
                    editor.putString(STATE_KEY, playlist.playbackState.name());
                    editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                }
                // commit writes synchronously; this runs from onPause and before a refresh
                // replaces the list.
                editor.commit();
            }
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends a play intent
     * carrying the index. Nothing is sent when the adapter has no item at that index or
     * audioService is null, but the playlist's index is still moved in that case.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null){
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // The action string and target class both come from the bound service object.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", index);

                // in case audio service has not been started yet
                startService(playIntent);

                // look the title view up again on the next update
                titleView = null;

                // audioService can still be set while unbound, after onServiceDisconnected or
                // onStop, so binding again with the same intent lets onServiceConnected redraw the
                // controls.
                if (!serviceBound ) {
                    bindPending = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Example: a Playing broadcast for this playlist passes
     * true, so pause is visible; with the service on another playlist the same call shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // the pause button is only shown while this playlist is playing
        boolean enablePause = isPlaying;
        if (!isPlayingThisPlaylist()) {
            enablePause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
             pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, set before
     * startService so it is in place when the manager handles the intent; the intent itself
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.action.SAVE", null,
            this, Audio184871_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio184871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME with a maximum age; the answer returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when track info has to
     * survive recreation and 86,400,000 (24 × 60 × 60 × 1000, one day) otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.action.LOAD", null,
            this, Audio184871_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Returns "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Needs currentTimeView to have been looked up, because after stopping the timer it forces
     * that view visible again.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the scroll position, then acts on any autoplay request. Example: a launch with AutoPlayTrack
     * 3 and the service stopped plays track 3; with the service paused on this same playlist
     * nothing plays and the request is dropped.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity serves as context, row click listener and context menu listener for the
            // adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio184871));
        }
        else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // check to see if we should autoplay a track
            if (autoPlayTrack >= 0) {
                boolean theSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || // is not playing anything
                    ((audioService.isPaused()) && (!theSame))) { // is paused on a different playlist

                    playTrack(autoPlayTrack);
                }

                // The request is consumed whether or not it played, so it cannot fire on a later
                // refresh.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean theSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || // is not playing anything
                    ((audioService.isPaused()) && (!theSame))) { // is paused on a different playlist

                    playTrack(0);
                }
            }
            else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Records the request, then offers the system write-settings screen. OK launches it with
     * request code 50, which onActivityResult picks up to retry setAsSound; the negative button,
     * another button or a cancel clears the pending pair.
     */
    private void requestWriteSettings(int permissionRequest, int trackIndex)
    {
        // ask the user to allow this app to modify system settings
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app's own package
                            // rather than the general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev492494.app659723"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install time, so the method returns true there
     * without asking Settings.
     */
    private boolean canWriteSettings()
    {
        // based on Android version, check if we have WRITE_SETTINGS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; the cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create();

        dialog.show();
    }

    /**
     * Builds a playlist shell carrying the name, source kind, current modes and owner, parks it in
     * the manager, and asks the manager to fill it from the four resource arrays and save it. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress stays up until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio184871_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio184871/playlist_7";
        expander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // getClass() is the runtime class, so a subclass records its own name as owner.
        expander.ownerName = getClass().getName();

        Audio184871_PlaylistManager.setCurrentPlaylist(expander.build());

        // the playlist manager broadcasts back the result
        expandIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID", R.array.Audio184871_track_files);
        expandIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio184871_track_titles);
        expandIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio184871_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio184871_track_types);
        expandIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * True for a non-null url that differs from lastBadUrl, false for null. Example: with
     * lastBadUrl null, any non-null url counts as new.
     */
    private boolean isNewBadUrl(String url)
    {
        if ((url != null) && !url.equals(lastBadUrl))
            return true;
        else
            return false;
    }

    /**
     * The lookup is over: its task and item are dropped, so the progress dialog's cancel no longer
     * cancels it.
     */
    void clearTrackInfoState()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A dialog 2 left from an earlier lookup is dropped, so the next show creates it afresh.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request waits in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a rebuilt menu does not show progress
     * again.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Turns a lookup result into the dialog 2 fields and shows it. The fields are written inside
     * the posted runnable on the handler's thread, after progress dialog 3 is removed, and the
     * lookup references are dropped at once.
     */
    void showTrackInfo(AudioItem item, ItemResult result)
    {
        // the lookup is finished; discard it
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastString = "";

                    // ItemResult.empty() is compared by reference; both it and null mean there is
                    // no result.
                    if ((result != null) && (result != ItemResult.empty())) {
                        // Example: with item title "Track 1" and name "Now on air", trackTitle
                        // becomes "Track 1", two line separators, then "Now on air"; an empty name
                        // leaves just "Track 1".
                        String lineSeparator = System.getProperty("line.separator");

                        trackTitle = result.getName();
                        if (trackTitle.length() > 0)
                            trackTitle = item.title + lineSeparator + lineSeparator + trackTitle;
                        else
                            trackTitle = item.title;

                        // online is an int, and any non-zero value counts as online. The five
                        // lines are joined by the line separator, with none after the bitrate.
                        shoutcastString = getString(result.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator;
                        shoutcastString += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + lineSeparator;
                        shoutcastString += getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + lineSeparator;
                        shoutcastString += getString(R.string.metadata_max_listeners,
                            result.maxListeners) + lineSeparator;
                        shoutcastString += getString(R.string.metadata_bitrate,
                            result.bitrate);
                    }
                    else {
                        // there was a problem getting info,
                        // just show what we know from the playlist
                        trackTitle = item.title;

                        // clear out the shoutcast field from any previous show info result
                        shoutcastString = "";
                    }

                    trackShoutcast = shoutcastString;

                    // These three are set empty whatever the result, so onPrepareDialog hides
                    // their sections for a fresh lookup.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    // in case we had scrolled down
                    trackInfoScrollY = 0;

                    // remember which track info we are showing
                    showingTrackInfo = true;

                    // Removing dialog 2 makes showDialog call onCreateDialog again, which replaces
                    // trackInfoView before onPrepareDialog fills it.
                    prepareTrackInfoDialog();
                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Walks the playlist on a background thread and brings each cached item's flag and state in
     * line with the network type, the file on disk and what the service is playing, returning
     * whether anything changed so onPostExecute can redraw the rows. It reads the activity's
     * fields directly, and both loops stop at the next item once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio184871 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean cacheChanged = false;
            // bring the cache in sync with the current playlist and what's actually in the cache,
            // as well as with what is playing, and paused

            if ((activity.playlist != null) &&
                (activity.cacheService != null)) {
                // Network status is read once before the loop, so one pass works from a single
                // snapshot.
                boolean isWifi = NetworkUtils.isWifiConnected();
                boolean isNetworkAvailable = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    boolean thisIsActivePlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (thisIsActivePlaylist) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrentItem is only acted on together with thisIsActivePlaylist.
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged item keeps its flag only on Wi-Fi with a non-empty
                                // path whose file exists under getCachedFilePath; otherwise the
                                // flag is cleared.
                                if (cacheItem.flagged) {
                                    if (isWifi) {
                                        // if on wifi, and the file really exists, leave it alone
                                        if ((cacheItem.filePath == null) ||
                                            (cacheItem.filePath.length() == 0) ||
                                            (!new File(activity.cacheService.getCachedFilePath(
                                                cacheItem.filePath)).exists())) {
                                            activity.cacheService.setItemFlag(uri, false);
                                            cacheChanged = true;
                                        }
                                    }
                                    else {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else {
                                    // Every unflagged DOWNLOADED item counts as changed: on Wi-Fi
                                    // with its file present it becomes flagged, in all other cases
                                    // its state returns to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi) {
                                            if ((cacheItem.filePath == null) ||
                                                (cacheItem.filePath.length() == 0) ||
                                                (!new File(activity.cacheService.getCachedFilePath(
                                                    cacheItem.filePath)).exists())) {
                                                // the file is missing, so set the state to "undownloaded"
                                                activity.cacheService.setItemStatus(
                                                    uri, CacheItem.CacheState.NONE);
                                            }
                                            else {
                                                // the file exists and user's on wifi, switch to pinned state
                                                activity.cacheService.setItemFlag(
                                                    uri, true);
                                            }
                                        }
                                        else {
                                            // change to "undownloaded"
                                            activity.cacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }

                                // start queued downloads when the network is available
                                CacheItem.CacheState localState = cacheItem.state;
                                // QUEUED downloads start only for remote, non-live items while
                                // some network is up. PLAYING or STREAMING left on an item the
                                // service is not playing from this list goes back to STOPPED.
                                if ((isNetworkAvailable) &&
                                    (localState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) &&
                                        (!item.streamType.isLive())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((localState == CacheItem.CacheState.PLAYING) ||
                                         (localState == CacheItem.CacheState.STREAMING)) {
                                    if ((!thisIsActivePlaylist) || (!isCurrentItem)) {
                                        // set back to stopped
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);

                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current item of this playlist is then stamped
                            // STREAMING, PLAYING or PAUSED, whether or not isItemInCache was true
                            // for it.
                            if ((thisIsActivePlaylist) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()){
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PAUSED);

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the flag and DOWNLOADED rules run; queued
                    // downloads and play states are left as they are.
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (isWifi) {
                                        // if on wifi, and the file really exists, leave it alone
                                        if ((cacheItem.filePath == null) ||
                                            (cacheItem.filePath.length() == 0) ||
                                            (!new File(activity.cacheService.getCachedFilePath(
                                                cacheItem.filePath)).exists())) {
                                            activity.cacheService.setItemFlag(uri, false);
                                            cacheChanged = true;
                                        }
                                    }
                                    else {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi) {
                                            if ((cacheItem.filePath == null) ||
                                                (cacheItem.filePath.length() == 0) ||
                                                (!new File(activity.cacheService.getCachedFilePath(
                                                    cacheItem.filePath)).exists())) {
                                                // the file is missing, so set the state to "undownloaded"
                                                activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                            }
                                            else {
                                                // the file exists and user's on wifi, switch to pinned state
                                                activity.cacheService.setItemFlag(uri, true);
                                            }
                                        }
                                        else {
                                            // change to "undownloaded"
                                            activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so this cast and unboxing hold.
            boolean cacheChanged = ((Boolean) result).booleanValue();

            // A cancelled task leaves the rows alone; the list is rebound only when something
            // changed.
            if (!isCancelled()) {
                // refresh the rows if the cache changed
                if ((cacheChanged) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Hands a new playlist to the service while keeping playback on the same track. With no
     * service playlist, or one equal to the activity's playlist field, the new list goes over
     * after taking the service's playback state. A service playlist that is neither equal to the
     * field nor the same as the new list stays: the method returns before setPlaylist.
     */
    private void replacePlaylistInService(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null)) {
            // check to see if we are currently playing the playlist getting replaced
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;

                    // keep the new playlist positioned on the track the service is playing
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    // If the service's saved index is -1 or no longer points at its current item,
                    // the item is searched in the new list first by item, then by uri; the result
                    // is applied only if isValidIndex accepts it.
                    if ((savedIndex == -1) ||
                        (!AudioItem.isSameTrack(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedIndex = playlist.indexOf(currentItem);
                            if (savedIndex == -1) {
                                savedIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            savedIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(savedIndex))
                        playlist.setCurrentIndex(savedIndex);
                }

                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Resyncs the control strip from the service. When the service plays this playlist the seek
     * bar gets its max, position, times and a seek listener; otherwise everything resets to 0:00
     * and the no-track title and the rows are rebound. The seek bar is looked up fresh on every
     * call.
     */
    private void updateNowPlaying()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is copied only when no title is shown yet or the default
                    // is shown, so a status or error text set by a broadcast stays.
                    if ((titleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String curPosString = "0:00";
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        curPosString = TimeFormatter.format(curPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(curPosString);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // The first progress tick comes one second later; progressUpdater then
                        // reposts itself while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only drags by the user seek; setProgress calls from broadcasts and
                            // the updater arrive with fromUser false. A drag while another
                            // playlist plays moves only the time label.
                            if ((fromUser) && (audioService != null)) {
                                // tell the audio service to seek to this position
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                // audioService is non-null in this branch, so the call is guarded.
                updatePlayPauseButtons((audioService.isPlaying()));
            }
            else {
                // disable the seekbar; either the audio service is not available, or it is
                // playing a different playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * True when the service reference is set, the playlist field is set, and isSameAs accepts the
     * service's playlist; false when either reference is null.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((playlist != null) && (playlist.isSameAs(servicePlaylist)))
                return true;
        }

        return false;
    }

    /**
     * The stored preference wins. The playlist and then the service are asked only when
     * loadRepeatPref returns null, which happens only if getPrefs gives null; with nothing stored,
     * the getString default makes the answer OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // first try loading the repeat mode from preferences
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            // next check on the playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                // if all else fails, get the mode from the audio service
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to service and playlist, redraws the indicator, stores REPEAT_MODE so
     * getRepeatMode returns it next time, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
            // name.
            return Playlist.RepeatMode.valueOf(repeatMode);
        }

        return null;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int imageColor;

            // ONE_TRACK and ALL_TRACKS end with the accent tint and OFF with the muted one, all
            // applied by the closing SRC_IN setColorFilter; an unlisted mode returns early with
            // the muted tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageColor = accentColor;
                    break;

                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(
                        ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageColor = accentColor;
                    break;

                case OFF:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageColor = mutedColor;
                    break;

                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorImage.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getRepeatMode: the stored preference first, then playlist, then service, with
     * SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // first try loading the shuffle mode from preferences
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            // next check on the playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // if all else fails, get the mode from the audio service
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on the playlist and on the service's playlist, shuffling when the mode is
     * SHUFFLE, then redraws the indicator, stores PLAYLIST_MODE and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // if the audio service is playing the same playlist, we need to adjust its playlist, too
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when matches reports it
                // differs from the activity's list; without an activity playlist, same is false
                // and it is shuffled.
                boolean same = playlist != null ? servicePlaylist.matches(playlist) : false;
                if (!same)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }

        return null;
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to accent; SEQUENTIAL resets
     * the drawable and tints it muted.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            int imageColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageColor = mutedColor;
                    break;

                case SHUFFLE:
                    imageColor = accentColor;
                    break;

                default:
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorImage.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages show nothing. The toast is created once with empty text and reused
     * for later messages.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is cached after the first successful lookup; before the controls exist the text is
     * dropped.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView== null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is stored even when the view is missing, so later comparisons against the
     * no-track string still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        // remember the previously set title because we need to know if it was the default title
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_ALARM or
     * TYPE_NOTIFICATION.
     */
    private String getSoundTypeName(int soundType)
    {
        int textId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(textId);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * trackIndex is an index into playlist. The checks run in order: storage mounted, playlist
     * present, item found, not a live stream, phone service for ringtones. Each failure shows a
     * toast and stops.
     */
    private void setSoundForItem(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            // An out-of-range index yields a null item and the could-not-get-item toast rather
            // than an exception.
            audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                show();
            return;
        }

        if (audioItem.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need phone service; notification and alarm sounds pass this check on any
        // device.
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                show();
            return;
        }

        // The service gets the item, the playlist folder and the type; its outcome returns as a
        // RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    // soundType is the request code: 1 ringtone, 2 notification, 3 alarm
    private void setAsSound(int soundType, int trackIndex)
    {
        // The request is recorded first so onRequestPermissionsResult can finish it, with
        // soundType doubling as the permission request code. When storage access is already
        // granted, the sound is set at once and the pending pair is cleared.
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        boolean permissionToStorageRequired = false;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionToStorageRequired = true;
        }

        if (permissionToStorageRequired) {
            // When a rationale is due, the dialog's OK requests the permission under
            // pendingPermissionRequest, which equals soundType here; the other paths clear the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio184871.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);

                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });

                return;
            }
            else {
                // Without a rationale the system prompt appears directly; the pending pair stays
                // set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        }
        else {
            // A soundType outside 1 to 3 sets nothing but still clears the pending pair below.
            switch (soundType) {
                case 1:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 means use the primary color of the theme in R.attr.toolbar_theme, any other value is used
     * as the accent as is. mutedColor starts as the accent and becomes the theme's secondary
     * control color derived from it; each control is then tinted.
     */
    private void applyThemeColors(int toolbarColor)
    {
        int themeId;

        if (toolbarColor == -1) {
            themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            accentColor = toolbarColor;
        }

        // If no toolbar theme resolves, muted equals accent, so the shuffle and repeat indicators
        // look the same on and off.
        mutedColor = accentColor;

        themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mutedColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, themeId),
                accentColor);
        }

        // explicitly set custom coloring to player controls
        ImageView playColored = (ImageView) findViewById(R.id.play);
        if (playColored != null) {
            playColored.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseColored = (ImageView) findViewById(R.id.pause);
        if (pauseColored != null) {
            pauseColored.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleColored = (TextView) findViewById(R.id.track_title);
        if (titleColored != null) {
            titleColored.setTextColor(accentColor);
        }

        TextView currentTimeColored = (TextView) findViewById(R.id.time_current);
        if (currentTimeColored != null) {
            currentTimeColored.setTextColor(accentColor);
        }

        ImageView prevColored = (ImageView) findViewById(R.id.prev);
        if (prevColored != null) {
            prevColored.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextColored = (ImageView) findViewById(R.id.next);
        if (nextColored != null) {
            nextColored.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleColored = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleColored != null) {
            shuffleColored.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatColored = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatColored != null) {
            repeatColored.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeColored = (TextView) findViewById(R.id.time_total);
        if (totalTimeColored != null) {
            totalTimeColored.setTextColor(accentColor);
        }
    }

    // builds "title (artist, album, year)" plus the url when it should be shown
    private String buildTrackLabel(AudioItem item)
    {
        // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)";
        // with none of the three the title stays bare.
        String label = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.hasShareableUri()) {
                    // A shareable uri follows the title after a space; otherwise the title alone
                    // is the label.
                    label = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else {
                    label = title;
                }
            }
            else {
                // Without a title the uri alone is the label; with neither, the label stays empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    label = item.uri;
                }
            }
        }

        // The label is formatted into R.string.listening_to, so the result is that template even
        // for a null item or an empty label.
        return getString(R.string.listening_to, label);
    }

    // AudioListAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // AudioListAdapter.ContextMenuListener
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Builds the row menu. The group id encodes the action and the item id carries the row
        // position, which onContextItemSelected reads back; entries depend on the enabled
        // switches, phone service, whether the track is remote and not live, its cache state and
        // whether the service is on this row. Invalid positions get no entries.
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, // track info
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }

        if (item == null)
            return;

        // The cache entries apply to remote tracks that are not live, by their cache state.
        if (item.isRemote() && !item.streamType.isLive()) {
            // A track missing from the cache, or any track while the cache service is unbound,
            // counts as NONE and gets the download entries.
            CacheItem.CacheState cacheState = ((cacheService != null) && cacheService.isItemInCache(item.uri)) ?
                cacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, 0, // cancel download
                    R.string.audio_context_menu_cancel_download);
            }
            else if ((cacheService != null) && cacheService.hasCachedFile(item.uri)) {
                menu.add(19, position, 0, // delete cached file
                    R.string.audio_context_menu_delete);
            }
            else {
                menu.add(11, position, 0, // download, then play
                    R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, // download
                    R.string.audio_context_menu_download);
            }
        }

        // The player entries apply to the service's current track of this playlist.
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
            // audioService is non-null here because isPlayingThisPlaylist returned true. Pause is
            // offered only while playing; stop and restart are offered while paused too.
            if (audioService.isPlaying()) {
                menu.add(16, position, 0, // pause
                    R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, // stop
                R.string.audio_context_menu_stop);
            menu.add(18, position, 0, // restart from the beginning
                R.string.audio_context_menu_restart);
        }
        else if ((cacheService != null) && cacheService.hasCachedFile(item.uri)) {
            menu.add(15, position, 0, // play the downloaded file
                R.string.audio_context_menu_play_cached);
        }
        else {
            menu.add(14, position, 0, // play
                R.string.audio_context_menu_play);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (id == -1)
            return super.onContextItemSelected(item);

        boolean handledRowAction = true;

        // The group id picks the action and the item id is the row position set in
        // onCreateContextMenu.
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
                    // start the lookup.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Without WRITE_SETTINGS the settings screen is offered first, and setAsSound
                    // resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setAsSound(1, id);
                    }
                    else {
                        requestWriteSettings(1, id);
                    }
                }

                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }

                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }
                }

                break;

            case 4: // share
                if (shareEnabled) {
                    int errorString = 0;
                    String messageString;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            messageString = buildTrackLabel(audioItem);
                            if (messageString.length() == 0) {
                                messageString = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultColor));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageString);

                            startActivity(intent);
                        }
                        else {
                            errorString = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorString = R.string.error_no_playlist;
                    }

                    if (errorString != 0)
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                }

                break;

            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) &&
                        (audioItem.isRemote()) && (!audioItem.streamType.isLive())) {
                        // start playing this track once it's downloaded
                        PendingIntent playIntent = null;
                        // Builds a pending play intent for this row and gives it to the cache so
                        // playback starts after the download; the play intent carries a further
                        // pending intent that reloads the saved playlist. Each PendingIntent gets
                        // a request code from RequestCodes.next(), since equal intents with equal
                        // request codes resolve to the same token.
                        int requestCode = RequestCodes.next();

                        String localTitle = audioItem.title;

                        Intent startPlayIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.PLAY",
                            null, this, AudioService.class);
                        startPlayIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", id);
                        startPlayIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            startPlayIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_ID", playlist.id);

                        startPlayIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio184871_PlaylistManager.getActionPrefix());

                        if ((localTitle != null) && (!localTitle.isEmpty())) {
                            startPlayIntent.putExtra("com.mivorio.dev492494.app659723.extra.TITLE", localTitle);
                        }

                        Intent loadIntent = Audio184871_PlaylistManager.buildLoadIntent(
                            this, PLAYLIST_FILENAME);

                        startPlayIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        playIntent = PendingIntent.getService(this, requestCode, startPlayIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY starts the cache service.
                            // Both paths carry the same playIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) &&
                        (audioItem.isRemote()) && (!audioItem.streamType.isLive())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
                // fall through to play
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16: // pause
                // The conditions used to build the menu are checked again at selection time; if
                // they no longer hold, no intent is sent.
                if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(id)))) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case 17: // stop
                if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(id)))) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case 18: // restart from the beginning
                // On the service's current row it seeks to 0 and resets the cache's download
                // progress; on another row it only resets the progress, which needs the cache
                // service. Either way the rows are then rebound.
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshNeeded = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setDownloadProgress(playlist.getUri(id), 0);

                        refreshNeeded = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(id), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // Unknown groups go to the superclass.
            default:
                handledRowAction = false;
                break;
        }

        if (handledRowAction)
            return true;

        return super.onContextItemSelected(item);
    }

    /**
     * Dispatches the player strip buttons. Prev and next drive the service when it plays this
     * playlist; otherwise they only move the playlist's own index and rebind the rows, so the next
     * play press starts that track.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view == null)
            return;

        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index, moved by prev, next and playTrack, picks the track to play.
                playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; repeat cycles OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, with a toast for each step.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the settings screen started by requestWriteSettings. Permission is judged by
        // asking canWriteSettings again rather than from resultCode, and a retry needs both
        // pending values set.
        if (requestCode == 50) {
            // if we got permission, continue with what we were going to do
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setAsSound(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                // no permission; clear out the pending values
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledAction = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text prefers the service's track: the listening_to title when it is not the
            // default, plus a shareable uri. Without a service track the playlist's current item
            // goes through buildTrackLabel; if the text is still empty, the app title is used.
            case R.id.share:
                String joinedText = "";
                String title = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {

                        joinedText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (joinedText.length() > 0) {
                            joinedText += " ";
                        }
                        joinedText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    joinedText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (joinedText.length() == 0) {
                    joinedText = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, joinedText);
                startActivity(intent);

                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // The mode items fall through to the superclass after applying the mode, because
            // handledAction is set false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledAction = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledAction = false;
                break;

            // The repeat items need a playlist; without one the superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handledAction = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handledAction = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handledAction = false;
                }
                break;


            default:
                handledAction = false;
                break;
        }

        if (handledAction)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after recreation
     * or a playlist refresh.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Id 2 is the track info dialog, whose OK or cancel marks it as no longer showing; id 3 is the
     * indeterminate progress shown during a lookup, whose cancel stops the task. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2: {
                // trackInfoView is replaced with each creation; onPrepareDialog fills whichever
                // view the latest creation made.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // stop the pending track info lookup
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // The dialog is removed so the next lookup creates it afresh.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 it copies the stored track fields into the view and hides each section whose
     * text is empty. For dialog 3 it starts the lookup for pendingItem: live streams use
     * MetadataFetchTask when isNewBadUrl is true, assets use AssetMetadataTask, and other items
     * use RemoteMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // With showingTrackInfo false the view is left as inflated.
            if (showingTrackInfo) {
                if (trackInfoView == null)
                    return;

                TextView titleContent = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleContent != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleContent.setText(((trackTitle != null) && (trackTitle.length() > 0)) ?
                        trackTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together. showTrackInfo sets artist, album and year to empty
                // strings.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistContent != null) {
                        artistContent.setText(trackArtist);
                        artistContent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistContent != null)
                        artistContent.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumContent = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumContent != null) {
                        albumContent.setText(trackAlbum);
                        albumContent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumContent != null)
                        albumContent.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearContent = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearContent != null) {
                        yearContent.setText(trackYear);
                        yearContent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearContent != null)
                        yearContent.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastContent != null) {
                        shoutcastContent.setText(trackShoutcast);
                        shoutcastContent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastContent != null)
                        shoutcastContent.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionContent = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionContent != null) {
                        descriptionContent.setText(trackDescription);
                        descriptionContent.setVisibility(View.VISIBLE);

                        // restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // trackInfoScrollY is read when the post runs, after the
                                    // dialog's layout pass.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionContent != null)
                        descriptionContent.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // pendingItem is copied to a final local so the callbacks created below use the item
            // current at this point.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.streamType.isLive()) {
                    if (!isNewBadUrl(item.uri)) {
                        // just show what the playlist knows about this item
                        handler.post(new Audio184871$18(this, item));
                    }
                    else {
                        // The task is stored in pendingTask so dialog 3's cancel and onDestroy can
                        // stop it.
                        this.pendingItem = item;

                        MetadataFetchTask.ResultListener listener = new Audio184871$16(this, item);

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        pendingTask = metadataFetchTask;

                        metadataFetchTask.execute(item.uri);
                    }

                    return;
                }

                this.pendingItem = item;

                TrackInfoListener listener = new Audio184871$17(this, item);

                // Asset paths are relative to the playlist folder. An asset that cannot be opened
                // shows the failure toast.
                if (item.isAsset()) {
                    AssetMetadataTask metadataFetchTask = new AssetMetadataTask(listener);
                    pendingTask = metadataFetchTask;

                    try {
                        AssetFileDescriptor afd = null;
                        String address = item.uri;

                        // find the full path relative to the app's assets folder
                        String folderName = playlist != null ? playlist.folder : null;
                        // Example: uri "song.mp3" in folder "music" opens "music/song.mp3"; a null
                        // or empty folder opens the uri as given.
                        if ((folderName != null) && !("".equals(folderName))) {
                            address = folderName + "/" + address;
                        }

                        // openFd throws an IOException for a missing asset and also for one stored
                        // compressed, and both land in the catch below.
                        afd = getAssets().openFd(address);
                        metadataFetchTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;

                        // couldn't access the asset; say so instead of the track info
                        if (handler != null) {
                            handler.post(new Audio184871$19(this));
                        }
                    }

                    return;
                }

                // Any other item is looked up by its uri with RemoteMetadataTask.
                RemoteMetadataTask metadataFetchTask = new RemoteMetadataTask(listener);
                pendingTask = metadataFetchTask;
                metadataFetchTask.execute(item.uri);
            }
            else {
                // nothing to look up
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu is
     * shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem subModeItem = modeMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subModeItem != null) {
                    subModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem subRepeatItem = repeatMenu.findItem(itemId);
                if (subRepeatItem != null) {
                    subRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuEnabled the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // the refresh action is only offered for expandable playlists
        if (needRefreshAction) {
            // refreshItem is captured so showRefreshAction can expand it, and a request made
            // before the menu existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled and the pause blink stopped; audioService is nulled here
     * rather than in onServiceDisconnected.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        stopBlinking();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets up the controls and the list, restores track info and refresh state, then gets a
     * playlist one of three ways: from the manager via loadPlaylist when the resource arrays are
     * expandable, straight from the resource arrays otherwise, or by waiting for the manager's
     * broadcast when it is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio184871_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflating yields no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout has to contain R.id.recycler, since setHasFixedSize is called on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the color has not been read yet.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultSwatch(this);
        }

        boolean gettingTrackInfo = false;

        // A restored pendingItem means a lookup was under way. Through gettingTrackInfo it forces a
        // load with no age allowance below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackTitle = savedInstanceState.getString(TRACK_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean(START_ACTION_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is -1 when the extra is absent; otherwise the track plays once the
            // service connects or the list is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Audio184871_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if there are any entries in this playlist that need further information;
            // only if none do will we stick with what is currently in the playlist on resource
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio184871_track_types,
                    R.array.Audio184871_track_files);

            if (playlistExpandable) {
                // have the playlist refresh if necessary
                needRefreshAction = true;
                // Example: with dialog 2 showing or a lookup restored, maxAge is 0; otherwise it
                // is 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // we only use the playlist provided on resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio184871/playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio184871_track_files,
                        R.array.Audio184871_track_titles,
                        R.array.Audio184871_track_descriptions,
                        R.array.Audio184871_track_types);
                resourceExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio184871_track_types,
                    R.array.Audio184871_track_files);
                needRefreshAction = playlistExpandable;
            }

            // show the refresh progress while the playlist is being expanded
            if (Audio184871_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // blinkVisible starts false, so the first tick hides the current time and the next shows
        // it again.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the theme now and again from onToolbarSwatchReady once the swatch is
        // known.
        applyThemeColors(-1);
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED triggers a new expand,
     * SAVED a reload of a file up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio184871_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // reload the saved list if it is no older than a day
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * retainingInstance is set before the superclass builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only when non-null, and onCreate treats its presence as a lookup in
     * progress. The scroll is read from the live dialog view only while dialog 2 is showing;
     * otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_POSITION_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_TITLE_KEY, trackTitle);
        savedInstanceState.putString(TRACK_ALBUM_KEY, trackAlbum);
        savedInstanceState.putString(TRACK_ARTIST_KEY, trackArtist);
        savedInstanceState.putString(TRACK_YEAR_KEY, trackYear);
        savedInstanceState.putString(TRACK_SHOUTCAST_KEY, trackShoutcast);
        savedInstanceState.putString(TRACK_DESCRIPTION_KEY, trackDescription);

        savedInstanceState.putBoolean(START_ACTION_WHEN_READY_KEY, refreshPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to AudioService with a START intent and to AudioCacheService, registers the three
     * local receivers, then redraws the controls. The bound flags and null receiver fields keep a
     * second call from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev492494.app659723.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind leaves it false and onStop
            // does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // listen for player broadcasts
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.ERROR");
            // An intent with no categories still matches, since only the intent's own categories
            // are checked against the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // only an expandable playlist is saved; otherwise the playlist from resources is used
        if ((playlistExpandable) && (!Audio184871_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancelling stops the loop at the next item check, and a cancelled task gets onCancelled
        // instead of onPostExecute, so no rows are redrawn.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the audio service
        if (serviceBound || bindPending) {
            // Unbinding also covers a bind still pending, since bindService was already called for
            // it.
            unbindService(serviceConnection);

            serviceBound = false;
            bindPending = false;
        }

        // unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no primary color, so the controls keep their background. darkColor goes to
     * applyThemeColors, where -1 selects the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(darkColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // nothing to do when the user leaves
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio184871_activity_title);
    }

    /**
     * requestCode is the soundType passed to requestPermissions, 1 to 3. A grant sets the sound
     * for pendingTrackIndex; a denial or an empty result array does nothing. The pending pair is
     * cleared after every outcome, including the default case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // ringtone
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted, so we can write to the media store
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // notification sound
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted, so we can write to the media store
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // alarm sound
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted, so we can write to the media store
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
}
