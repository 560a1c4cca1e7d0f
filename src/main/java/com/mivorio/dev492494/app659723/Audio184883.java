/*
 * Shows a playlist of tracks in a RecyclerView and controls playback through a bound AudioService,
 * while a second bound AudioCacheService tracks downloads of remote tracks. The playlist is either
 * built at once from resource arrays in onCreate or arrives later from Audio184883_PlaylistManager
 * through local broadcasts. When it arrives, the receiver puts it into the adapter and the service
 * and refreshes the controls. The fields playlist, audioService and cacheService are shared by the
 * service connections, the three broadcast receivers, the click handlers and CacheSyncTask, which
 * reads them on a worker thread. onStart binds the services and registers the receivers, and
 * onStop unbinds, unregisters and saves an expandable playlist, so the two must stay paired.
 * Setting a track as a system sound goes through the write-settings screen first and then the
 * storage permission.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for the transport buttons and as the row-click and row context-menu
 * listener for AudioListAdapter, so one instance receives every user action on this screen.
 */
public class Audio184883 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity uses one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
     * expandable and is saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist that the manager must expand; onStop and
     * onRestart save, load or expand the playlist only when this is set.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag, and the flag survives rotation through the saved
     * state.
     */
    private boolean refreshSpinning;
    /**
     * When true, the next refreshTrackList or service connection starts track 0, and either of
     * them clears it once acted on.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    /**
     * Holds the sound type code (1 ringtone, 2 notification, 3 alarm) while a permission prompt is
     * open; -1 means nothing is pending, and every end of a prompt resets it together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * -1 until onCreate resolves the theme's default color.
     */
    int defaultColor = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int swatchColor;
    private AudioService audioService;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop; while true,
     * playTrackAt refreshes the UI instead of binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so that onStart does not bind a
     * second time while the first bind is still in progress.
     */
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick; its value decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;

    // Receivers
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created on the thread that builds the activity, so the fetch callbacks and the dialog code
     * below post their UI work to that thread through it.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Autoplay
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController loadTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Every receiver in this class is registered and unregistered through this in-process
     * broadcast manager, so only broadcasts sent inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Root view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * These strings are the content of dialog 2; they are written before the dialog is shown and
     * saved and restored with the instance state, so a rotation reopens the dialog with the same
     * text.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while dialog 2 should be visible; the OK button and cancel listener clear it, and
     * onCreate treats it as a reason to reload the playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * The row whose info is being fetched while progress dialog 3 is up; onPrepareDialog for id 3
     * reads it to choose the fetch task, and it is saved so a rotation resumes the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so that a value written by a fetch callback on another thread is seen by the main
     * thread; isDifferentFromLastBad compares live stream URIs against it before fetching.
     */
    volatile String lastBadUrl;

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the audio service is bound and takes the service object from the binder. It
        // then refreshes the controls and decides which playlist the service and the adapter share
        // before any pending autoplay starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks that follow allow for this reference being empty.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist matching below, so the controls first reflect whatever the
            // service was already doing.
            refreshPlaybackUi();

            // If the service was left paused on this same playlist, the time label starts blinking
            // at once to show the paused state.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this one with startIndex 0
                // and setAutoStart(false).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else {
                    // When the service already holds a non-empty playlist that isSameAs this one,
                    // the activity adopts the service's instance, so the current index and
                    // playback state it holds are seen by both; a different playlist is left
                    // untouched and keeps playing.
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack, taken from the launch intent, has priority over refreshPending;
                // both are cleared after one start so playback begins only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;

                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are refreshed last, after the service and the playlist are settled,
            // because the effective modes can fall back to either of them.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service is bound. It selects the shared cache file, merges this
     * activity's own cache file into it and only then starts CacheSyncTask, which needs
     * cacheService to be set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio184883_cache.dat");
            // A new task is created on each connection; onStop cancels it, and the task reads
            // activity fields directly through the reference set on the next line.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio184883.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears both the flag and loadTask; cacheService itself keeps its reference until
            // onStop sets it to null.
            loadTask = null;
        }
    };

    // Timer

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The blink runnable does nothing until the current-time label has been found; each
            // run flips its visibility, and stopTimeBlink forces it visible again so a stop during
            // the hidden phase never leaves the time hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service and reposts itself to the seek bar
     * every 1000 ms only while the service reports playing, so the loop ends by itself on pause or
     * stop and is restarted by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value is shown through TimeFormatter.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio184883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)". A playable
     * item then gets " " and its URI appended. With no title only the URI is used, and
     * artist, album and year are ignored. The result is always wrapped in R.string.listening_to,
     * even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // An item that is null, or has neither title nor URI, leaves this empty, so the result is
        // the listening_to text formatted with an empty argument.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of artist, album or year is
                // present; album "B" with no artist and no year gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        // Album and year follow the artist after a comma; without an artist the
                        // album leads, so album "B" and year "1999" give "Song (B, 1999)".
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only items that report a shareable URI get the URI appended, after a single
                // space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request and the row first, so the dialog callbacks and onRequestPermissionsResult
     * can read them later. The sound type code also serves as the permission request code, which
     * lets the result callback tell ringtone, notification and alarm apart.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first; OK requests the
            // permission with the stored code, while Cancel, back or any other button clears the
            // pending values so a later result is not acted on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio184883.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // No rationale needed: the request goes straight to the system, and the answer
                // returns in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission is already granted, so the sound is set at once; a code other than 1, 2
            // or 3 sets nothing but still clears the pending values below.
            switch (requestCode) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A row tap plays that row; a negative index, such as an adapter position that no longer
     * exists, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        // Start playback
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Every entry is added with an action group id and with the row index as its item id;
        // onContextItemSelected reads both back, so the two methods must keep the same group
        // numbers.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, since hasPhoneService is false on
            // devices whose phone type is NONE.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache actions, for remote tracks that are not live, by the state of their cache entry and file.
            if (item != null && item.isRemote() && !item.streamType.isLive()) {
                // An unbound cache service, or a URI with no cache entry, counts as NONE and falls
                // through to the default branch.
                CacheItem.CacheState state = cacheService != null && cacheService.isItemInCache(item.uri)
                        ? cacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
                switch (state) {
                    case QUEUED:
                    case DOWNLOADING:
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                        break;
                    default:
                        // A cached file offers play-cached (15) and delete (19); without one the
                        // row offers download-and-play (11) and download only (12).
                        if (cacheService != null && cacheService.hasCachedFile(item.uri)) {
                            menu.add(15, index, 0, R.string.audio_context_menu_play_cached);
                            menu.add(19, index, 0, R.string.audio_context_menu_delete);
                        } else {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                        break;
                }
            }
            // Pause (while playing), stop and play from the start for the row that the service plays
            // or has paused from this playlist.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Pause is offered only while playing, while stop and restart are offered for a
                // paused track as well.
                if (audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    // Context items clicked
    @SuppressWarnings("WrongConstant")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index; -1 marks an item that did not come from a row menu,
        // so the superclass handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Playlist currentPlaylist;
        switch (groupId) {
            // Info request: the item is remembered and progress dialog 3 is shown; onPrepareDialog
            // for id 3 then starts the fetch for pendingTrackItem.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Each system-sound entry first needs WRITE_SETTINGS; without it the settings screen
            // is opened, and onActivityResult resumes with the same code and row, after which
            // setSoundWithPermission checks storage access.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Sharing sends the now-playing text as plain text; a missing playlist or item shows
            // an error toast and no chooser is started.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem curItem = playlist.getItem(index);
                        if (curItem != null) {
                            String text = buildNowPlayingText(curItem);
                            // If the built text comes out empty, the app title formatted into
                            // listening_to is used instead.
                            if (text.length() == 0) {
                                String title = AppUtils.getAppTitle(this, defaultColor);
                                text = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-and-play for a remote, non-live track: a PLAY intent for AudioService is
            // wrapped in a PendingIntent and given to the cache, so playback starts once the
            // download is done.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.streamType.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play intent and the playlist-load intent do not replace each other.
                        int requestCode = RequestCodes.next();
                        currentPlaylist = playlist;
                        String title = trackItem.title;
                        // Carries the row index, player type 0, the playlist id, the manager
                        // action prefix and, when present, the title, so the service can start the
                        // right track without this activity running.
                        Intent startIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_MANAGER_PREFIX", Audio184883_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev492494.app659723.extra.TITLE", title);
                        }
                        // Set up restoring the playlist for playback
                        Intent loadPlaylistIntent = Audio184883_PlaylistManager.createLoadIntent(this, "Audio184883_playlist.json");
                        // Lets the audio service reload the saved playlist file through the
                        // manager before it plays the downloaded track.
                        PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        startIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the cache service with the
                            // same play intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the service's own
            // playlist, and are sent to the service as actions through startService.
            case 16:
                if (audioService != null && playlist != null) {
                    // isSameAs decides whether the service is playing this playlist; without it
                    // the index would refer to a different list.
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isSame && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isSame && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart seeks the current track to 0 and resets its download progress; a row that is
            // not current only has its progress reset, and that needs a bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isSame && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(index), 0);
                        }
                        changed = true;

                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    // The list is redrawn only when something was reset, so the row's progress
                    // display follows.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Download only: with the cache service unbound, the DOWNLOAD intent carries AUTOPLAY
            // false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);

                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancel needs the bound cache service; unlike download and delete, there is no intent
            // path when it is unbound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Delete goes to the bound service or, when unbound, to a DELETE intent for the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);

                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Group ids not listed above go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // A handled group returns true even when its guards skipped the action, so the menu event
        // ends here.
        return true;
    }

    // Track info
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        // Clears the task and the pending item at once, so a later cancel of dialog 3 finds no
        // task to cancel. Called by the live-stream fetch listener; the rest is posted to the
        // handler because the listener may run off the main thread.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Removes progress dialog 3, fills the info strings and shows dialog 2, all on the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    final String trailer;
                    // A null result, or the ItemResult.empty() instance itself (compared by
                    // identity), shows the title only with no station details.
                    if (result != null && result != ItemResult.empty()) {
                        final String eol = System.getProperty("line.separator");
                        // A non-empty station name follows the item title after two line
                        // separators.
                        if (result.getName().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online != 0 selects the online status; listener counts, peak, maximum
                        // and bitrate each take one further line.
                        trailer = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trailer = "";
                    }

                    // A live stream has no artist, album or year, so those sections are blanked
                    // and hidden when the dialog is prepared.
                    trackInfoShoutcast = trailer;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Removing dialog 2 before showDialog makes Android create it again, so the
                    // old view and scroll position are not reused.
                    prepareTrackInfoDialog();
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Called by Audio184883$17 and $18 around filling the trackInfo fields
    void clearTrackInfoState() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Only turns a null title into an empty string; the dialog itself is filled in
     * onPrepareDialog.
     */
    void updateTrackInfoViews() {
        if (trackInfoTitle == null) {
            trackInfoTitle = "";
        }
    }

    /** Drops the dialog of the previous info, so dialog 2 is made anew for this one. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
        removeDialog(2);
    }

    // Dialogs
    private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; the cancel listener
        // covers back presses and touches outside the dialog.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its label string; callers pass only ringtone, notification or
     * alarm.
     */
    private String getSoundTypeName(final int soundType) {
        int strId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws, so a new sound type needs a label here first.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(strId);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream and, for
     * ringtones, a phone radio. Each failure shows its own toast. Then SetRingtoneService does the
     * work with the item, the playlist folder and the type.
     */
    private void setSystemSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with the
                    // sound type named in the message.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for null, so a null URL is treated like a known bad one.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Tells whether the cached file at cachedPath exists. Returns false when the cache service is
     * unbound or the path is null or empty.
     */
    private boolean cachedFileExists(String cachedPath) {
        return cacheService != null && cachedPath != null && cachedPath.length() > 0
                && new File(cachedPath).exists();
    }

    /**
     * A device whose phone type is NONE, such as one without a cellular radio, has no phone
     * service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int type = telManager.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        // When no TelephonyManager is returned, the device is treated as having phone service.
        return true;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 (M), WRITE_SETTINGS is granted at install time, so only newer versions ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request and the row, then asks for confirmation; OK opens the system
     * write-settings screen for this package, whose result comes back in onActivityResult under
     * code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev492494.app659723"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Handles only code 50, the return from the write-settings screen. If the permission is now
     * granted and both pending values are still set, the flow continues to the storage step;
     * otherwise they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, so results meant for the superclass still reach it.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission. An empty grantResults, as from a
     * cancelled request, counts as a denial and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including denials and other codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Set sounds
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Matches the two actions registered for this receiver in onStart.
            if ("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Load cache file
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Playback service messages
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles state, position, now-playing text and error broadcasts from the audio service.
         * The guard below drops them all unless the service plays this activity's playlist, so
         * playback started elsewhere does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // any other string, including null.
                String stateName = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared unless it already shows no_track, which
                        // must stay visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates drive the seek bar and label directly, in addition to the
                // one-second progressUpdater loop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev492494.app659723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows no_track. Non-empty text is blanked when the service
                // is stopped and the title is not no_track, so a stopped player shows no stale
                // title.
                String text = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev492494.app659723.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title; a broadcast without a message
                // leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Playlist manager messages
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current
         * playlist, NOT_LOADED starts an expansion instead, and an ERROR with ERROR_EXPANDING
         * stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, samePlaylist stays true only when the service
                // is bound and its playlist is null or isSameAs the old playlist, so the later
                // audioService.setPlaylist call always has a service.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                // The effective modes are read before the playlist field is replaced, because they
                // can fall back to the current playlist's own modes.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The manager hands over the result through its static current playlist; a null
                // there leaves everything unchanged.
                Playlist newPlaylist = Audio184883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service in case it is playing
                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    // Refresh the shuffle and repeat ui in case it has changed
                    updateModeIcons();

                    // Save the new playlist
                    savePlaylistFile();

                    // Saving above applies only to LOADED; for EXPANDED the expand intent already
                    // asked the manager to save afterwards. When the service was on this playlist,
                    // it is given the new instance again at index 0.
                    if (samePlaylist) {
                        // Restore the full playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Animate the timer if paused
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio184883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service in case it is playing
                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    // Refresh the shuffle and repeat ui in case it has changed
                    updateModeIcons();

                    if (samePlaylist) {
                        // Restore the full playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after every expansion result, even when the manager returned
                // no playlist.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // causes an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Passes a newly loaded playlist to the service while keeping its current track. Callers first
     * assign the new playlist to the playlist field, so the isEqualTo check compares the service's
     * old list with the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist simply gets the new one below, with no index matching.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // update IDs to be current
                Playlist.reset();

                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone, and this method returns
                    // without touching it.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the index to the currently playing track has changed, use the new one
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept only while it still names the service's current item.
                    // Otherwise the item is searched in the new list, first by item, then by URI;
                    // for example, a current track that moved from position 2 to 5 is found at 5.
                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // try by filename
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Assuming that the track index and playback state are valid
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or after the index and state were copied;
            // startIndex is reset to 0 as in every other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Utilities

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is kept even when the view is missing, because the playback code compares it with
     * no_track and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is found lazily and cached; onStop and playTrackAt set it to null so it is
        // found again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @SuppressWarnings("WrongConstant")
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this playlist, so exactly one of play and
        // pause is visible and reflects this screen's list.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * One Toast is reused and only its text changes, so quick taps on the mode buttons replace the
     * message instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Brings the seek bar, times, title and buttons in line with the service. A service playing
     * another playlist, or no service at all, gives the disabled idle state.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Without a loaded track, only the progress is reset; the seek listener and
                // buttons below are still set up.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's title is taken only when no title is known or it shows
                    // no_track, so a now-playing text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the total-time label; -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop only while playing; the loop stops
                    // itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while the
                // service plays this playlist; the label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isCurrent = isCurrentPlaylistPlaying();
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                // Idle state: every control is reset, any blinking stops and the list is redrawn
                // to drop the row highlights.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service is bound and holds a playlist that isSameAs this one; it says
        // nothing about whether anything is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.action.SAVE", null, this, Audio184883_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184883_playlist.json");
        // The manager's static current playlist is set before the SAVE intent starts, because the
        // manager saves that playlist rather than one sent in the intent.
        Audio184883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @SuppressWarnings("WrongConstant")
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The index goes to the service as TRACK_INDEX, with the same playlist set just above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", index);
            startService(intent);

            // Setting titleView to null makes refreshPlaybackUi take the new track's title from
            // the service.
            titleView = null;
            // When not yet bound, the play intent itself is used to bind, and the connection
            // callback refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Handles the transport and mode buttons wired in onCreate. Play sends the playlist's current
     * index (0 without a playlist), while prev and next either go to the service or just move this
     * playlist's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, prev and next are service actions;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL turns shuffle on, and any other
                // mode turns it off.
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(mode, message);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(mode, message);
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                String message;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        applyRepeatMode(mode, message);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        applyRepeatMode(mode, message);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        applyRepeatMode(mode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tints the shuffle button for the given mode: sequential uses the plain icon in accentColor,
     * and shuffle keeps the current icon in primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the icon and to
     * the stored preference. Turning shuffle on reorders the lists; turning it off only changes
     * the mode field.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or
                // servicePlaylist.matches(playlist) is false.
                if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the mode
        SharedPreferences prefs = getAudioPreferences();
        // The mode is stored under PLAYLIST_MODE; getSavedShuffleMode reads it back, so this
        // preference decides the effective mode from then on.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint: OFF uses the plain icon in accentColor, ALL_TRACKS the plain
     * icon in primaryColor, and ONE_TRACK the single-track icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist through its field, and
     * the preference under REPEAT_MODE, which getEffectiveRepeatMode reads first.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons use the effective modes, so the stored preferences decide them whenever they can
     * be read.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list, restores the saved fields, then gets the playlist: from
     * the manager when it must be loaded or expanded, or built directly from the resource arrays
     * otherwise. A manager that is already busy will deliver its result through the playlist
     * receiver.
     */
    @SuppressWarnings("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio184883_activity_title);
        // The control bar is a ViewStub filled with music_controls; if inflation returns nothing,
        // the stub is hidden.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the layout's root, which onToolbarSwatchReady looks up as
            // R.id.music_controls.
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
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

        // The list must exist before any playlist is set, since refreshTrackList and the service
        // connection read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, because it starts as -1.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultSwatch(this);
        }

        boolean trackInfoPending;
        // Keys here must match onSaveInstanceState. trackInfoPending becomes true when the info dialog
        // was showing or a fetch was pending, which makes the playlist reload at age 0 below.
        if (savedInstanceState != null) {
            // The keys read here are written in onSaveInstanceState.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner flag, the refresh flag and the expandable flag return as saved.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can name a track to start once the service and the playlist are both
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so no automatic start of track 0 survives a restart.
        refreshPending = false;
        // Only when the manager is not already loading or expanding does the activity start a new
        // load or build the list itself.
        if (!Audio184883_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track arrays need the manager to expand them decides between loading a
            // saved playlist and building one here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio184883_track_types, R.array.Audio184883_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean restarting = showingTrackInfo || trackInfoPending;
                // Reload immediately when restoring, otherwise accept a playlist up to one day old
                long age = restarting ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(age);
            } else {
                // Non-expandable: the playlist is built on the main thread from the files, titles,
                // descriptions and types arrays, with the effective modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio184883/playlist_12";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio184883_track_files,
                        R.array.Audio184883_track_titles, R.array.Audio184883_track_descriptions,
                        R.array.Audio184883_track_types);
                tracks.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
                tracks.shuffleMode = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.ownerName = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }

        } else {
            // With a saved state the flags were already restored; on a fresh start they are
            // computed here so the refresh item and onStop behave correctly.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio184883_track_types, R.array.Audio184883_track_files);
            }
            // An expansion already running shows the spinner; its result comes as
            // PLAYLIST_EXPANDED.
            if (Audio184883_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager fills the content ad area.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // With -1, applyThemeColors takes the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged, but the text color is always
     * applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Recolors the transport controls and labels. With -1 the primary color comes from the toolbar
     * theme, and primaryColor stays as it was when no theme resolves. The accent defaults to
     * primary and is replaced by the theme's secondary control color when a theme is found.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.resolveTheme(this, themeId);
                color = ThemeUtils.getPrimaryColor(themedContext);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.resolveTheme(this, themeId);
            accentColor = ThemeUtils.getSecondaryControlColor(themedContext, primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the accent color here; updateShuffleIcon and updateRepeatIcon
        // tint them again by mode.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then runs any pending autoplay. It does nothing before onCreate has found the
     * RecyclerView.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is built with this activity as row-click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio184883));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position stored by saveListPosition is applied after the list content
        // changes.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so a pause on this same playlist is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method ends here.
                return;
            }
            refreshPending = false;
        }
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar when showShareAction is set and removed
        // otherwise. The refresh item exists only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner requested before this menu existed, now that refreshMenuItem is
            // set.
            if (refreshSpinning) {
                startRefreshSpinner();
            }

        } else {
            // Without a refresh item, the spinner methods only record the flag.
            refreshMenuItem = null;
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
     * Share, refresh, stop and the mode items are handled here. Anything left unhandled, including
     * the shuffle items whose handled stays false, also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                String title;
                // With a loaded track, the share text comes from the service's title and shareable
                // URI; otherwise from the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();
                    // A title equal to no_track is not shared as a song name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem curItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(curItem);
                    }
                }
                // An empty message falls back to the app title, so the chooser always gets text.
                if (message.length() == 0) {
                    title = AppUtils.getAppTitle(this, defaultColor);
                    message = getString(R.string.listening_to, title);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;

            // Refresh saves the list position first, so the list returns to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items apply only when a playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The manager is first
     * given an empty builder result with this screen's name, modes and owner; the result returns
     * as PLAYLIST_EXPANDED or as an ERROR status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio184883_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio184883/playlist_12";
        expander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerName = getClass().getName();
        Audio184883_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID", R.array.Audio184883_track_files);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio184883_track_titles);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio184883_track_descriptions);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio184883_track_types);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184883_playlist.json");
        // The manager saves the expanded playlist to the same file that loadPlaylist reads, which
        // is why the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until stopRefreshSpinner is called from the receiver or from onStop.
        startRefreshSpinner();
    }

    /**
     * If the menu item does not exist yet, only the flag is set and onCreateOptionsMenu starts the
     * spinner later; once started, the flag is cleared.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the flag, even without a menu item, so no spinner is started later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
        // fetched; other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so a rotation does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // The fetch itself starts in onPrepareDialog, which runs on every showDialog(3).
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, forgets the item and removes the
                        // dialog so it is built again next time; without a task, nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Id 2: fills the info view from the strings, hiding the heading, divider and text of every
     * empty section. Id 3: starts the fetch task that fits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog should be visible and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View view = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections follows the same rule: a non-empty value shows
                    // heading, divider and text, and otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the content
                                // height is known and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The fetch depends on the item: live streams use MetadataFetchTask, assets
                // AssetMetadataTask and other tracks RemoteMetadataTask, and each is stored in
                // infoTask so it can be cancelled.
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.streamType.isLive()) {
                        // A live URI equal to lastBadUrl is not fetched again; a listener built
                        // from this activity and the item is posted instead.
                        if (isDifferentFromLastBad(trackItem.uri)) {
                            final MetadataFetchTask.ResultListener listener = new Audio184883$16(this, trackItem);

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            // Posted through the handler, so it runs after this prepare call
                            // returns.
                            handler.post(new Audio184883$18(this, trackItem));
                        }

                    } else {
                        // Non-live tracks share one listener built from this activity and the
                        // item, whichever task is used.
                        final TrackInfoListener listener = new Audio184883$17(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String assetName = trackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path, so folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    assetName = folderName + "/" + assetName;
                                }
                                // Opening the file descriptor can throw; the catch below handles
                                // only this IOException.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);

                            } catch (IOException e) {
                                // On failure the task and the item are cleared before posting, so
                                // nothing waits on a fetch that never started.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio184883$19(this));
                                }
                            }

                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            infoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, as after a restore without one, the progress dialog is
                    // removed on the next handler turn.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Saves the list position on every pause so restoreListPosition can bring it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any info fetch, stops the blink and drops the service reference; the unbinding
     * itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        stopTimeBlink();

        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done, then
     * shows the idle controls until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a setting changed elsewhere is picked up.
        streamType = PodcastPreferences.getStreamType(this);

        // The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev492494.app659723.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // A new cache binding each start runs CacheSyncTask again through the connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field to null, which keeps the two methods paired.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                localBroadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the connection completes, so it first shows the disabled state;
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, cancels the sync task, unbinds both
     * services, unregisters the receivers and forgets the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, because
        // an expansion saves its own result.
        if (playlistExpandable && !Audio184883_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still in progress is unbound too, since bindService was already called;
        // clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (stateReceiver != null) {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * One private preferences file holds the two persisted mode names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev492494.app659723.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw. null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when
     * getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads from the activity's own preferences (getPreferences), not from the mode file, with row
     * 0 as default.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is stored as 0. The playback state name and
            // current index are stored alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // The position, playback state and current index share the activity's own preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the fields that onCreate reads back under the same keys, including the in-progress
     * info item, the last bad URL and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while set, so onCreate can restart the fetch after
        // rotation.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last value saved stays in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only for expandable playlists: a manager status of EXPANDED starts a new expansion,
     * SAVED reloads the file if it is under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio184883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit as onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective modes; a repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Starts BlinkTimer, whose runnable flips the current-time label.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink only once the label has been found, and leaves the label visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only up to maxAgeMillisecs
     * old; the answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which expandPlaylist
     * handles.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184883.PlaylistManager.action.LOAD", null, this, Audio184883_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184883_playlist.json");
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Syncs the cached state of each track with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * services through it on a worker thread.
         */
        Audio184883 activity;

        /**
         * Walks the playlist and brings each cache entry in line with the network state, the
         * cached file on disk and the service's current track. Returns whether any row changed, as
         * a Boolean.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean listChanged = false;
            // Nothing is synced until both the playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                // Connectivity is read once, so every row in this pass uses the same network
                // state.
                boolean isWifi = NetworkUtils.isWifiConnected();
                boolean isMobile = NetworkUtils.isMobileConnected();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSameAs(servicePlaylist);
                    // serviceTrack is the service's current item only when both share a playlist;
                    // otherwise AudioItem.empty() is what each row is compared with.
                    AudioItem serviceTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so cancelling in onStop stops it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(serviceTrack);
                            if (activity.cacheService.isItemInCache(fileName)) {
                                CacheItem info = activity.cacheService.getCacheItem(fileName);
                                // A flagged entry keeps its flag only on Wi-Fi with its cached
                                // file present; otherwise the flag is cleared.
                                if (info.flagged) {
                                    if (!(isWifi && activity.cachedFileExists(info.filePath))) {
                                        activity.cacheService.setItemFlag(fileName, false);
                                        listChanged = true;
                                    }

                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED entry is flagged on Wi-Fi when its
                                    // file exists; otherwise its state goes back to NONE. Either
                                    // way the row is redrawn.
                                    if (isWifi && activity.cachedFileExists(info.filePath)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // The state is read from the entry fetched before the updates
                                // above.
                                CacheItem.CacheState status = info.state;
                                // On a mobile connection, queued entries for remote, non-live
                                // tracks are handed to the cache for download.
                                if (isMobile && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    // An entry shown as playing or streaming that is not the
                                    // service's current track of this playlist is marked STOPPED.
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; when the service is in any other state, the row
                            // is skipped.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the flag and DOWNLOADED checks run, and
                    // no playback states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.isItemInCache(fileName)) {
                                CacheItem info = activity.cacheService.getCacheItem(fileName);
                                if (info.flagged) {
                                    if (isWifi && activity.cachedFileExists(info.filePath)) {
                                        // Nothing more to do
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fileName, false);
                                    listChanged = true;

                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cachedFileExists(info.filePath)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when the pass finished uncancelled
            // and changed at least one row.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
