/*
 * Shows one fixed audio playlist as a scrolling list of tracks with play, pause, stop, previous,
 * next, shuffle, repeat and seek controls. Playback runs in a bound AudioService, and downloads
 * run in a bound AudioCacheService. The playlist is either built straight from resource arrays, or
 * loaded and expanded as a JSON file by Audio184884_PlaylistManager. That manager answers through
 * local broadcasts to PlaylistManagerReceiver and hands the list over through its static
 * current-playlist slot. Player events arrive as broadcasts to AudioServiceReceiver and through
 * the once-a-second progressUpdater, and most UI updates first check that the service holds this
 * activity's playlist. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Shuffle and repeat modes are stored in shared preferences.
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

import com.mivorio.dev492494.app659723.CacheItem.CacheState;
import com.mivorio.dev492494.app659723.Playlist.AdvanceReason;
import com.mivorio.dev492494.app659723.Playlist.RepeatMode;
import com.mivorio.dev492494.app659723.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the list, which is why refreshList passes this activity to the
 * AudioListAdapter constructor three times.
 */
public class Audio184884 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /**
   * Request code for the system write-settings screen opened by requestSettingsPermissionThenSet.
   * onActivityResult matches on it, and it differs from the codes 1 to 3 used for the storage
   * permission requests.
   */
  private static final int REQUEST_SETTINGS_PERMISSION = 50;
  private static boolean sEnabled = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable passes
   * it this activity and the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop;
   * setRingtoneOrSound starts the service whose outcome these actions report.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // No feedback is shown for a successful set
      } else if ("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR".equals(action)) {
        // No feedback is shown for an error
      }
    }
  }//class

  /**
   * Receives the replies to the LOAD, EXPAND and SAVE requests sent to
   * Audio184884_PlaylistManager. The playlist itself is not in the intent: it is read from the
   * manager's static getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // If playing this playlist
        boolean isPlayingSamePlaylist = false;
        // The service counts as holding this playlist when it has no playlist yet or its playlist
        // isSameAs the current one. This must be worked out before the playlist field is replaced
        // a few lines below, because it compares against the old list.
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          isPlayingSamePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
        }
        // Both modes are read before the replacement. getRepeatMode and getShuffleMode fall back
        // to the playlist field's own modes, so reading them afterwards could take the loaded
        // file's modes instead of the user's.
        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio184884_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded list takes the activity's current modes. updatePlaylist then hands it to
          // the service, carrying over the service's current track index where the lists match.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the list back through the manager so the stored JSON carries the modes that
          // were just applied.
          savePlaylist();
          // Points the service at the new object, so skip and rewind walk the list the screen
          // shows. startIndex is reset to 0 here, as at every other place in this file that sets
          // the service's playlist.
          if (isPlayingSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          // Restores the blinking time display when the service is paused on this playlist,
          // matching what the Paused branch of AudioServiceReceiver does.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no stored playlist to use, the list is rebuilt from the resource arrays. The
        // manager answers that request later with PLAYLIST_EXPANDED, or with ERROR and the
        // ERROR_EXPANDING status.
        expandPlaylist();
      } else if ("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Works like the loaded branch, but does not call savePlaylist, because expandPlaylist
        // already asks the manager to save after expanding.
        boolean isPlayingSamePlaylist = false;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          isPlayingSamePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
        }
        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist expandedPlaylist = Audio184884_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isPlayingSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Ends the refresh progress that expandPlaylist started, even when the manager returned no
        // playlist.
        hideRefreshAction();
      } else if ("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do after saving
      } else if ("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra carries a PlaylistStatus constant name. valueOf throws
        // IllegalArgumentException for any other string, so the manager must send a valid name or
        // nothing.
        final String status = intent.getStringExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            // Only a failed expansion needs handling here, by stopping the refresh progress that
            // would otherwise stay expanded.
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }//class

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // NOP
    }

  }//class

  /**
   * Follows the AudioService broadcasts registered in onStart: state changes, position ticks,
   * now-playing text, track changes and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is dropped unless the service's playlist isSameAs this activity's
      // playlist, so playback from another playlist never moves this screen's seek bar, title or
      // buttons.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED".equals(action)) {

        // The state extra must hold a PlaybackState constant name. Enum.valueOf throws
        // NullPointerException for a missing extra and IllegalArgumentException for an unknown
        // name.
        final String state = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.STATE");
        @SuppressWarnings({"unused", "RedundantSuppression"}) final int playerType = intent.getIntExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing: shows the service's title and the pause button, stops any blink, and sets
          // the progress and current time back to zero before the new track starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop nulls seekBar, so a Stopped broadcast that arrives before refreshPlaybackUi
            // has run again looks the view up afresh.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetBlink();
            // The title is cleared only when it is not already the "no track" text, so that
            // message stays visible after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing: refreshPlaybackUi sets the seek bar maximum, position and total time, and
            // starts the progressUpdater loop.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          // Paused: the pause button gives way to play, and the blinker flashes the current time.
          // Every other state calls resetBlink, which stops the flashing and leaves the view
          // visible.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          default:
            break;
        }

        // After any state change the list rows are bound again so they show the new state.
        // recyclerView is set in onCreate before any receiver is registered.
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          // The position uses the same unit as the seek bar maximum, which refreshPlaybackUi takes
          // from getDuration, and TimeFormatter turns it into the "m:ss" style text.
          final int position = intent.getIntExtra("com.mivorio.dev492494.app659723.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }

      } else if ("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Set track title
        String nowPlaying = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the "no track" message. While the service is stopped, any
        // other text is blanked unless "no track" is already shown. For example, with the service
        // stopped and "Song A" on screen, a broadcast of "Song B" leaves the title empty.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);

      } else if ("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes
      } else if ("com.mivorio.dev492494.app659723.broadcast.ERROR".equals(action)) {
        // An error message takes the title's place until the next state or text broadcast; a
        // missing message leaves the title unchanged.
        final String nowPlaying = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE");
        if (nowPlaying != null) {
          setTrackTitle(nowPlaying);
        }
      }
    }
  }//class

  /**
   * Brings the cache service's entries for this playlist into line with the files on disk and with
   * the service's playback state, off the main thread. cacheServiceConnection creates it, sets the
   * activity field before execute, and onStop cancels it.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    Audio184884 activity;

    @Override
    protected void onCancelled() {
      // NOP
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Becomes true when any cache entry was changed, so onPostExecute knows whether the rows
      // must be bound again.
      boolean dirty = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // File checks run only on wifi. Otherwise fileExists stays false, and the branches below
        // treat each cached file as missing.
        final boolean wifi = NetworkUtils.isWifiConnected();
        final boolean network = NetworkUtils.isOnline();
        if (activity.audioService != null) {
          // When the service plays another playlist, currentItem is AudioItem.empty(), and the
          // track-state block at the end of the loop also requires isSamePlaylist, so no row of
          // this list is marked as playing.
          boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          final AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int index = 0; index < count; ++index) {
            // Checked on each pass, so a cancel from onStop ends the loop between items rather
            // than after the whole list.
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(index);
            if (item == null) {
              continue;
            }
            final String url = item.uri;
            final boolean isSameTrack = item.isSameTrack(currentItem);
            if (activity.audioCacheService.isItemInCache(url)) {
              final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              // A flagged entry keeps its flag only while its cached file can be found; otherwise
              // the flag is cleared.
              if (cacheItem.flagged) {
                boolean fileExists = false;
                if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                  final File dataFile = new File(activity.audioCacheService.getCachedFilePath(url));
                  fileExists = dataFile.exists();
                }
                if (!fileExists) {
                  activity.audioCacheService.setItemFlag(url, false);
                  dirty = true;
                }
              } else {
                // An unflagged DOWNLOADED entry is flagged when its file exists and reset to NONE
                // when it does not. Both outcomes count as a change.
                if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                    final File dataFile = new File(activity.audioCacheService.getCachedFilePath(url));
                    fileExists = dataFile.exists();
                  }
                  if (fileExists) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                  }
                  dirty = true;
                }
              }
              final CacheState state = cacheItem.state;
              // A QUEUED entry starts downloading once a network is available, but only for a
              // remote item that is not a live stream, since a live stream has no file to fetch.
              if (network && state == CacheState.QUEUED) {
                if (item.isRemote() && !item.streamType.isLive()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                if (!isSamePlaylist || !isSameTrack) {
                  activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                  dirty = true;
                }
              }
            }
            // The service's current track is marked STREAMING, PLAYING or PAUSED to match the
            // service. This runs even when its URL has no cache entry.
            if (isSamePlaylist && isSameTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                }
                dirty = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                dirty = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the file and flag checks run: queued downloads are
          // not started and no playback states are touched.
          final int count = activity.playlist.size();
          for (int index = 0; index < count; ++index) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.playlist.getItem(index);
            if (item == null) {
              continue;
            }
            final String url = item.uri;
            if (activity.audioCacheService.isItemInCache(url)) {
              final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.flagged) {
                boolean fileExists = false;
                if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                  final File dataFile = new File(activity.audioCacheService.getCachedFilePath(url));
                  fileExists = dataFile.exists();
                }
                if (!fileExists) {
                  activity.audioCacheService.setItemFlag(url, false);
                  dirty = true;
                }
              } else {
                if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                    final File dataFile = new File(activity.audioCacheService.getCachedFilePath(url));
                    fileExists = dataFile.exists();
                  }
                  if (fileExists) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                  }
                  dirty = true;
                }
              }
            }
          }
        }
      }
      return dirty;
    }

    @Override
    protected void onPostExecute(Boolean dirty) {
      if (isCancelled()) {
        return;
      }
      // The rows are bound again only when the background pass changed something, and only while
      // the list view still exists.
      if (dirty && activity.recyclerView != null) {
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Each tick flips the current-time view between visible and invisible. blinkState keeps which
   * way the next tick goes, and resetBlink stops the timer and makes the view visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Remembers the action code (1 ringtone, 2 notification, 3 alarm) while a permission dialog, the
   * settings screen or the permission callback is pending; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Row position paired with pendingRequestCode; onRequestPermissionsResult reads it because the
   * system callback carries only the request code.
   */
  private int pendingTrackIndex = -1;

  /**
   * Stays -1 until onCreate fills it with the default swatch; share text built from the app title
   * uses it.
   */
  int accentColor = -1;

  private SetRingtoneReceiver setRingtoneReceiver;

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * seekBar and trackTitleView are nulled in onStop and looked up again when next needed, so they
   * never point at views from an earlier start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private int displayRotation = -1;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * This activity's playlist. onServiceConnected may replace it with the service's own object when
   * the two are the same list, after which both sides edit one instance.
   */
  private Playlist playlist;
  /**
   * Set only in onServiceConnected and cleared in onStop or on disconnect. bindingInProgress
   * covers the gap between bindService and the callback.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private AudioCacheController loadTask;
  private CacheSyncTask cacheSyncTask;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private View trackInfoView;

  /**
   * The trackInfo fields feed dialog 2 in onPrepareDialog and are written to the saved state, so
   * the dialog can be rebuilt after rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info dialog 3 is fetching. When saved, it is restored in onCreate, and the
   * playlist load's maximum age then drops to 0.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task; cancelled when dialog 3 is cancelled or the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * A live item whose URL equals this value skips the metadata fetch in onPrepareDialog; it
   * survives recreation under the "LastBad7Html" key.
   */
  volatile String lastBadUrl;

  private Toast toast = null;
  /**
   * Mirrors the text put into the title view, including while the view is missing; several checks
   * compare it with the "no track" string before they overwrite the title.
   */
  private String statusText;
  /**
   * Initial tint values used until applyThemeColors works out the theme colors.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  private boolean retainingInstance;
  private StreamType playerType = StreamType.STREAM;
  /**
   * True when Playlist.isExpandable says the resource arrays describe an expandable list. It turns
   * on JSON load and save, the refresh action and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Null until onCreateOptionsMenu keeps the refresh item. startProgressWhenReady remembers a
   * progress request made before the menu exists, and needRefreshAction decides whether the item
   * is kept at all.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private int toolbarColor;

  private final Handler handler = new Handler();
  private boolean blinkState = false;
  private boolean bindingInProgress = false;
  private boolean pendingRefresh;
  /**
   * Track position from the "AutoPlayTrack" intent extra, or -1. refreshList or onServiceConnected
   * plays it once both the service and the playlist are ready, then resets it to -1.
   */
  private int autoPlayTrack = -1;
  boolean showingTrackInfo;
  /**
   * Switches for the context menu entries and the share action; onCreateContextMenu and
   * onContextItemSelected both check them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  //---------------------------------------------------------------------------------------------

  private String makeNowPlayingText(AudioItem item) {
    String result = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        result = text;
        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      } else {
        final String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * First step of setting a track as a system sound once WRITE_SETTINGS is allowed. It stores the
   * action and row, then asks for storage permission. When permission is already held, the sound
   * is set at once; otherwise onRequestPermissionsResult finishes the job under the same code.
   */
  private void requestStoragePermissionThenSet(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // Show an explanation to the user *asynchronously* -- don't block
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio184884.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                break;
              // Cancel falls through into default on purpose, so cancel and any other button both
              // drop the pending request.
              case DialogInterface.BUTTON_NEGATIVE:

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code sets
      // nothing, but still clears the pending values below.
      switch (requestCode) {
        case 1:
          setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared after the call so a later permission callback cannot reuse this row.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager to load the stored JSON playlist with the given maximum age in milliseconds.
   * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    // Load the JSON playlist
    final Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.action.LOAD", null, Audio184884.this, Audio184884_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184884_playlist.json");
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  // Called by Audio184884$17 and $18 around filling the trackInfo fields
  void clearTrackInfoState() {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * A null title becomes empty, and onPrepareDialog then shows the track_has_no_title text in its
   * place.
   */
  void updateTrackInfoViews() {
    if (trackInfoTitle == null) {
      trackInfoTitle = "";
    }
  }

  /** Drops the dialog of the previous info, so dialog 2 is made anew for this one. */
  void prepareTrackInfoDialog() {
    // Zero scroll, so the new description opens at its top.
    trackInfoScrollY = 0;
    removeDialog(2);
  }

  /**
   * Runs when a live-stream metadata fetch finishes. The work is posted to the handler so the
   * dialog changes run on the main thread.
   */
  void showTrackInfo(final AudioItem item, final ItemResult result) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Closes the "getting track info" progress dialog before the info dialog opens.
          removeDialog(3);
          // A null result, or the very object returned by ItemResult.empty(), counts as no data
          // and leaves only the item's own title.
          if (result != null && result != ItemResult.empty()) {
            final String br = System.getProperty("line.separator");
            // When the result has a name, the title becomes item title, a blank line, then that
            // name; otherwise it is just the item title.
            trackInfoTitle = result.getName().length() > 0 ? item.title + br + br + result.getName() : item.title;
            // online == 0 reads as offline and any other value as online, followed by one line
            // each for current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + br +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                    getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // A live stream has no artist, album or year here, so onPrepareDialog hides those
          // sections because the strings are empty.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          prepareTrackInfoDialog();
          showDialog(2);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, shuffling each when
   * the mode is SHUFFLE. The service's list is not shuffled again when it matches the activity's
   * list. The mode is then stored under PLAYLIST_MODE, where getSavedShuffleMode reads it.
   */
  private void setShuffleMode(ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (servicePlaylist.shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getShuffleMode call straight after this already sees
        // the new mode.
        editor.commit();
      }
    }
    // Menu callers pass null and get no toast; the indicator button passes an on or off message.
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * SHUFFLE tints the button with activeColor; SEQUENTIAL and any other value restore the plain
   * shuffle icon with inactiveColor.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {
    int color;
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; both
   * repeating modes end up tinted with activeColor, and OFF with inactiveColor.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    int color;
    final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the service first, then the activity's playlist, then the indicator, and stores the
   * mode under REPEAT_MODE for getSavedRepeatMode.
   */
  private void setRepeatMode(RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  //---------------------------------------------------------------------------------------------

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * The pause button is shown only when the caller asks for it and the service holds this
   * playlist; otherwise the play button is shown. For example, with the service playing another
   * playlist, showPause true still leaves play visible.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    final boolean isPlayingCurrentPlaylist = showPause && isPlayingCurrentPlaylist();
    ImageButton buttonView = playButton;
    if (buttonView == null) {
      buttonView = playButton = (ImageButton) findViewById(R.id.play);
    }
    if (buttonView != null) {
      if (isPlayingCurrentPlaylist) {
        buttonView.setVisibility(View.GONE);
      } else {
        buttonView.setVisibility(View.VISIBLE);
      }
    }
    buttonView = pauseButton;
    if (buttonView == null) {
      buttonView = pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonView != null) {
      if (isPlayingCurrentPlaylist) {
        buttonView.setVisibility(View.VISIBLE);
      } else {
        buttonView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A null URL gives false, so it is handled like the known bad one. While lastBadUrl is null, any
   * non-null URL counts as different.
   */
  private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Opens the system screen that grants this package WRITE_SETTINGS. The answer comes back through
   * onActivityResult under REQUEST_SETTINGS_PERMISSION, which then continues to the storage
   * permission step.
   */
  private void requestSettingsPermissionThenSet(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev492494.app659723"));
            startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
            break;
          case DialogInterface.BUTTON_NEGATIVE:

          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Gives the service a new playlist while keeping its place. When the service's list differs from
   * the activity's old one and is not the same list as the new one, the method returns without
   * changing the service. Otherwise it keeps the service's current index if that row still holds
   * the playing item, or looks the item up in the new list by value and then by URI. For example,
   * if the service is at -1 and the playing item sits at row 5 of the new list, row 5 becomes
   * current.
   */
  private void updatePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is not found (-1) or out of range leaves the new list's current index as
          // it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the new list so its rows show the same state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Reached also when the service had no playlist; in that case no index is carried over.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is reused, so a quick series of messages replaces the text shown rather than queuing
   * several toasts.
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
   * themeColor -1 means the toolbar theme's primary color is used, when that theme resolves.
   * inactiveColor is derived from activeColor by getSecondaryControlColor, or equals it when no
   * theme is found. Shuffle and repeat start with the inactive tint until their indicators are
   * updated.
   */
  private void applyThemeColors(final int themeColor) {
    if (themeColor == -1) {
      final int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
      }
    } else {
      activeColor = themeColor;
    }
    inactiveColor = activeColor;
    final int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
    }

    final ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView nowPlaying = (TextView) findViewById(R.id.track_title);
    if (nowPlaying != null) {
      nowPlaying.setTextColor(activeColor);
    }
    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }

    final ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid row, not a live stream, and
   * telephony when a ringtone is asked for. Only when all pass does it start SetRingtoneService
   * with the item, the playlist folder and the type. Each failure shows its own long toast.
   */
  private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
    final boolean isExternalStorageMounted = isExternalStorageMounted();
    if (isExternalStorageMounted) {
      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.streamType.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio184884.this, message, Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio184884.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent intent = new Intent(Audio184884.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(Audio184884.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio184884.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(Audio184884.this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up lazily; the setter does nothing while the layout has no such view.
   */
  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Makes the row current in the activity's playlist, takes the item from the adapter (which shows
   * the same list), and gives the service this playlist. It then starts the service with a play
   * action for that row, so playback continues after the activity unbinds.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // Get the file item
    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", index);
        startService(intent);
        // Forces setTrackTitle to look up the title view again on its next call.
        trackTitleView = null;
        // When not yet bound, the same play intent is used to bind, and refreshPlaybackUi then
        // runs from onServiceConnected instead.
        if (!serviceBound) {
          bindingInProgress = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  //---------------------------------------------------------------------------------------------

  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Gives "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException. Callers here pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int typeNameResId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(typeNameResId);
  }

  //---------------------------------------------------------------------------------------------

  private void setTrackTitle(String title) {
    // Stored before the view check, so statusText tracks the latest title even while the view
    // cannot be found.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio184884_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Puts an empty playlist with the same name, modes and owner as the one built in onCreate into
   * the manager's slot. It then asks the manager to fill it from the four resource arrays and save
   * the result as JSON. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status arrives.
   */
  private void expandPlaylist() {
    // Load from resources
    Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio184884_PlaylistManager.class);
    final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.name = "Audio184884/playlist_14";
    playlistExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerName = getClass().getName();
    Audio184884_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID", R.array.Audio184884_track_files);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio184884_track_titles);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio184884_track_descriptions);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio184884_track_types);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184884_playlist.json");
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  //---------------------------------------------------------------------------------------------

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(Audio184884.this, Audio184884.this, Audio184884.this, playlist, R.layout.audio_list_row_audio184884));
    } else {
      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null) {
      // Next, if we are supposed to play this item, do so
      if (audioService != null) {
        // While the service is not bound yet, autoPlayTrack and pendingRefresh are left set, and
        // onServiceConnected serves them.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // Plays only when the service is stopped, or paused on another playlist, so a paused
          // track of this playlist is not restarted. The request is dropped either way.
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          // Play the first item unless this playlist is already playing or paused
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
          }
          pendingRefresh = false;
        }
      }
    }
  }

  /**
   * A named preferences file for the repeat and shuffle modes, shared by every instance of this
   * activity. The list position uses the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev492494.app659723.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved value wins. Because getSavedRepeatMode falls back to OFF when the key is missing,
   * the playlist and service fallbacks apply only when no preferences object is returned.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode result = getSavedRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = RepeatMode.OFF;
      }
    }
    return result;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode result = getSavedShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  private RepeatMode getSavedRepeatMode() {
    RepeatMode result = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode constant
      // name.
      result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    return result;
  }

  private ShuffleMode getSavedShuffleMode() {
    ShuffleMode result = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same rule as the repeat mode: a missing key gives SEQUENTIAL, and an unknown stored name
      // throws.
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return result;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
   */
  private void restoreListPosition() {
    int listIndex = 0;
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, together with the
   * playlist's playback state name and current index. Called from onPause and before a refresh.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  //---------------------------------------------------------------------------------------------

  private boolean isPlayingCurrentPlaylist() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      result = playlist.isSameAs(servicePlaylist);
    }
    return result;
  }

  /**
   * Before Android M there is no runtime WRITE_SETTINGS grant to ask for, so writing counts as
   * allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing telephony manager counts as having telephony, so the ringtone option is not
    // hidden.
    if (telephony == null) return true;
    return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * When the menu is not built yet, the request is remembered, and onCreateOptionsMenu calls this
   * again once refreshMenuItem exists.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  //---------------------------------------------------------------------------------------------

  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The seek bar maximum is the track duration, so broadcast and polled positions fit it
          // directly.
          seekBar.setMax(audioService.getDuration());
          // The service's title is shown only when no title view has been looked up yet or nothing
          // useful is on screen, so a fresher now-playing text is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          final int position = audioService.getPosition();
          // A position of -1 means none is known, and the display shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int length = audioService.getDuration();
          if (length != -1) {
            setTotalTime(TimeFormatter.format(length));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Starts the once-a-second progress loop. progressUpdater posts itself again for as
            // long as the service keeps playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls are ignored. A drag seeks the service only while it
            // holds this playlist, but the time label follows the thumb in any case.
            if (!fromUser) {
              return;
            }
            if (audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // No track of this playlist is active
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  //---------------------------------------------------------------------------------------------

  private void savePlaylist() {
    // Save the JSON playlist
    final Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.action.SAVE", null, Audio184884.this, Audio184884_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184884_playlist.json");
    Audio184884_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void resetBlink() {
    // Does nothing until the time view has been looked up, since the blinker changes only that
    // view.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    final String eventName = getEventName();
    final String eventLabel = getActivityTitleForAnalytics();
  }

  /**
   * The group id of each menu item encodes the action and the item id encodes the row, which
   * onContextItemSelected decodes. Groups 1 to 3 match the permission request codes used later for
   * the ringtone, notification and alarm actions.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Cache actions, for remote tracks that are not live, by the state of their cache entry and file.
      if (item != null && item.isRemote() && !item.streamType.isLive()) {
        // An item with no cache entry, or no bound cache service, counts as NONE and gets the
        // download options.
        final CacheState state = audioCacheService != null && audioCacheService.isItemInCache(item.uri)
            ? audioCacheService.getCacheItem(item.uri).state : CacheState.NONE;
        switch (state) {
          case QUEUED:
          case DOWNLOADING:
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            break;
          default:
            // A cached file offers playing it and deleting it; otherwise the user can download,
            // with or without playing afterwards.
            if (audioCacheService != null && audioCacheService.hasCachedFile(item.uri)) {
              menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
              menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            break;
        }
      }
      // Pause (while playing), stop and play from the start for the row that the service plays
      // or has paused from this playlist.
      if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)
          && (audioService.isPlaying() || audioService.isPaused())) {
        if (audioService.isPlaying()) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
      }
    }
  }

  //---------------------------------------------------------------------------------------------

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_SETTINGS_PERMISSION: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    final int id = view.getId();
    if (id == R.id.play) {
      // Gives the service this playlist and plays its current row, or row 0 without a playlist, as
      // player type 0.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
        startService(intent);
        final String eventName = getEventName();
        final String eventLabel = getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // While the service holds this playlist, previous and next go to the service. Otherwise only
      // the playlist's current row moves and the rows are bound again, without starting playback.
      if (isPlayingCurrentPlaylist()) {
        final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio184884.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio184884.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggle
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
      final RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * The item id carries the row and the group id carries the action, as set in
   * onCreateContextMenu. Unknown groups go to super, and handled ones return true.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id carries the track position
    final int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    final int groupId = menuItem.getGroupId();
    Intent intent = null;
    switch (groupId) {
      // Only stores the item and opens the progress dialog; onPrepareDialog for dialog 3 starts
      // the fetch.
      case 6:
        if (playlist != null) {
          // Get the file item
          final AudioItem item = playlist.getItem(position);
          if (item != null) {
            pendingItem = item;
            showDialog(3);
          }
        }
        break;
      // The settings grant is checked first. When it is missing, the settings screen comes first
      // and the storage permission follows from onActivityResult.
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(1, position);
          } else {
            requestSettingsPermissionThenSet(1, position);
          }
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(2, position);
          } else {
            requestSettingsPermissionThenSet(2, position);
          }
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(3, position);
          } else {
            requestSettingsPermissionThenSet(3, position);
          }
        }
        break;
      }
      case 4: {
        if (shareEnabled) {
          // Shares the row as plain text through the system chooser. The app title is the fallback
          // when the built text is empty, and a missing row or playlist gives a toast instead.
          String msg = "";
          if (playlist != null) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
              msg = makeNowPlayingText(item);
              if (msg.length() == 0) {
                final String appName = AppUtils.getAppTitle(this, accentColor);
                msg = getString(R.string.listening_to, appName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(Audio184884.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio184884.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      // Download only. Without a bound cache service, the request goes through a DOWNLOAD intent
      // that starts the service instead.
      case 12: {
        if (playlist != null) {
          final AudioItem item = playlist.getItem(position);
          if (item != null && item.isRemote() && !item.streamType.isLive()) {
            // Get the URL
            final String url = item.uri;
            if (audioCacheService == null) {
              intent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", url);
              intent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.downloadFile(url);
            }
          }
        }
        break;
      }
      // Download and then play. It builds a PLAY intent for this row and playlist, with a
      // PendingIntent that reloads the JSON playlist, wraps it in a PendingIntent, and hands that
      // to the cache to fire after the download.
      case 11: {
        if (playlist != null) {
          final AudioItem item = playlist.getItem(position);
          if (item != null && item.isRemote() && !item.streamType.isLive()) {
            // Get the URL
            final String url = item.uri;
            // Each PendingIntent takes a fresh code from RequestCodes.next(). Matching
            // PendingIntents ignores extras, so a reused code with flags 0 could return an earlier
            // one with old extras.
            final int requestCode = RequestCodes.next();
            final String title = item.title;
            final Intent playIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_MANAGER_PREFIX", Audio184884_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TITLE", title);
            }
            final Intent loadIntent = Audio184884_PlaylistManager.createLoadIntent(this, "Audio184884_playlist.json");
            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(url, false, true, autoplayIntent);
              } else {
                intent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              final String eventName = getEventName();
              final String eventLabel = getActivityTitleForAnalytics();
            } else {
              Toast.makeText(Audio184884.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: {
        if (audioCacheService != null) {
          if (playlist != null) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
        }
        break;
      }
      case 19: {
        if (playlist != null) {
          final AudioItem item = playlist.getItem(position);
          if (item != null) {
            // Get the URL
            final String url = item.uri;
            if (audioCacheService == null) {
              intent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", url);
              startService(intent);
            } else {
              audioCacheService.deleteCachedFile(url);
            }
          }
        }
        break;
      }
      // Both play the row through playTrack, which also plays a cached file.
      case 14:
      case 15: {
        playTrack(position);
        final String eventName = getEventName();
        final String eventLabel = getActivityTitleForAnalytics();
        break;
      }
      // Acts only on the row the service is on in this playlist; other rows are ignored.
      case 16: {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          final Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(controlIntent);
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          final Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(controlIntent);
        }
        break;
      }
      // Restart seeks the service to 0 for the current row. Any other row only has its download
      // progress reset to 0, and that only with a bound cache service. The rows are bound again
      // when anything changed.
      case 18: {
        boolean dirty = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
            }
            dirty = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
              dirty = true;
            }
          }
          if (dirty) {
            final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Builds the controls and list, restores saved state, then picks the playlist source. While the
   * manager is already loading or expanding, nothing new is requested and the broadcasts will
   * bring the result. An expandable list is loaded from JSON; any other list is built from the
   * resource arrays right away.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Initialize views
    setToolbarTitle(R.string.Audio184884_activity_title);

    final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsView != null) {
      musicControlsView.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id set in the inflated layout instead of replacing it with a stub-given
      // one.
      musicControlsView.setInflatedId(View.NO_ID);
      final View inflated = musicControlsView.inflate();
      if (inflated == null) {
        musicControlsView.setVisibility(View.GONE);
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
    final ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    final ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    final ImageButton stop = (ImageButton) findViewById(R.id.stop);
    if (stop != null) {
      stop.setOnClickListener(this);
    }

    // Create the layout manager to position items in a linear list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout manager created here is the LinearLayoutManager that saveListPosition reads.
    recyclerView.setHasFixedSize(true);
    // Set before any refreshList call, because restoreListPosition and saveListPosition use this
    // layout manager.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppUtils.getDefaultSwatch(this);
    }
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      // Restore value of members from saved state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means the info fetch was running before recreation; it also lowers
      // the playlist load's maximum age below.
      gettingTrackInfo = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Check for Intent extras
    final Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      final boolean playNow = intent.getBooleanExtra("fromNotification", false);
    }
    // This is the initial load of the playlist
    pendingRefresh = false;
    if (Audio184884_PlaylistManager.isLoadingOrExpanding(this)) {
      // On a fresh start expandability is worked out here; after recreation it comes from the
      // saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio184884_track_types, R.array.Audio184884_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows refresh progress only for an expansion, not for a plain load.
      if (Audio184884_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      // Check for JSON playlists
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio184884_track_types, R.array.Audio184884_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is one day. It drops to 0 while the track info dialog is shown or being
        // fetched.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio184884/playlist_14";
        final Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio184884_track_files, R.array.Audio184884_track_titles, R.array.Audio184884_track_descriptions, R.array.Audio184884_track_types);
        expander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // Built in one go without the manager, and refreshList attaches it. Auto-play waits for
        // the audio service to connect.
        playlist = expander.build();
        refreshList();
      }
    }

    // Let the hardware volume keys control music playback
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    // Remember the display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // First tint uses the toolbar theme color; onToolbarSwatchReady repaints once the swatch is
    // known.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the spinner shown during the fetch. Both close
   * handlers of dialog 2 clear showingTrackInfo, so it is not reopened after recreation.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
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
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            // Cancelling the spinner stops a running fetch and forgets its item; with no task
            // running the dialog just closes.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        result = progressDialog;
        break;
      }
      default:
        result = super.onCreateDialog(id);
    }
    return result;
  }

  /**
   * The refresh item is kept only when needRefreshAction is set, and a progress request made
   * before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  public void onDestroy() {
    // Stops a running metadata fetch and the blinker. The services themselves were already unbound
    // in onStop.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    resetBlink();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(Audio184884.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      // Saves the scroll position first so the rebuilt list reopens at the same row, then expands
      // again from resources.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        final String eventName = getEventName();
        final String eventLabel = getActivityTitleForAnalytics();
        consumed = true;
        break;
      }
      case R.id.share: {
        String msg = "";
        // The playing track's title and shareable URI come first. With no track in the service,
        // the playlist's current row is used, and the app title is the last fallback.
        if (audioService != null && audioService.hasTrack()) {
          final String nowPlayingText = audioService.getTrackTitle();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
            msg += getString(R.string.listening_to, nowPlayingText);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += currentItem.uri;
          }
        } else {
          // Nothing is playing now -- share the playlist's current item
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            msg = makeNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (msg.length() == 0) {
          final String appName = AppUtils.getAppTitle(this, accentColor);
          msg = getString(R.string.listening_to, appName);
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(shareIntent);
        consumed = true;
        break;
      }
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
    }
    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll position, the playback state and the current row each time the activity
   * leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Dialog 2: each section (artist, album, year, SHOUTcast, description) is shown only when its
   * text is non-empty, so the layout shrinks to the data present. Dialog 3: starts the fetch that
   * matches the item's kind.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        // Title
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Artist
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        // Album
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        // Year
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        // SHOUTcast
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        // Description
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the description text has been laid out;
              // scrolling earlier would be limited by the old height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.streamType.isLive()) {
          // Skip stream URLs whose metadata page already failed
          if (isDifferentFromLastBad(item.uri)) {
            pendingItem = item;
            final MetadataFetchTask.ResultListener postExecute = new Audio184884$16(this, item);
            final MetadataFetchTask asyncTask = new MetadataFetchTask(postExecute);
            pendingTask = asyncTask;
            asyncTask.execute(item.uri);
          } else {
            handler.post(new Audio184884$18(this, item));
          }
        } else {
          pendingItem = item;
          final TrackInfoListener postExecute = new Audio184884$17(this, item);
          // Asset items are read through a file descriptor opened from the assets, with the
          // playlist folder put in front when set. For example, folder "audio" and URI "a.mp3"
          // give "audio/a.mp3".
          if (item.isAsset()) {
            final AssetMetadataTask asyncTask = new AssetMetadataTask(postExecute);
            pendingTask = asyncTask;
            try {
              String itemPath = item.uri;
              final String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                itemPath = folder + "/" + itemPath;
              }
              final AssetFileDescriptor assetFd = getAssets().openFd(itemPath);
              asyncTask.execute(assetFd);
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio184884$19(this));
              }
            }
          } else {
            final RemoteMetadataTask asyncTask = new RemoteMetadataTask(postExecute);
            pendingTask = asyncTask;
            asyncTask.execute(item.uri);
          }
        }
      } else {
        // With no item to fetch, removeDialog(3) is posted to run after this callback returns, so
        // the empty spinner closes.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the current modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        final MenuItem checkItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        int itemId = R.id.repeat_mode_off;
        final RepeatMode mode = getRepeatMode();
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
        }
        final MenuItem checkItem = repeatSubMenu.findItem(itemId);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the storage requests from requestStoragePermissionThenSet; the row comes from
   * pendingTrackIndex. The pending values are cleared on every path, including a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When the list is expandable, it is refreshed according to the manager's last status: EXPANDED
   * expands again, SAVED reloads with a one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      // Resume ads
      AdManager.resume();
      final PlaylistStatus status = Audio184884_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

  /**
   * Every key written here is read back in onCreate under the same name. The scroll offset is
   * taken from the dialog only while it is showing; otherwise the last stored value is kept.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate() and onRestoreInstanceState() if the process is
    // killed and restarted.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with the START action and the cache service, and registers three local
   * receivers; each null check stops a second registration. The UI refresh at the end usually runs
   * before the binding completes, and onServiceConnected refreshes again.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getStreamType(this);

    // Bind to Service
    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      final Intent intent = new Intent("com.mivorio.dev492494.app659723.audio.action.START", null, Audio184884.this, AudioService.class);
      intent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Add filter(s) for the intent broadcasts of interest
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      // Add filter(s) for the intent broadcasts of interest
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      // Add filter(s) for the intent broadcasts of interest
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves the JSON list unless the manager is already saving or expanding, so two writes of the
    // same file do not overlap.
    if (playlistExpandable && !Audio184884_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds while the binding is still pending too, since bindService has already registered the
    // connection.
    if (serviceBound || bindingInProgress) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingInProgress = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropped so they are looked up afresh after the next start; a null seekBar also ends the
    // progressUpdater loop.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A primaryColor of -1 leaves the controls background unchanged. textColor goes to
   * applyThemeColors, where -1 again means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  //---------------------------------------------------------------------------------------------

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service runs in our own process, so the binder holds a direct reference to it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this playlist. A service already on the same list has its object
        // adopted here, so the activity, the adapter and the service share one instance. A service
        // on another list keeps it.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Pending auto-play is served here without the stopped-or-paused check that refreshList
        // applies.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

  };

  //---------------------------------------------------------------------------------------------

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service runs in our own process, so the binder holds a direct reference to it.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Audio184884_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio184884.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      loadTask = null;
    }

  };

  //---------------------------------------------------------------------------------------------

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

}//class
