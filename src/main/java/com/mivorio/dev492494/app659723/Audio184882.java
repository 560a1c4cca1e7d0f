/*
 * Runs a track-list screen that plays its tracks through a bound AudioService and tracks their
 * download state through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it. onStart binds both
 * services and registers local broadcast receivers; onStop saves the playlist, cancels the cache
 * sync, unbinds and unregisters. The connection callbacks and the receivers keep the seek bar,
 * time labels, title, indicators and list rows in step with the service. Shuffle and repeat modes
 * are kept in SharedPreferences and read back through getShuffleMode and getRepeatMode, while
 * context-menu actions are routed by group id with the track index carried as the item id.
 */
package com.mivorio.dev492494.app659723;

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

public class Audio184882 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean sInitialized = true;
  /**
   * One checker is shared by every instance; isParentReachable passes it this activity and the key
   * "material" to decide whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

  /**
   * Set by showRefreshAction when the refresh menu item does not exist yet, so that
   * onCreateOptionsMenu can expand it once the menu is built; saved and restored across
   * recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether the
   * playlist is expandable, and it survives recreation through the saved state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should show its data; cleared by the dialog's OK button or
   * cancel. onCreate also uses it to accept a stored playlist of any age.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll offset of the track-info description; onSaveInstanceState records it,
   * onPrepareDialog reapplies it, and new info resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Content view of dialog 2, inflated anew by onCreateDialog each time the dialog is created;
   * null until then, so the readers check it first.
   */
  private View trackInfoView;
  /**
   * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
   */
  private static String getAudioEventName() {
    String name = "Audio";
    return name.toLowerCase() + "_event";
  }

  // Apply theme colors to player icons
  private void applyThemeColors(int toolbarColor) {
    // -1 means no explicit toolbar color, so the foreground color of the theme named by
    // toolbar_theme is used; when that attribute resolves to 0, normalIconColor keeps whatever
    // value it already held, the field initializer on the first call.
    if (toolbarColor == -1) {
      // The toolbar color is set to Default, get the actual default icon color
      int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        // The "normal" color is the toolbar foreground color
        normalIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
      }
    } else {
      normalIconColor = toolbarColor;
    }
    // The active color starts as the normal one, so without a resolvable toolbar theme the toggle
    // indicators are tinted like every other icon.
    activeIconColor = normalIconColor;
    // Use the accent color for active toggle indicators if possible
    int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      activeIconColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, themeId), normalIconColor);
    }
    // Every control is looked up and null-checked because the bar comes from a ViewStub that may
    // not have inflated; transport buttons, title and times take the normal color.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView playerTitle = (TextView)findViewById(R.id.track_title);
    if (playerTitle != null) {
      playerTitle.setTextColor(normalIconColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(normalIconColor);
    }
    ImageView skipPrev = (ImageView) findViewById(R.id.prev);
    if (skipPrev != null) {
      skipPrev.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView skipNext = (ImageView) findViewById(R.id.next);
    if (skipNext != null) {
      skipNext.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat get the active color here only as a starting tint; updateShuffleIndicator
    // and updateRepeatIndicator recolor them per mode afterwards.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(normalIconColor);
    }
  }

  /**
   * Registered on the local broadcast manager in onStart for five playback actions and
   * unregistered in onStop, so it only reacts while the screen is started and runs on the main
   * thread.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent msg) {
      String action = msg.getAction();
      // Also returns when the service is not bound, so broadcasts about another screen's playlist
      // never change this screen's controls.
      if (!isPlayingCurrentPlaylist()) {
        // If we are not playing the current playlist,
        // we don't need to process the message.
        return;
      }
      if ("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED".equals(action)) {
        // The extra carries an enum constant name; valueOf throws for a missing or unknown name,
        // so the service must always send a valid state.
        String stateString = msg.getStringExtra("com.mivorio.dev492494.app659723.extra.STATE");
        msg.getIntExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // A track is about to start: the service's title is shown, the pause button appears, any
          // blinking stops and both progress and time restart from zero.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getTrackTitle();
              setTrackTitleText(title);
            }
            updatePlayPauseButtons(true);
            stopStatusBlink();
            // Display 0 in the current time field
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // onStop clears progressBar, so it is looked up again before being reset to zero.
          case Stopped:
            if (progressBar == null) {
              progressBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopStatusBlink();
            // The title is blanked only when it is not already the "no track" text, so that
            // placeholder remains visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          // updatePlayerUi reloads duration, position and title from the service and schedules the
          // one-second progress updater.
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopStatusBlink();
            break;
          // While paused the current-time label blinks until another state stops it.
          case Paused:
            updatePlayPauseButtons(false);
            startStatusBlink();
            break;
          default:
            break;
        }
        // Row appearance depends on the playback state, so every row is redrawn after any state
        // change.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressBar != null) {
          // The position uses the same unit as the seek bar maximum, which updatePlayerUi sets
          // from the service duration; a missing extra shows 0.
          int pos = msg.getIntExtra("com.mivorio.dev492494.app659723.extra.SEEK_POSITION", 0);
          progressBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = msg.getStringExtra("com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows the "no track" string; when the service is stopped and a
        // real title is showing, the title is blanked instead.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlaying = "";
              }
            }
          }
        }
        setTrackTitleText(nowPlaying);
      } else if (!"com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev492494.app659723.broadcast.ERROR".equals(action)) {
        String errorText = msg.getStringExtra("com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitleText(errorText);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent msg) {
    }
  }

  /**
   * Receives the outcome of LOAD, EXPAND and SAVE requests sent to the playlist manager; the
   * playlist itself is handed over through the manager's static loaded-playlist slot, not in the
   * intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent msg) {
      String action = msg.getAction();
      if ("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // Decided before the playlist is replaced: true only when the service exists and holds
          // either no playlist or one isSameAs the old one; for example a service playing another
          // screen's list gives false.
          boolean isPlaying = true;
          if (audioService == null ||
                  audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().isSameAs(playlist)) {
            // The active playlist is not the current one
            isPlaying = false;
          }
          // The modes come from the helpers, which prefer the stored preferences, so the user's
          // current modes overwrite whatever the loaded file carried.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist loaded = Audio184882_PlaylistManager.getLoadedPlaylist();
          if (loaded != null) {
            playlist = loaded;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // syncServicePlaylist moves the service's current track into the new list before the
            // adapter is rebound by refreshTrackList.
            syncServicePlaylist(playlist);
            refreshTrackList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Save the playlist in its managed state
            savePlaylist();
            // isPlaying can only be true when audioService is non-null, so the service calls here
            // have a target.
            if (isPlaying) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
            updatePlayerUi();
            // Resumes the blinking time label when the service is paused on this playlist after
            // the reload.
            if (audioService != null && isPlayingCurrentPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
              }
            }
          }
      } else if ("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The load yielded no playlist, so the list is rebuilt by asking the manager to expand the
        // resource arrays instead.
        startPlaylistExpand();
      } else if ("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as the loaded case, but without a save request, since the expand request
        // already asks the manager to save, and without a UI refresh.
        boolean isPlaying = true;
        if (audioService == null ||
                audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSameAs(playlist)) {
          // The active playlist is not the current one
          isPlaying = false;
        }
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist loaded = Audio184882_PlaylistManager.getLoadedPlaylist();
          if (loaded != null) {
              playlist = loaded;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncServicePlaylist(playlist);
              refreshTrackList();
              updateShuffleIndicator(getShuffleMode());
              updateRepeatIndicator(getRepeatMode());
              if (isPlaying) {
                // Set the new playlist in the service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
              }
          }
        // Runs whether or not a playlist came back, so the refresh progress always collapses once
        // expansion reports.
        hideRefreshAction();
      } else if (!"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local shadows the statusText field; the displayed title is not touched here.
        String statusText = msg.getStringExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The status extra is an enum constant name; only ERROR_EXPANDING acts, collapsing the
          // refresh progress so it does not keep spinning.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent msg) {
      String action = msg.getAction();
      if ("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Brings the cache state of the playlist's items up to date
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection just before execute; doInBackground reads this activity's fields from
     * the background thread.
     */
    Audio184882 activity;
    @Override
    protected final void onPostExecute(Object result) {
      // The Boolean returned by doInBackground; the list is redrawn only when a record changed and
      // the task was not cancelled by onStop.
      Boolean cacheChanged = (Boolean)result;
      if (!isCancelled() && cacheChanged && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // Walks every playlist item off the main thread, reconciling each cache record with file
      // presence, network state and the service's current track.
      boolean cacheChanged = false;

      // Without a playlist or a bound cache service nothing is checked and false is returned, so
      // no redraw happens.
      if (activity.playlist != null && activity.cacheService != null) {
        // Network state is sampled once per run and reused for every item.
        boolean inWifi = NetworkUtils.isWifiConnected();
        boolean useNetwork = NetworkUtils.isOnline();
        if (activity.audioService != null) {
          // Here isPlaying means the service holds this playlist, not that audio is sounding.
          boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another list, the outcome of matching against this item never
          // matters, because every use of isCurrentItem is combined with isPlaying.
          AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // The loop checks cancellation on each item so onStop can end a long pass early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            // Cache records are keyed by the item's uri.
            String key = item.uri;
            boolean isCurrentItem = item.isSameTrack(currentItem);
            if (activity.cacheService.isItemInCache(key)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(key);
              // A flagged record loses its flag unless the device is on Wi-Fi and the cached file
              // exists; for example a flagged track checked on mobile data is unflagged and the
              // list redraws.
              if (cacheItem.flagged) {
                if (!(inWifi && activity.isCachedFileAvailable(cacheItem.filePath))) {
                  // File is no longer available, mark as not stored
                  activity.cacheService.setItemFlag(key, false);
                  cacheChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (inWifi && activity.isCachedFileAvailable(cacheItem.filePath)) {
                  // File is available, mark as stored
                  activity.cacheService.setItemFlag(key, true);
                } else {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                }
                cacheChanged = true;
              }
              // Reads the state field of the record fetched at the top of this iteration.
              CacheItem.CacheState state = cacheItem.state;
              // A queued remote, non-live track starts downloading only while the device is
              // online.
              if (useNetwork && state == CacheItem.CacheState.QUEUED) {
                // if file is marked "QUEUED", initiate download
                if (item.isRemote() && !item.streamType.isLive()) {
                  activity.cacheService.downloadFile(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                      && (!isPlaying || !isCurrentItem)) {
                // Make sure all other items are stopped
                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                cacheChanged = true;
              }
            }
            // Make sure the current track is marked as "playing" or "paused"
            if (isPlaying && isCurrentItem) {
              // The service chooses between STREAMING and PLAYING; a paused service gives PAUSED,
              // and any other state leaves the record as it was.
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                }
                cacheChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                cacheChanged = true;
              }
            }
          }
        } else {
          // Without a playback service only the file-availability pass runs; queued downloads and
          // playing marks are left alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String key = item.uri;
            if (activity.cacheService.isItemInCache(key)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                if (cacheItem.flagged) {
                  if (!(inWifi && activity.isCachedFileAvailable(cacheItem.filePath))) {
                    // File is no longer available, mark as not stored
                    activity.cacheService.setItemFlag(key, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (inWifi && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    // File is available, mark as stored
                    activity.cacheService.setItemFlag(key, true);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }
              }
          }
        }
      }
      return Boolean.valueOf(cacheChanged);
    }
  }

  // Current time display blinking
  private boolean blinkVisible = false;
  /**
   * Each run flips the current-time label's visibility; blinkVisible starts false, so the first
   * run hides the label and the second shows it.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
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
   * Icon tints used until applyThemeColors assigns theme-derived colors.
   */
  private int normalIconColor = -536870913;
  private int activeIconColor = -536870913;
  /**
   * bindRequested is set as soon as bindService is called so onStart does not bind twice before
   * the connection arrives; onStop clears both flags.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * True when the tracks come through the playlist manager; it decides whether onStop saves and
   * whether onRestart reloads, and survives recreation.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshTrackList starts track 0 and then clears it;
   * onCreate sets it false.
   */
  private boolean pendingRefresh;
  /**
   * These flags gate both which context-menu and action-bar entries are built and whether the
   * matching selections are handled.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  // Set while the activity is being retained across a configuration change
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null when the menu has no refresh
   * item; showRefreshAction then defers the progress.
   */
  private MenuItem refreshMenuItem;

  /**
   * Created with the activity on the main thread, so runnables posted to it touch views on the UI
   * thread.
   */
  private final Handler mainHandler = new Handler();
  private int lastRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
   * onServiceConnected or refreshTrackList and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;


  /**
   * Refreshed from the stored stream-type preference in every onStart.
   */
  private StreamType playerType = StreamType.STREAM;

  private int toolbarColor;

  /**
   * The list this screen shows; it can be replaced by the service's own instance when the two are
   * the same list, or by the playlist manager's loaded one.
   */
  private Playlist playlist;
  private AudioCacheController cacheLoader;
  /**
   * Compared by isNewBadUrl to decide whether a live stream's metadata is fetched again, and kept
   * across recreation in the saved state.
   */
  volatile String lastBadUrl;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Text shown by the track-info dialog; showTrackInfoDialog fills title, stream details and
   * description and sets artist, album and year to empty strings, so those rows are hidden.
   */
  String trackInfoTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
  /**
   * The metadata fetch in progress and the item it is for; cancelling dialog 3 cancels the task,
   * and pendingItem is saved so the request can resume after recreation.
   */
  TrackInfoTask pendingTask;
  AudioItem pendingItem;

  /**
   * Obtained from the binder's serviceRef on connection; onDestroy sets it back to null.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * A single toast is reused by showToast so quick mode changes replace the message instead of
   * queueing several toasts.
   */
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;

  /**
   * -1 until onCreate fills it with the default swatch; used to pick the app title for share text.
   */
  int toolbarSwatch = -1;
  /**
   * Last text given to setTrackTitleText; compared with the "no track" string to decide whether a
   * title may be overwritten, and saved with the instance state.
   */
  private String statusText;
  /**
   * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index held across
   * permission dialogs and the settings screen; -1 means nothing pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Both the reference and the bound flag are set before any UI update, so updatePlayerUi can
      // read the service's position and duration.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // Animate the "paused" text if needed
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          startStatusBlink();
        }
      }
      // Reconciles playlists: an empty service receives this list without auto-start, a service
      // holding the same list lends its instance so index and state are shared, and a service on
      // another list is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSameAs(servicePlaylist)) {
            // The service has the current playlist
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Auto-play wins over a pending refresh and both are cleared after one use, so a later
        // reconnection does not replay; for example "AutoPlayTrack" 3 plays index 3 on the first
        // connection only.
        if (autoPlayTrackIndex >= 0) {
          // Auto-play was requested
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          // Start playback from the first track.
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      // Indicators are redrawn once the service exists, since getShuffleMode and getRepeatMode can
      // fall back to its modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // The service's current cache file is set before this screen's own cache file is merged, and
      // the sync task starts only after both calls.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeCacheFile("Audio184882_cache.dat");
      // A new task is made on each connection because an AsyncTask can run only once; onStop
      // cancels the previous one.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio184882.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // cacheService itself is kept until onStop unbinds and clears it.
      cacheLoader = null;
    }
  };

  /**
   * Build the "listening to" text for the given item
   */
  private String buildNowPlayingText(AudioItem item) {
    // Builds the text for "listening to": the title with album, artist and year in parentheses,
    // then the shareable uri; without a title only the uri is used, and a null item gives an empty
    // detail.
    String nowPlaying = "";
    if (item != null) {
      String songTitle = item.title;
      if (songTitle != null && songTitle.length() > 0) {
        String songAlbum = item.album;
        String songArtist = item.artist;
        String songYear = item.year;
        boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
        boolean hasArtist = songArtist != null && songArtist.length() > 0;
        boolean hasYear = songYear != null && songYear.length() > 0;
        // For title "Song", no album, artist "Band" and year "1999" the text becomes "Song (Band,
        // 1999)"; with only a year it becomes "Song (1999)".
        if (hasAlbum || hasArtist || hasYear) {
          // Add album, artist, and/or year to the now-playing text
          String details = songTitle + " (";
          if (hasAlbum) {
            details += songAlbum;
            if (hasArtist) {
              details += ", " + songArtist;
            }
            if (hasYear) {
              details += ", " + songYear;
            }
          } else if (hasArtist) {
            details += songArtist;
            if (hasYear) {
              details += ", " + songYear;
            }
          } else {
            details += songYear;
          }
          songTitle = details + ")";
        }
        // A shareable uri is appended after a single space, so the shared text carries a link to
        // the track.
        if (item.hasShareableUri()) {
          nowPlaying = (songTitle.length() > 0 ? songTitle + " " : songTitle) + item.uri;
        } else {
          nowPlaying = songTitle;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    // The detail, even when empty, is always wrapped in the listening_to format string.
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Set a ringtone once external storage may be written
   * @param requestCode
   * @param position
   */
  private void setRingtoneWithPermission(int requestCode, int position) {
    // Stored first so the dialog callbacks and onRequestPermissionsResult know which sound type
    // and which track the request was for.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    // Check for WRITE_EXTERNAL_STORAGE permission
    if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // Explain to the user before asking.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The same listener serves both the OK and Cancel buttons, so the button is
                    // told apart by which.
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code sent is the stored 1, 2 or 3, which
                        // onRequestPermissionsResult maps back to a ringtone type.
                        ActivityCompat.requestPermissions(Audio184882.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      case DialogInterface.BUTTON_NEUTRAL:
                      default:
                        // Declining or dismissing the explanation drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
      }
    } else {
      // Permission is already held, so the sound is set at once; codes other than 1 to 3 do
      // nothing and the pending values are cleared.
      switch (requestCode) {
        case 1: // Ringtone
          setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: // Notification sound
          setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: // Alarm sound
          setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Ask the playlist manager to load the stored playlist.
   * @param maxAgeMillis The maximum age allowed if an existing file is found
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
    // PlaylistManagerReceiver handles; the file name and maximum age travel as extras.
    Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.action.LOAD",
            null, this, Audio184882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
            "Audio184882_playlist.json");
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(intent);
  }

  /**
   * Takes fetched metadata, clears the pending fetch and posts the dialog work to the main handler
   * so dialogs are shown on the UI thread.
   */
  void showTrackInfoDialog(final AudioItem item, final ItemResult metadata) {
    pendingTask = null;
    pendingItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Make sure the dialog has been removed before re-creating it
          removeDialog(3);
          String title, shoutcast = "";
          // Metadata is compared with the empty result by identity; only real metadata adds the
          // station name and listener statistics.
          if (metadata != null && metadata != ItemResult.empty()) {
            String crlf = System.getProperty("line.separator");
            // A non-empty station name is placed under the track title after one blank line.
            if (metadata.getName().length() > 0) {
              title = item.title + crlf + crlf + metadata.getName();
            } else {
              title = item.title;
            }
            // Any non-zero online value selects the online wording.
            int rid = R.string.metadata_status_offline;
            if (metadata.online != 0) {
                rid = R.string.metadata_status_online;
            }
            // Each statistic goes on its own line: status, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcast = getString(rid) + crlf +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);

          } else {
            title = item.title;
          }
          // Empty artist, album and year make onPrepareDialog hide those rows.
          String artist = "";
          String album = "";
          String year = "";
          String content = item.description;
          trackInfoTitle = title;
          trackShoutcast = shoutcast;
          trackArtist = artist;
          trackAlbum = album;
          trackYear = year;
          trackDescription = content;
          trackInfoScrollY = 0;
          // Display the track details
          showingTrackInfo = true;
          // Dialog 2 is removed first so onCreateDialog inflates a fresh view, and showDialog then
          // runs onPrepareDialog to fill it from the fields above.
          prepareTrackInfoDialog();
          showDialog(2);
          isNewBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Ends a track-info request: the task and the item it was fetching are let go.
   */
  void clearTrackInfoState() {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * The info fields are new, so the dialog's text starts again at the top.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Drops the dialog of the previous info, so dialog 2 is made anew for this one.
   */
  void prepareTrackInfoDialog() {
    removeDialog(2);
  }

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsPermission.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Resume flow from the write settings permission request
    switch (requestCode) {
      case 50:
        // If writing settings is still refused the pending request is dropped; otherwise the flow
        // continues to the storage-permission step with the stored code and track.
        if (!canWriteSettings()) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        } else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
        break;
    }
    // The base class still sees every result, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int buttonId = v.getId();
      if (buttonId == R.id.play) {
        // Play hands this screen's playlist to the service before the PLAY intent, so the service
        // plays from this list at its current index, or index 0 without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent msg = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
          int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
          msg.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", selectedTrack);
          msg.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
          startService(msg);
          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      } else if (buttonId == R.id.pause) {
        if (audioService != null) {
          Intent msg = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
          startService(msg);
        }
      } else if (buttonId == R.id.stop) {
        if (audioService != null) {
          Intent msg = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(msg);
        }
      } else if (buttonId == R.id.prev) {
        // When the service is playing this list it handles the skip; otherwise only the local
        // selection moves and the list redraws, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          Intent prevAction = new Intent(audioService.getRewindAction(),
                  null, this, audioService.getClass());
          startService(prevAction);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (buttonId == R.id.next) {
        // Same rule as previous; the local advance uses the MANUAL reason.
        if (isPlayingCurrentPlaylist()) {
          Intent nextAction = new Intent(audioService.getSkipAction(),
                  null, this, audioService.getClass());
          startService(nextAction);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (buttonId == R.id.indicator_shuffle) {
        // Two-state toggle: SEQUENTIAL turns to SHUFFLE, and any other mode turns to SEQUENTIAL.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (buttonId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing its own
        // toast.
        switch (mode) {
          case OFF:
            setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  // Handle the context menu selection
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // onCreateContextMenu stores the track index as the item id and the action as the group id, so
    // both come back here.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 1: // Set as ringtone
          // Setting a sound is a two-step chain: the write-settings grant (Android 6.0 and later)
          // first, then the storage permission in setRingtoneWithPermission.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2: // Set as notification
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3: // Set as alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        // Shares plain text built from the selected track; with no playlist or no item a toast is
        // shown and no share is started.
        case 4: // Share song
          if (shareMenuEnabled) {
            Intent msg = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                String nowPlaying = buildNowPlayingText(selectedItem);
                if (nowPlaying.length() == 0) {
                  String appTitle = AppUtils.getAppTitle(this, toolbarSwatch);
                  nowPlaying = getString(R.string.listening_to, appTitle);
                }
                msg = new Intent(android.content.Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (msg != null) {
              startActivity(msg);
            }
          }
          break;
        // Showing dialog 3 runs onPrepareDialog, which starts the metadata fetch for pendingItem.
        case 6: // Track info
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              pendingItem = selectedItem;
              showDialog(3);
            }
          }
          break;
        // Download and play: a PLAY intent for this track is wrapped in a PendingIntent and handed
        // to the download, which carries it as the autoplay intent.
        case 11: // Download and play
          if (playlist != null) {
            AudioItem cacheItem = playlist.getItem(position);
            if (cacheItem != null) {
              if (cacheItem.isRemote()) {
                if (cacheItem.streamType.isLive()) {
                  // We are not doing anything with live streams
                } else {
                  // Separate codes from RequestCodes.next() are used for the play and
                  // playlist-load PendingIntents so the two stay distinct.
                  int requestCode = RequestCodes.next();
                  Playlist persistPlaylist = playlist;
                  String title = cacheItem.title;
                  Intent msg = new Intent("com.mivorio.dev492494.app659723.audio.action.PLAY",
                          null, this, AudioService.class);
                  msg.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", position);
                  msg.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                  if (persistPlaylist != null) {
                    msg.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_ID",
                            persistPlaylist.id);
                  }
                  msg.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio184882_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                    msg.putExtra("com.mivorio.dev492494.app659723.extra.TITLE", title);
                  }
                  Intent playlistLoadIntent = Audio184882_PlaylistManager.createLoadIntent(this, "Audio184882_playlist.json");
                  msg.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                  PendingIntent resultIntent = PendingIntent.getService(this, requestCode, msg, 0);
                  if (resultIntent != null) {
                    // With a bound cache service the download is queued there; otherwise the cache
                    // service is started with the uri, autoplay flag and the PendingIntent.
                    if (cacheService != null) {
                      // Use our cacheService if available to prevent duplicating the download
                      cacheService.enqueueDownload(cacheItem.uri, false, true, resultIntent);
                    } else {
                      // Start the download service
                      Intent downMsg = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                      downMsg.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", cacheItem.uri);
                      downMsg.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", true);
                      downMsg.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT", resultIntent);
                      startService(downMsg);
                    }
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                  } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          break;
        case 12: // Download the track
          if (playlist != null) {
            AudioItem cacheItem = playlist.getItem(position);
            if (cacheItem != null) {
              if (cacheItem.isRemote()) {
                if (cacheItem.streamType.isLive()) {
                  // We are not doing anything with live streams
                } else {
                  // Plain download without autoplay, through the bound service when present,
                  // otherwise by starting the cache service.
                  if (cacheService != null) {
                    cacheService.downloadFile(cacheItem.uri);
                  } else {
                    Intent msg = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    msg.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", cacheItem.uri);
                    msg.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", false);
                    startService(msg);
                  }
                }
              }
            }
          }
          break;
        case 13: // Cancel download
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem cacheItem = playlist.getItem(position);
            if (cacheItem != null) {
              cacheService.cancelDownload(cacheItem.uri);
            }
          }
          break;
        case 14: // Stream the track
        // Streaming and playing a cached copy both go through playTrackAt; the service decides the
        // source.
        case 15: // Background play
          playTrackAt(position);
          getAudioEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // Pause playback of the current track
          if (audioService != null && playlist != null) {
            // Pause, stop and rewind act on the service only when it is playing this playlist and
            // isCurrentIndex allows the position.
            boolean doChange = playlist.isSameAs(audioService.getPlaylist());
            if (doChange && playlist.isCurrentIndex(position)) {
              // Before each command the service's start index is reset and auto-start turned off,
              // as everywhere this screen drives the service.
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent msg = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
              startService(msg);
            }
          }
          break;
        case 17: // Stop playback of the current track
          if (audioService != null && playlist != null) {
            boolean doChange = playlist.isSameAs(audioService.getPlaylist());
            if (doChange && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent msg = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
              startService(msg);
            }
          }
          break;
        case 18: // Rewind playback of the current track
          if (audioService != null && playlist != null) {
            boolean changed = false;
            boolean doChange = playlist.isSameAs(audioService.getPlaylist());
            // On the current track the service seeks to 0; for any other row only the download
            // progress record is reset, when a cache service exists.
            if (doChange && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setDownloadProgress(playlist.getUri(position), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setDownloadProgress(playlist.getUri(position), 0);
              changed = true;
            }
            // Rows are redrawn only if one of the two resets was made.
            if (changed) {
              // Tell the adapter to refresh the item's view if we changed something
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // Delete the download
          if (playlist != null) {
            AudioItem cacheItem = playlist.getItem(position);
            if (cacheItem != null) {
              // Deleting goes through the bound service when present, otherwise by starting the
              // cache service with the DELETE action.
              if (cacheService != null) {
                cacheService.deleteCachedFile(cacheItem.uri);
              } else {
                // Start the download service
                Intent msg = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                msg.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", cacheItem.uri);
                startService(msg);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Every known group counts as handled, even when its enabled flag blocked the action.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the player controls, the track list and the playlist.
   * @param inState A Bundle containing the Activity's previous state, or null if none.
   */
  @Override
  public void onCreate(Bundle inState) {
    super.onCreate(inState);
    // Must exist before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Show the toolbar title
    setToolbarTitle(R.string.Audio184882_activity_title);

    // Set up the play/pause controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout instead of
      // taking one from the stub.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        // The stub could not be inflated
        stub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
    // controls only need a click listener.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    // Make the shuffle indicator act as a button to toggle shuffle mode
    ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleControl != null) {
      shuffleControl.setOnClickListener(this);
    }
    // Make the repeat indicator act as a button to toggle repeat mode
    ImageButton repeatControl = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatControl != null) {
      repeatControl.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // Create the list of tracks
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);
    // Get the swatch assigned to the toolbar
    if (toolbarSwatch == -1) {
      toolbarSwatch = AppUtils.getDefaultSwatch(this);
    }
    // Becomes 1 when a metadata request was in progress at save time, which makes the
    // stored-playlist age limit 0.
    int gettingInfo = 0;
    if (inState != null) {
      // Keys match those written by onSaveInstanceState; an absent scroll offset reads as 0.
      showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
      lastBadUrl = inState.getString("LastBad7Html");
      pendingItem = inState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingInfo = 1;
      }
      trackInfoTitle = inState.getString("TrackInfoTitle");
      trackAlbum = inState.getString("TrackInfoAlbum");
      trackArtist = inState.getString("TrackInfoArtist");
      trackYear = inState.getString("TrackInfoYear");
      trackShoutcast = inState.getString("TrackInfoShoutcast");
      trackDescription = inState.getString("TrackInfoDescription");
      trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
      statusText = inState.getString("StatusText");
      if (statusText != null) {
        // This is the text displayed for ALL states of playback
        setTrackTitleText(statusText);
      }
      startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = inState.getBoolean("NeedRefreshAction");
      playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
    }
    // Check for and store auto-play details from the intent
    Intent playIntent = getIntent();
    // The auto-play index is kept until the service connects or the list is refreshed.
    if (playIntent != null) {
      autoPlayTrackIndex = playIntent.getIntExtra("AutoPlayTrack", -1);
      playIntent.getBooleanExtra("fromNotification", false);
    }
    pendingRefresh = false;
    // When the manager is idle this screen decides how the playlist is obtained.
    if (!Audio184882_PlaylistManager.isLoadingOrExpanding(this)) {
      // We are not waiting for the playlist manager to update our playlist
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio184882_track_types,
          R.array.Audio184882_track_files);
      if (playlistExpandable) {
        // We will ask the playlist manager for its playlist now
        needRefreshAction = true;
        // Check if the track info dialog is being shown or re-shown
        boolean reVisible = showingTrackInfo || gettingInfo != 0;
        // If the track info dialog is being shown or re-shown, accept a stored
        // playlist of any age, otherwise allow at most one day.
        long maxAge = reVisible ? 0L : DateUtils.DAY_IN_MILLIS;
        requestPlaylistLoad(maxAge);
      } else {
        // This is a static playlist, build it now
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio184882/playlist_13";
        Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
            R.array.Audio184882_track_files,
            R.array.Audio184882_track_titles,
            R.array.Audio184882_track_descriptions,
            R.array.Audio184882_track_types);
        tracksExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerName = getClass().getName();
        playlist = tracksExpander.build();
        refreshTrackList();
      }
    } else {
      // The playlist manager is loading or expanding a playlist
      if (inState == null) {
        // This is a fresh start of the Activity, determine if the playlist is expandable.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio184882_track_types,
            R.array.Audio184882_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio184882_PlaylistManager.isExpanding(this)) {
        // showRefreshAction() will set startProgressWhenReady
        // if onCreateOptionsMenu() has not been called
        showRefreshAction();
      }
    }
    // Hardware volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Get the screen rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 asks applyThemeColors for the toolbar's default colors; onToolbarSwatchReady recolors
    // later with the real primary color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog rDialog;
    switch (dialogId) {
        case 2: // Track info
          {
            // Because prepareTrackInfoDialog removes dialog 2 before each show, this inflation
            // yields a fresh trackInfoView every time.
            LayoutInflater inflater = LayoutInflater.from(this);
            // Find our track content view in the dialog
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            rDialog = new android.support.v7.app.AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                      // The dialog has been dismissed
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
          }
          break;
        case 3: // Download indicator
          rDialog = new ProgressDialog(this);
          ((ProgressDialog)rDialog).setMessage(getString(R.string.getting_track_info));
          ((ProgressDialog)rDialog).setIndeterminate(true);
          // Back on the progress dialog cancels a running fetch, forgets the item and removes the
          // dialog so it is rebuilt next time.
          rDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
                pendingItem = null;
                removeDialog(3);
              }
            }
          });
          break;
      default:
        rDialog = super.onCreateDialog(dialogId);
        break;
    }
    return rDialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is pinned to the action bar with its icon when enabled, removed otherwise;
    // the refresh item exists only when needRefreshAction is true.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Toggle share menu item
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // Always show the share menu item
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          // Always show the share menu item
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove the share menu item
      menu.removeItem(R.id.share);
    }
    // When showRefreshAction ran before the menu existed, startProgressWhenReady makes the
    // deferred progress appear now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Show the refresh progress
      if (startProgressWhenReady) {
        // We attempted to show this item before our menu existed
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      // Remove the refresh menu item
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    stopStatusBlink();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int menuId = item.getItemId();
    if (menuId == R.id.goto_current_track) {
      // Going to the current track only shows a toast here.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (menuId == R.id.refresh) {
      // Remember the current scroll position
      saveListState();
      // Ask the playlist manager to refresh the playlist
      startPlaylistExpand();
      getAudioEventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (menuId == R.id.share) {
      String nowPlaying = "";
      // Share text prefers the service's title and the current item's shareable uri; the "no
      // track" placeholder title is skipped. For example title "Song" gives the listening_to text
      // for "Song" followed by a space and the uri.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getTrackTitle();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          nowPlaying = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // We aren't playing, but we have a current track, use it
        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
      }
      // With nothing to describe, the app title is shared in the listening_to wording.
      if (nowPlaying.length() == 0) {
        String appTitle = AppUtils.getAppTitle(this, toolbarSwatch);
        nowPlaying = getString(R.string.listening_to, appTitle);
      }

      Intent msg = new Intent(android.content.Intent.ACTION_SEND);
      msg.setType("text/plain");
      msg.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
      startActivity(msg);
      handled = true;
    } else if (menuId == R.id.shuffle_mode_on) {
      // The shuffle entries leave handled false, so the base class result is returned.
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (menuId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (menuId == R.id.repeat_mode_off) {
      // Repeat entries count as handled only when a playlist exists.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (menuId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (menuId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (menuId == R.id.stop) {
      if (audioService != null) {
        Intent actionIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
        startService(actionIntent);
      }
      handled = true;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Remember the current scroll position
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    // Update the dialog contents as needed
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case 2: // Track info
        // Only filled while showingTrackInfo is set; otherwise the views keep their previous
        // contents.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String title = trackInfoTitle;
            // A missing or empty title shows the "no title" string.
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            titleView.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section follows one pattern: non-empty text shows the heading, divider and text,
          // and empty or null text hides all three.
          if (trackArtist != null && trackArtist.length() > 0) {
            // Show the artist name
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide the artist name
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            // Show the album name
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide the album name
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            // Show the year detail
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide the year detail
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            // Show the shoutcast detail
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide the shoutcast detail
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          View contentHeading = trackInfoView.findViewById(R.id.description_heading);
          View contentLine = trackInfoView.findViewById(R.id.description_line);
          TextView contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            // Show the description
            if (contentHeading != null) {
              contentHeading.setVisibility(View.VISIBLE);
            }
            if (contentLine != null) {
              contentLine.setVisibility(View.VISIBLE);
            }
            if (contentView != null) {
              contentView.setText(trackDescription);
              contentView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Position to last viewed position
                // The scroll is posted so that it runs after the dialog has laid out the
                // description. A scrollTo before layout would have no effect.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            // Hide the description
            if (contentHeading != null) {
              contentHeading.setVisibility(View.GONE);
            }
            if (contentLine != null) {
              contentLine.setVisibility(View.GONE);
            }
            if (contentView != null) {
              contentView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3: // Download indicator
        // The pending item is read into a final local so the listener and task use the same item.
        final AudioItem infoItem = pendingItem;
        if (infoItem != null) {
          // A live stream is fetched only when its uri differs from lastBadUrl; otherwise a
          // runnable is posted instead.
          if (infoItem.streamType.isLive()) {
            // A live stream is fetched only when its URI differs from lastBadUrl. Otherwise the
            // dialog opens at once with empty data.
            if (isNewBadUrl(infoItem.uri)) {
              MetadataFetchTask.ResultListener listener = new Audio184882$16(this, infoItem);
              pendingItem = infoItem;
              // Fetch metadata from the item's stream if the stream has changed
              MetadataFetchTask task = new MetadataFetchTask(listener);
              pendingTask = task;
              task.execute(new String[]{infoItem.uri});
              // showTrackInfoDialog will be called with the retrieved data
            } else {
              mainHandler.post(new Audio184882$18(this, infoItem));
            }
          } else {
            TrackInfoListener assetListener = new Audio184882$17(this, infoItem);
            pendingItem = infoItem;
            // Fetch and display metadata from the item's file
            if (infoItem.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(assetListener);
              pendingTask = assetTask;
              try {
                String assetName = infoItem.uri;
                String assetFolder = playlist != null ? playlist.folder : null;
                // The playlist folder, when set, prefixes the asset name; for folder "tracks" and
                // uri "a.mp3" the key is "tracks/a.mp3".
                String assetKey = assetName;
                if (assetFolder != null && !"".equals(assetFolder)) {
                  assetKey = assetFolder + "/" + assetKey;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetKey);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                // On a failed open the pending request is cleared before the posted runnable, so a
                // later cancel finds no task.
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Audio184882$19(this));
                }
              }
            } else {
              // Fetch metadata from the item's remote file
              RemoteMetadataTask remoteTask = new RemoteMetadataTask(assetListener);
              pendingTask = remoteTask;
              remoteTask.execute(new String[]{infoItem.uri});
            }
            // showTrackInfoDialog will be called with the retrieved data
          }
        } else {
          // With no pending item the progress dialog is removed; posting defers this until the
          // current showDialog call has finished.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the correct shuffle menu item
    MenuItem playlistModeSection = menu.findItem(R.id.shuffle_mode);
    if (playlistModeSection != null) {
      SubMenu sub = playlistModeSection.getSubMenu();
      if (sub != null) {
        // SEQUENTIAL checks "off", every other shuffle mode checks "on".
        int itemId = R.id.shuffle_mode_off;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        } else {
          itemId = R.id.shuffle_mode_on;
        }
        MenuItem playlistMode = sub.findItem(itemId);
        if (playlistMode != null) {
          playlistMode.setChecked(true);
        }
      }
    }
    // Check the correct repeat menu item
    MenuItem repeatModeSection = menu.findItem(R.id.repeat_mode);
    if (repeatModeSection != null) {
      SubMenu sub = repeatModeSection.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatMode = sub.findItem(itemId);
        if (repeatMode != null) {
          repeatMode.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Codes 1 to 3 come from setRingtoneWithPermission; an empty result array, as from an
    // interrupted request, sets nothing.
    switch (requestCode) {
      case 1: // Ringtone
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Write permissions GRANTED.
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // Notification
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Write permissions GRANTED.
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // Alarm
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Write permissions GRANTED.
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared for every code, granted or not.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      // The playlist is expandable, check the status of the playlist manager
      AdManager.resume();
      PlaylistStatus status = Audio184882_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // If we have an expanded playlist, make sure we are using it
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        // If we have a stored playlist, start a playlist manager load request
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS); // 24 hour max age
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      // save the track info so we can re-query it after the activity restarts
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // Remember scroll location in the description before the activity is destroyed
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    // Visibility state
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Content state
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The stream type preference is reread each time the screen starts.
    playerType = PodcastPreferences.getStreamType(this);
    // Bind to the audio service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent msg = new Intent("com.mivorio.dev492494.app659723.audio.action.START",
              null, this, AudioService.class);
      msg.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
      bindService(msg, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is made and registered only when null; onStop unregisters and clears it, so
    // every start and stop pair registers it once.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev492494.app659723.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Runs before the service connects, so the controls first show the empty state until
    // onServiceConnected refreshes them.
    updatePlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (Audio184882_PlaylistManager.isSavingOrExpanding(this)) {
        // The playlist manager is running, leave it alone.
      } else {
        // Save the playlist
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbind services
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheService = null;
    }
    // Clean up broadcast receivers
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
    // Cached views are dropped so the setters and updatePlayerUi look them up again.
    trackTitleView = null;
    progressBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int primary) {
    if (swatch != -1) {
      // Use the swatch as the player background
      toolbarColor = swatch;
      LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);
      if (mc != null) {
        mc.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(primary);
  }

  /**
   * Playback-related methods
   */

  private Runnable progressUpdater = new Runnable() {
    // Reposts itself every 1000 ms while the service reports playing, so updates stop once
    // playback stops, the service is gone or the bar is cleared.
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (progressBar != null) {
        int pos = audioService.getPosition();
        // A position of -1 means none is known, and the label shows 0:00.
        if (pos != -1) {
          progressBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          progressBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          progressBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio184882_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is judged by the shared checker for the "material" key.
    return parentChecker.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent candidates come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The stored preference wins; it falls back to a default name when unset, so the playlist and
    // service fallbacks are used only when getPrefs returns null.
    Playlist.ShuffleMode mode = readSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null){
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same order as getShuffleMode: stored preference first, then playlist, then service, then
    // OFF.
    Playlist.RepeatMode mode = readSavedRepeatMode();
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

  private Playlist.ShuffleMode readSavedShuffleMode() {
    SharedPreferences pref = getPrefs();
    if (pref != null) {
      String modeString = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws if the stored text is not a constant name; setShuffleMode writes only
      // values from name().
      return Playlist.ShuffleMode.valueOf(modeString);
    }
    return null;
  }

  private Playlist.RepeatMode readSavedRepeatMode() {
    SharedPreferences pref = getPrefs();
    if (pref != null) {
      String modeString = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      return Playlist.RepeatMode.valueOf(modeString);
    }
    return null;
  }

  private SharedPreferences getPrefs() {
    // A preference file shared by name across instances, separate from the activity-private
    // preferences that hold the list position.
    return getSharedPreferences("com.mivorio.dev492494.app659723.AudioActivity",
            Context.MODE_PRIVATE);
  }

  // Scroll the track list to the saved position
  private void restoreListPosition() {
    // Reads the position written by saveListState from the activity-private preferences; with
    // nothing stored it scrolls to row 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (trackLayoutManager != null) {
        trackLayoutManager.scrollToPosition(index);
      }
    }
  }

  // Save the list position and the playlist's playback state
  private void saveListState() {
    if (trackLayoutManager != null) {
      // NO_POSITION means no row is fully visible, for example in an empty list, and 0 is stored instead.
      int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // The playback state name and current index are saved with the position; commit writes
          // synchronously before returning.
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Ask the playlist manager to expand the playlist
  private void startPlaylistExpand() {
    // The manager's loaded-playlist slot is first seeded with a playlist that carries only name,
    // source kind, modes and owner; the resource array ids and file name follow as extras.
    Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio184882_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio184882/playlist_13";
    expander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerName = getClass().getName();
    Audio184882_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio184882_track_files);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio184882_track_titles);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio184882_track_descriptions);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio184882_track_types);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184882_playlist.json");
    // The manager is asked to save after expanding, so the EXPANDED handler sends no save request
    // of its own.
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The refresh progress stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
    showRefreshAction();
  }

  // Ask the playlist manager to save the playlist
  private void savePlaylist() {
    // The playlist travels through the manager's static slot, so it is set before the service is
    // started.
    Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.action.SAVE",
            null, this, Audio184882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184882_playlist.json");
    Audio184882_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  // Show the playlist in the track list and start any pending playback
  private void refreshTrackList() {
    // The first call creates the adapter; later calls only swap its playlist, then the saved
    // scroll position is restored.
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audio184882));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Pending auto-play is consumed only once the service is bound; otherwise it waits for
    // onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on another list; for example a service
        // paused on this list is not restarted, yet the index is still cleared.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // With no pending refresh there is nothing to start.
        if (!pendingRefresh) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      pendingRefresh = false;
    }
  }

  // Carry the service's current track over into a newly loaded playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Moves the service's current track into a newly loaded list and hands that list to the
    // service; a service holding no list just receives it.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // When the service's list equals the old one, no index is searched and only the playback
        // state is copied.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service holding an unrelated list is left untouched and does not receive the new
          // one.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it still points at the current item; otherwise the
          // item is searched by value, then by uri.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // For example a track that was at index 4 and is found at 2 makes 2 the new current
          // index; a failed search keeps the list's own index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied even when the two lists differ in content.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private boolean isCachedFileAvailable(String path) {
    // Called from the cache sync thread; false without a cache service or for a null or empty
    // path, otherwise true only when the mapped cached file exists.
    return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachedFilePath(path)).exists();
  }

  private void showRefreshAction() {
    // Expanding the action view shows the refresh progress; without the menu item the request is
    // deferred through startProgressWhenReady.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      // The menu does not exist yet, show the progress once it does
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    // Also clears any deferred request, so a later menu build does not show the progress.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private boolean isPlayingCurrentPlaylist() {
    // The single test used throughout for whether service events and commands concern this
    // screen's list.
    return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Writing system settings is a special grant from Android 6.0 onward, checked with
    // Settings.System.canWrite.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    // always replace silently on older versions of Android
    return true;
  }

  private void requestWriteSettingsPermission(int requestCode, int position) {
      // The pending code and track survive the trip to the settings screen and are resumed in
      // onActivityResult under request 50.
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      showPermissionDialog(
              getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      // The intent's data names this app's package so the settings screen opens on
                      // its own entry.
                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      intent.setData(Uri.parse("package:com.mivorio.dev492494.app659723"));
                      startActivityForResult(intent, 50);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                      break;
                  }
                }
              },
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
              });
  }

  private boolean hasTelephony() {
    // A phone type of NONE, as on a device without a phone radio, disables the ringtone option and
    // blocks setting a ringtone.
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null) {
      return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    // Assume telephony when the service is unavailable
    return true;
  }

  private void updatePlayerUi() {
    // The seek bar is looked up on each call, since onStop clears the field.
    progressBar = (SeekBar) findViewById(R.id.seekbar);
    if (progressBar != null) {
      // When the service is absent or holds another list, every control is reset to the empty
      // state and rows are redrawn.
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        progressBar.setEnabled(false);
        progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopStatusBlink();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      } else {
        progressBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The seek bar maximum is the service duration, so positions from the service and from
          // the seek bar share one unit.
          int duration = audioService.getDuration();
          progressBar.setMax(duration);
          // Refresh the track title if none is shown yet
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getTrackTitle();
            setTrackTitleText(title);
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            progressBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            progressBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // If the audio player is playing, update the progress bar and time views.
          if (audioService.isPlaying()) {
            // Update the progress bar every second
            progressBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          progressBar.setProgress(0);
        }
        // A new listener replaces the old one on each call; only drags by the user seek, and only
        // while this list is the one playing.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Set play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void updatePlayPauseButtons(boolean showPause) {
    // Exactly one of play and pause is visible; pause only when requested and the service is
    // playing this list.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    showPause = showPause && isPlayingCurrentPlaylist();
    if (playButton != null) {
      if (showPause) {
        // Hide play button
        playButton.setVisibility(View.GONE);
      } else {
        // Show play button
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        // Show pause button
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        // Hide pause button
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both OK and Cancel, and cancelling by back goes to the separate cancel
    // listener.
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
  }

  /**
   * Start the service that sets the given track as a ringtone, notification or alarm sound
   * @param position
   * @param ringtoneType
   */
  private void setRingtoneFromItem(int position, int ringtoneType) {
    // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
    // telephony for the ringtone type; each failure shows its own toast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.streamType.isLive()) {
            // We are not doing anything with live streams
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
            return;
          } else if (!hasTelephony() &&
                  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
          }
          // Start a SetRingtoneService for the item
          Intent msg = new Intent(this, SetRingtoneService.class);
          msg.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM", item);
          msg.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          msg.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(msg);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getRingtoneTypeName(ringtoneType);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    // Maps the three RingtoneManager types to their display names; any other type throws
    // IllegalArgumentException.
    int stringId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(stringId);
  }

  private static boolean isExternalStorageMounted() {
    // Only the fully mounted state counts; read-only or missing storage gives false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }


  private boolean isNewBadUrl(String url) {
    // A null url gives false; otherwise true whenever it differs from lastBadUrl, including while
    // lastBadUrl is null.
    if (url != null) {
      return !url.equals(lastBadUrl);
    }
    return false;
  }


  /**
   * Start track playback at the supplied index.
   * @param index the index of the desired track
   */
  private void playTrackAt(int index) {
    // The current index is set first, so the list shows the selection even when nothing plays for
    // lack of an adapter item or a service.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      // The track is read through the adapter, so an index outside its range gives no item.
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent msg = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        msg.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", index);
        startService(msg);
        // Clearing the cached title view makes the next title update look it up again.
        trackTitleView = null;
        // When not yet bound, the same PLAY intent is used to bind; otherwise the controls refresh
        // at once.
        if (!serviceBound) {
          bindRequested = true;
          bindService(msg, playbackConnection, BIND_AUTO_CREATE);
        } else {
          updatePlayerUi();
        }
      }
    }
  }

  private void setCurrentTimeText(String timeString) {
    // Views are looked up lazily because onStop and playTrackAt drop some cached references.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTimeText(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  private void setTrackTitleText(String titleString) {
    // The status is stored even when the view is missing, so saved state holds the latest text.
    statusText = titleString;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleString);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // The local list is reshuffled whenever SHUFFLE is chosen; turning shuffle off only changes
    // the mode field.
    Playlist localPlaylist = playlist;
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        localPlaylist.shuffle();
      }
    }
    Playlist remotePlaylist = null;
    if (audioService != null) {
      remotePlaylist = audioService.getPlaylist();
    }
    // The service's list gets the mode too, and is reshuffled only when it does not match the
    // local one or no local list exists.
    if (remotePlaylist != null) {
      remotePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (localPlaylist != null) {
          if (!remotePlaylist.matches(localPlaylist)) {
            // Shuffle the remote playlist if the playlists don't match
            remotePlaylist.shuffle();
          }
        } else {
          remotePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    // The mode is saved under "PLAYLIST_MODE" so getShuffleMode returns it from now on.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service, the local list, the indicator and the stored "REPEAT_MODE" all receive the new
    // mode.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(final String message) {
    // Empty or null messages are ignored; the single toast is created on first use.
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

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // OFF shows the plain icon with the active tint, ONE_TRACK the repeat-one icon with the normal
    // tint, and ALL_TRACKS the plain icon ending with the normal tint.
    ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatControl != null) {
      switch (mode) {
        case OFF:
          repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatControl.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatControl.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatControl.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          repeatControl.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatControl.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Show the shuffle indicator for the given mode
   * @param mode The playlist's shuffle mode
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // SHUFFLE keeps the current drawable with the normal tint; every other mode resets the
    // drawable and uses the active tint.
    ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleControl != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeIconColor;
          break;
        case SHUFFLE:
          color = normalIconColor;
          break;
        default:
          shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeIconColor;
          break;
      }
      shuffleControl.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void startStatusBlink() {
    // Starting the blink does not look up the time label; the blinker's runnable skips turns while
    // it is null.
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopStatusBlink() {
    // Stops only when the label is known, and forces it visible so a stopped blink never leaves it
    // hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // End playback-related methods

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as a row without a position, are ignored.
    if (index < 0) {
      return;
    }
    // Play the selected track
    playTrackAt(index);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; the other entries depend only on their enabled
        // flags.
        if (ringtoneMenuEnabled && hasTelephony()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
          menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
          menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
          menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // A missing item gets only the header and the sound and share entries.
        if (item == null) {
          return;
        }
        // Remote, non-live tracks get cache entries: cancel while queued or downloading, delete
        // when a cached file exists, otherwise download and play plus plain download.
        if (item.isRemote() && !item.streamType.isLive()) {
          CacheItem.CacheState state = (cacheService != null && cacheService.isItemInCache(item.uri)
                  ? cacheService.getCacheItem(item.uri).state
                  : CacheItem.CacheState.NONE);
          if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
          } else if (cacheService != null && cacheService.hasCachedFile(item.uri)) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
          } else {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
          }
        }
        // The current row of the playing list offers pause only while audio plays, plus stop and
        // restart; other rows offer play cached when a cached file exists, otherwise play.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
          if (audioService.isPlaying()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
          }
          menu.add(17, index, 0, R.string.audio_context_menu_stop);
          menu.add(18, index, 0, R.string.audio_context_menu_restart);
        } else if (cacheService != null && cacheService.hasCachedFile(item.uri)) {
          menu.add(15, index, 0, R.string.audio_context_menu_play_cached);
        } else {
          menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
      }
    }
  }


}
