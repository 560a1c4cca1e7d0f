/*
 * Shows one audio playlist as a scrolling list with play, pause, stop, previous, next, seek,
 * shuffle and repeat controls, and lets the user act on single tracks from a long-press menu.
 * Playback runs in AudioService and downloads run in AudioCacheService; both are bound in onStart
 * and unbound in onStop, and until their connection callbacks fire most controls do nothing. The
 * playlist is either built straight from four parallel resource arrays or requested from
 * Audio184861_PlaylistManager, which answers by local broadcast; PlaylistManagerReceiver then
 * swaps the new list in, hands it to the service and redraws the rows. AudioServiceReceiver
 * mirrors playback state onto the seek bar, time labels, buttons and title, but only while the
 * service's queue is this activity's playlist. Shuffle and repeat choices live in
 * SharedPreferences, which getShuffleMode and getRepeatMode read first, so every list built or
 * loaded here picks up the user's last choice.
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

public class Audio184861 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 means no color yet; onCreate fills it from AppUtils.getDefaultSwatch, and it is later
     * passed to AppUtils.getAppTitle to build the fallback share text.
     */
    int defaultColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True from the moment showTrackInfo opens dialog 2 until the dialog's OK button or cancel
     * clears it; it is saved across recreation so onPrepareDialog can refill the dialog, and it
     * makes onCreate ask for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info dialog's ScrollView: captured in onSaveInstanceState while the
     * dialog shows, reapplied by a posted scrollTo in onPrepareDialog, and set back to 0 whenever
     * new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These strings are the dialog's content; onPrepareDialog hides the heading, divider and text
     * of any section whose string is null or empty, so showTrackInfo blanking artist, album and
     * year hides those three sections.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Last URI compared by hasNewInfoUrl; volatile makes a write from one thread visible to reads
     * on another, and the value survives recreation under the key LastBad7Html.
     */
    volatile String lastInfoUrl;
    /**
     * The track whose info is being fetched: set by context-menu group 6 just before
     * showDialog(3), read by onPrepareDialog(3) to start the fetch, and saved as a parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Permission type (1 ringtone, 2 notification, 3 alarm) waiting on a dialog or system
     * callback; -1 means nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row whose track becomes the ringtone once permissions arrive; -1 means none.
     */
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * The running metadata fetch; cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared once the result is shown.
     */
    TrackInfoTask trackInfoTask;
    private StreamType playerType = StreamType.STREAM;
    /**
     * One Toast object is reused by showToast, so a quick run of mode changes replaces the text of
     * the toast on screen instead of queuing several.
     */
    private Toast toast = null;
    /**
     * The list shown in the RecyclerView; after the service connects it may be swapped for the
     * service's own instance when both are the same playlist, and each PlaylistManager result
     * replaces it.
     */
    private Playlist playlist;
    /**
     * Row to start playing, taken from the launch intent's AutoPlayTrack extra; -1 means none, and
     * refreshList or onServiceConnected consume it once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshList or the service connection starts row 0 and then clears the flag.
     */
    private boolean playFirstPending;
    /**
     * True when Playlist.isExpandable says the track arrays need PlaylistManager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Cached view lookups; each is filled lazily by its setter and nulled where the view must be
     * found again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * Set only in onServiceConnected from the binder, cleared in onDestroy; nearly every control
     * checks it for null first and silently does nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Accent for the main controls, title and time labels and for active shuffle and repeat
     * indicators; applyThemeColors replaces this starting value.
     */
    private int accentColor = -536870913;
    /**
     * Color of idle shuffle and repeat indicators; starts equal to the accent and becomes the
     * theme's secondary control color when a toolbar theme exists.
     */
    private int tintColor = -536870913;
    /**
     * serviceBound turns true on connection, bindRequested as soon as bindService is called;
     * onStart binds only when both are false so a second start cannot bind twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate both the context-menu entries and their handlers; all begin true and
     * nothing shown here changes them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private int swatchColor;
    /**
     * Whether the options menu keeps its refresh item, which displays progress while the playlist
     * is expanded.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheBinder;
    private ImageButton playButton, pauseButton;
    /**
     * Next visibility the blink timer applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread
     * even when a background fetch posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several
     * handlers compare it with the no_track string to decide whether to overwrite the title, and
     * it is saved across recreation.
     */
    private String statusText;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label's visibility, so while paused the time alternates shown
            // and hidden once per timer period; resetTimeBlink stops the timer and forces the
            // label visible.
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
     * Builds share text as title, then the non-empty album, artist and year in parentheses, then
     * the URI when it is shareable; for title Song, no album, artist Ann and year 1999 the result
     * is Song (Ann, 1999) before it is wrapped in the listening_to string.
     */
    private String nowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and commas go only between fields that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
                text = s;
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped by listening_to, so even a null item yields that string
        // formatted with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Both pending fields are set before any dialog or permission request, because the answer
     * arrives later in a separate callback (onRequestPermissionsResult or onActivityResult) that
     * reads them back. type is 1, 2 or 3 (ringtone, notification, alarm) and is also used as the
     * permission request code. trackIndex carries the playlist row position from the context
     * menu item id, and it is passed as the index to setRingtone.
     */
    private void ensureStoragePermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        // Without storage permission the method either explains first or asks directly, then
        // returns; the ringtone is then set from onRequestPermissionsResult using the pending
        // fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has already declined once; the explanation dialog's OK button
            // asks again with pendingPermissionRequest as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Audio184861.this, permissions,
                                        pendingPermissionRequest);
                                break;
                            // Cancel, or any button other than OK, drops the pending request so a
                            // later callback has nothing to act on.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The request code is the type itself, which onRequestPermissionsResult maps 1, 2
                // and 3 back to the RingtoneManager types.
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, type);
            }
            return;
        }

        // Permission is already held, so the type maps straight to its RingtoneManager constant
        // and the ringtone is set now; a type outside 1 to 3 does nothing.
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after direct use so onActivityResult or a later permission callback cannot
        // repeat the action.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        Intent svcIntent = new Intent("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.action.LOAD");
        svcIntent.setClass(this, Audio184861_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184861_playlist.json");
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * Fetch callbacks hand their result here; the task and pending item are cleared at once, while
     * the dialog work is posted to the UI-thread handler, which first closes the progress dialog
     * 3.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // A result counts as present unless it is null or the very object
                    // ItemResult.empty() returns; then the title becomes the track title, two line
                    // separators and the result's name, for example Radio, blank line, Live.
                    if (result != null && result != ItemResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = result.getName().length() > 0
                                ? item.title + separator + separator + result.getName() : item.title;
                        // The listener section stacks five lines: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = (result.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // No artist, album or year is known from this result, so empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Removing dialog 2 first makes showDialog build it anew, and onPrepareDialog
                    // fills it from the fields just set.
                    prepareTrackInfoDialog();
                    showDialog(2);
                    hasNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the indicator,
     * stores the mode name and toasts when a message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list now; returning to SEQUENTIAL does not call
            // anything to restore order here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
            // The service's list is shuffled on its own only when the activity has no playlist or
            // svcList.matches(playlist) is false.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !svcList.matches(playlist))) {
                svcList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The name is committed synchronously under PLAYLIST_MODE; getShuffleMode reads this value
        // before anything else, so it is what every later list receives.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // The options menu passes null to change the mode silently; the indicator button passes a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the idle tint, SHUFFLE keeps the current icon and
     * colors it with the accent, and any other mode returns early after restoring the icon in the
     * idle tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the idle tint, ONE_TRACK the repeat-one icon in the accent,
     * ALL_TRACKS the repeat icon in the accent; any other mode returns early in the idle tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so its next track choice follows the new mode, then the activity's
     * list and indicator are updated and the name is committed under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); the cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * The pause button shows only when playback is on and the service's queue is this playlist;
     * while the service plays another list this screen shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isPlaying = playing && isQueuePlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null URIs count as not new; when nothing has been recorded yet, any non-null URI is new.
     */
    private boolean hasNewInfoUrl(final String url) {
        return url != null && !url.equals(lastInfoUrl);
    }

    /** The track-info request is over: no task runs and no item waits. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The info fields are new, so the dialog's views start again at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the dialog of the previous info, so dialog 2 is made anew for this one. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Empty or null messages are dropped; otherwise the reused toast's text is replaced and shown.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Needed on Android M and later when the app may not yet change system settings; OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes with the
     * pending type and row.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev492494.app659723"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * pColor -1 means derive the accent from the toolbar theme's primary color; if no toolbar
     * theme resolves, accentColor keeps its previous value.
     */
    private void applyThemeColors(final int pColor) {
        int palette = pColor;
        if (palette == -1) {
            int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                palette = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
                accentColor = palette;
            }
        } else {
            accentColor = palette;
        }
        // The tint starts equal to the accent and becomes the theme's secondary control color
        // derived from that accent when a toolbar theme exists.
        tintColor = accentColor;
        int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, resId), accentColor);
        }
        // The accent goes on play, pause, previous, next, the title and both time labels; the idle
        // tint goes on the shuffle and repeat indicators.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid row, a non-live track and, for
     * the ringtone type only, telephony; the first failure shows a long toast, and success hands
     * item, folder and type to SetRingtoneService.
     */
    private void setRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.streamType.isLive()) {
                        // Notification and alarm sounds may be set on devices without telephony;
                        // only the phone ringtone needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM", item);
                            svcIntent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svcIntent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svcIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeName throws on unknown types, but every caller here
                        // passes one of the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Moves the list's current row, looks the item up through the adapter, and when both item and
     * service exist hands the playlist over and starts the play action with that row as
     * TRACK_INDEX.
     */
    private void playTrack(final int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resetting startIndex and disabling auto start after setPlaylist keeps the
                // service from starting on its own; the explicit play intent picks the row.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", index);
                startService(svcIntent);
                trackTitleView = null; // Make sure we update track title
                // If the connection was lost the same intent rebinds, and onServiceConnected
                // refreshes the seek bar; otherwise it is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns audio_event, the lower-cased word Audio plus _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText changes even when the view cannot be found, so comparisons against no_track and
     * the saved state still see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist from the expander's name, source kind, saved shuffle and repeat modes and
     * owner class, makes it the manager's current playlist, then asks the manager to expand it
     * from the four track arrays.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.action.EXPAND");
        svcIntent.setClass(getApplicationContext(), Audio184861_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio184861/playlist_3";
        playlistExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Audio184861_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four array ids are read in parallel by the manager: files, titles, descriptions and
        // track types.
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio184861_track_files);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio184861_track_titles);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio184861_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio184861_track_types);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
                "Audio184861_playlist.json");
        // The result arrives as PLAYLIST_EXPANDED or a PlaylistManager ERROR broadcast; either
        // path hides the refresh progress started below.
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, afterwards only swaps its playlist, then scrolls back to
     * the saved row before any pending autoplay is considered.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio184861));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Autoplay needs both a playlist and a connected service; without the service the request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A request starts only when the service is stopped, or paused on a different
                // playlist; for autoPlayTrack 3 with the service paused on this list nothing
                // starts, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here and leaves playFirstPending
                // untouched.
                return;
            }
            playFirstPending = false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Runs only with a connected service and a non-null list; without a service the list is
        // merely shown, and onServiceConnected hands it over later.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.reset();
                // When the service's list differs from the activity's, the service keeps its own
                // list unless it is the same playlist by isSameAs.
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) return;
                    // The service's current row is kept when its item is the service's current
                    // item; otherwise the current item is searched in the new list by equality,
                    // then by URI, so a track at row 2 that moved to row 4 after a reload carries
                    // row 4 over.
                    int oldIndex = svcList.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.isSameTrack(svcList.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1)
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else oldIndex = -1;
                    }
                    // An index that cannot be found stays -1 and fails isValidIndex, so the new
                    // list keeps its own current row.
                    if (newPlaylist.isValidIndex(oldIndex)) newPlaylist.setCurrentIndex(oldIndex);
                }
                // The playback state is copied so the new list shows the same playing, paused or
                // stopped state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every place that hands a playlist to the service resets startIndex to 0 straight
            // after setPlaylist. Keep that pairing.
            audioService.startIndex = 0;
        }
    }

    /**
     * One shared preferences file holds the shuffle and repeat modes that every list built here
     * reads.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev492494.app659723.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins; because loadSavedRepeatMode defaults to OFF, the playlist and service
     * fallbacks are reached only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
     * setRepeatMode stores mode.name(), so its own values read back.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored string that is not a ShuffleMode
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences, not the shared audio file; with nothing saved the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex;
            lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's playback
     * state name and current row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION) lastIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's queue is this playlist by isSameAs, whether it is playing,
     * paused or stopped.
     */
    private boolean isQueuePlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed to change system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, typical of
     * Wi-Fi-only tablets, counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows progress; with no menu yet the wish is kept
     * in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, even when no menu exists, so a later menu build shows no
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values appear only when the service's queue is this playlist; otherwise the
            // else branch shows a disabled bar, zero times and the no_track title.
            if (audioService != null && isQueuePlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when the title view is not cached, no title
                    // is set, or no_track is shown, so an error or now-playing text set by a
                    // broadcast stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String timeString;
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet and is shown as 0:00 at
                    // progress 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        timeString = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeString);
                    // Only a playing service starts the one-second progressUpdater chain, which
                    // reschedules itself while playback goes on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act, and the service seeks only when its queue is this
                        // playlist; the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isQueuePlaying()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops the paused-time blink and redraws every row so per-row playing marks
                // vanish.
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current list with the manager, then sends SAVE with the JSON file name; the
     * PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.action.SAVE");
        svcIntent.setClass(this, Audio184861_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
                "Audio184861_playlist.json");
        Audio184861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Does nothing until the time label has been looked up.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service; the seek bar refresh runs before the
            // playlist reconciliation below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A connection arriving while our queue is paused restarts the blinking time label.
            if (audioService != null && isQueuePlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // An empty service is given this playlist; a service already holding the same
                // playlist is adopted, so activity, adapter and service share one object and row
                // marks follow the service.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svcList)) {
                    playlist = svcList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                // Autoplay requests that came before the connection are served here, and both
                // request fields are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators reflect saved modes, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag clears on disconnect; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored so this screen does not show someone
            // else's queue.
            if (!isQueuePlaying()) return;
            if ("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws for null or for any
                // other string.
                String stateName = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing runs the full seek bar refresh, which also starts the once-a-second
                    // position updates, and stops the blink.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Stopped resets progress and time and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button at once, before any
                    // sound plays.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the playing-row mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar reference is null after onStop until updateSeekBar finds it again;
                // positions arriving then are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev492494.app659723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timecode = TimeFormatter.format(position);
                    setCurrentTime(timecode);
                }
            } else if ("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a real text is blanked when the
                // service is stopped and a title other than no_track is on screen.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev492494.app659723.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the old list, meaning the service should follow the new one.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList == null || svcList.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }
                // Modes come from preferences so the loaded list follows the user's last choice
                // rather than whatever was stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio184861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list reaches the service, the adapter, the indicators and the
                    // manager's save in that order.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // wasPlaying can be true only when audioService was non-null above, and this
                    // repeats the handover so the service ends up holding exactly this list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls and restarts the blink when the adopted queue is
                    // paused.
                    updateSeekBar();
                    if (audioService != null && isQueuePlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without a save, since the EXPAND request
                // carried SAVE_AFTER_EXPANDING, and without the seek bar refresh.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList == null || svcList.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio184861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress hides even when the manager had no playlist to return.
                hideRefreshAction();
            } else if ("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS");

                // Only the ERROR_EXPANDING status ends the refresh progress; other statuses change
                // nothing here.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Reconciles each playlist entry's cache record with the files on disk and the live playback
     * state, off the UI thread; owner must be set before execute, and a true result makes
     * onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio184861 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Both the playlist and the bound cache service are required; the for loops stop early
            // once onStop cancels the task.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean hasWifi = NetworkUtils.isWifiConnected();
                boolean isOnline = NetworkUtils.isOnline();
                if (owner.audioService != null) {
                    boolean sameAsQueue = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this list is not the service's queue, AudioItem.empty() is compared
                    // instead of the service's current item.
                    final AudioItem currentItem = sameAsQueue
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A flagged entry keeps its flag only with Wi-Fi connected and its
                                // cached file present; without Wi-Fi every flagged entry has its
                                // flag cleared.
                                if (cacheItem.flagged) {
                                    boolean cachedFileExists = hasWifi
                                            && owner.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getCachedFilePath(
                                                    cacheItem.filePath)).exists();
                                    if (!cachedFileExists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasWifi
                                            && owner.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getCachedFilePath(
                                                    cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when online, and only for
                                // remote tracks that are not live streams.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsQueue || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record copies the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // skips it without marking a change.
                            if (sameAsQueue && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } else continue;
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the flag and file checks run; queued downloads
                    // and playback states are left alone.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isItemInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean fileExists = hasWifi
                                            && owner.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getCachedFilePath(
                                                    cacheItem.filePath)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasWifi
                                            && owner.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getCachedFilePath(
                                                    cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * The Boolean from doInBackground decides whether the rows are redrawn; a cancelled task
         * redraws nothing.
         */
        @Override
        protected void onPostExecute(final Object result) {
            boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The bound cache service opens audio_cache.dat, merges this activity's
            // Audio184861_cache.dat into it, then starts the sync task, which needs the service
            // already set.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio184861_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio184861.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Disconnect clears the flag and binder but keeps audioCacheService until onStop nulls
            // it.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids here (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 cache) must match the
     * cases in onContextItemSelected. The item id is the row position, and every handler reads it
     * back as the playlist index.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int pos) {
        // An invalid row gets an empty menu; a row with no item gets the generic header and no
        // info entry.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone appears only with telephony, the same rule setRingtone applies.
            if (allowRingtone && hasTelephony()) {
                contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
                contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound)
                contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
            // The cache groups, for the tracks the cache can hold, by the state of their entry.
            if (item != null && item.isRemote() && !item.streamType.isLive()) {
                CacheItem cacheItem = audioCacheService != null && audioCacheService.isItemInCache(item.uri)
                        ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // Queued or downloading entries offer cancel; entries with a file, flagged or
                // DOWNLOADED, offer play cached and delete; all others offer download and play,
                // download, and play.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.flagged || cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    contextMenu.add(15, pos, 0, R.string.audio_context_menu_play_cached);
                    contextMenu.add(19, pos, 0, R.string.audio_context_menu_delete);
                } else {
                    contextMenu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, pos, 0, R.string.audio_context_menu_download);
                    contextMenu.add(14, pos, 0, R.string.audio_context_menu_play);
                }
                // Pause, stop and restart are offered only on the playlist's current row.
                if (playlist.isCurrentIndex(pos)) {
                    contextMenu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, pos, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio184861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 comes back from the write-settings screen; if writing is now allowed, the
     * saved type and row continue into the storage permission step, otherwise both are dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }  else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands over the playlist and plays its current row, or row 0 without a playlist,
            // with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                // With this queue in the service, previous and next go to the service; otherwise
                // only the list's current row moves, with no playback, and the rows are redrawn.
                if (isQueuePlaying()) {
                    Intent svcIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isQueuePlaying()) {
                    Intent svcIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the saved
                // mode as the current one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 falls to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            AudioItem trackItem;
            boolean needsUpdate = false;

            int group = item.getGroupId();
            switch (group) {
                // Ringtone, notification and alarm each need write-settings permission first, then
                // storage permission, before setRingtone runs.
                case 1: // Ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // Share
                    // Sharing sends the nowPlayingText of the chosen row as plain text through the
                    // system chooser.
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                String shareText = nowPlayingText(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppTitle(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6: // Track info
                    // Stores the row's item and opens the progress dialog; onPrepareDialog for
                    // dialog 3 then starts the fetch.
                    if (playlist != null) {
                        trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and start playback
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // PendingIntent matching ignores extras, so two intents with the same
                            // action, component and request code would collapse into one and carry
                            // the wrong track index.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = this.playlist;
                            String trackTitle = audioItem.title;
                            // The play intent names the row, player type 0, the playlist id, the
                            // manager's action prefix and, if present, the title, so AudioService
                            // can start the track once the download ends.
                            Intent playIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
                            if (currentList != null)
                                playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_ID", currentList.id);
                            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio184861_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent, with its own request code, lets the service
                            // reload the playlist from its JSON file.
                            Intent loadIntent = Audio184861_PlaylistManager.createLoadIntent(this,
                                    "Audio184861_playlist.json");
                            playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // The bound cache service queues the download directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent svcIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(svcIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                            // Without a bound cache service the download is started by intent with
                            // autoplay off.
                            if (audioCacheService == null) {
                                Intent svcIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                case 15: // Play
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only on the current row of this queue, and auto start is
                    // turned off first.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case 18: // Reset
                    // On the current row of this queue restart seeks to 0 and resets download
                    // progress; on other rows only the progress is reset, and only with a bound
                    // cache service.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getUri(id), 0);
                            }
                            needsUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getUri(id), 0);
                                needsUpdate = true;
                            }
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Without a bound cache service deletion is requested by a DELETE
                            // intent.
                            if (audioCacheService == null) {
                                Intent svcIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
                                startService(svcIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not created here go to the superclass.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is kept for registering and unregistering receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio184861_activity_title);
        // The controls stub gets the music_controls layout and is hidden if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id the inflated root keeps the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) defaultColor = AppUtils.getDefaultSwatch(this);
        boolean gettingTrackInfo = false;
        // Restores the info dialog fields, title and refresh flags; a restored pending item marks
        // a fetch that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack -1 means no row should start on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is idle an expandable list is loaded (answer by broadcast), and a
        // plain list is built straight from the four arrays and shown at once.
        if (!Audio184861_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio184861_track_types, R.array.Audio184861_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An open info dialog or a fetch in progress asks for a maximum age of 0 instead
                // of one day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio184861/playlist_3";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio184861_track_files,
                        R.array.Audio184861_track_titles,
                        R.array.Audio184861_track_descriptions,
                        R.array.Audio184861_track_types);
                playlistExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is worked out again; after recreation the restored
            // flags stand, and refresh progress shows while the manager expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio184861_track_types, R.array.Audio184861_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio184861_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops a running fetch,
            // clears the pending item and removes the dialog so it is built anew next time.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                // OK and cancel both end the showing state, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item stays only for expandable playlists, and a pending progress request is
        // replayed now that it exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and stops the blink; dropping audioService makes late callbacks
        // do nothing.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        resetTimeBlink();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position, then expands the playlist from the resource
                // arrays again.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share prefers the service's title and shareable URI; with no service track it
                // falls back to the list's current row, and with neither to the app title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                isHandled = true;
                break;
            // Stop reports the item handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
                isHandled = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // The radio item chosen maps to SEQUENTIAL or SHUFFLE, applied without a toast.
                final Playlist.ShuffleMode sMode = item.getItemId() == R.id.shuffle_mode_off
                        ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position when the activity is later recreated.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section toggles heading, divider and text together, visible only when its
                // string is non-empty; the title always shows, using track_has_no_title when
                // empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        TextView textView2;
                        View heading;
                        View line;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            textView.setText(text);
                        }
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView2 != null) {
                                textView2.setText(trackInfoArtist);
                                textView2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView2 != null) {
                                textView2.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView2 != null) {
                                textView2.setText(trackInfoAlbum);
                                textView2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView2 != null) {
                                textView2.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView2 != null) {
                                textView2.setText(trackInfoYear);
                                textView2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView2 != null) {
                                textView2.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView2 != null) {
                                textView2.setText(trackInfoShoutcast);
                                textView2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView2 != null) {
                                textView2.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView2 != null) {
                                textView2.setText(trackInfoDescription);
                                textView2.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll restore is posted to the view's queue so it runs
                                    // after this pass, once the description text is in place; it
                                    // runs only when a description is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView2 != null) {
                                textView2.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Without a pending item the progress dialog is removed on a later loop pass, as
                // happens when it is restored with nothing to fetch.
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // For live streams the info is only fetched again when the URI differs from
                    // lastInfoUrl. After a failed fetch, $16 stores the URI, so asking again
                    // for the same stream shows the track's own info instead of fetching.
                    if (trackItem.streamType.isLive()) {
                        if (hasNewInfoUrl(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask urlTask = new MetadataFetchTask(new Audio184861$16(this, trackItem));
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{trackItem.uri});
                        } else if (handler != null) {
                            handler.post(new Audio184861$18(this, trackItem));
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        final TrackInfoListener listener = new Audio184861$17(this, trackItem);

                        // Asset URIs are relative to the playlist folder, for example folder "a"
                        // and URI "b.mp3" open "a/b.mp3". If the asset cannot be opened, the
                        // failure toast is shown instead of the info dialog.
                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetUri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) assetUri = folder + "/" + assetUri;
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio184861$19(this));
                                }
                            }
                        } else {
                            RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if (handler != null) {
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio item matching the saved shuffle mode and the saved repeat mode each
        // time the menu opens.
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null) {
            SubMenu groupMenu = submenu.getSubMenu();
            if (groupMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = groupMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu groupMenu = submenu.getSubMenu();
            if (groupMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = groupMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Codes 1 to 3 are the permission requests made in ensureStoragePermission; a granted
        // result maps the code to its RingtoneManager type.
        switch (requestCode) {
            case 1: // Ringtone
            case 2: // Notification sound
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = 0;
                    switch (requestCode) {
                        case 1:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // This runs after the runtime permission dialog. Any playlist reload in
                    // between can change which item pendingTrackIndex points at.
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared whatever the outcome, including denial and codes passed
        // to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: EXPANDED status expands again, SAVED loads with a one-day
        // maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio184861_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is captured only while the info dialog shows; every other field is
        // saved each time.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View item = trackInfoView.findViewById(R.id.scrollview);
                if (item != null) {
                    trackInfoScrollY = item.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream type is read again on every start.
        playerType = PodcastPreferences.getStreamType(this);
        // The START action with player type 0 binds the audio service; the cache service is bound
        // separately and both answer through their connections.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent svcIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.START", null,
                    this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start, with CATEGORY_DEFAULT added to
        // every filter; onStop unregisters and nulls all of them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev492494.app659723.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects this shows the idle state; onServiceConnected calls it again
        // with live values.
        updateSeekBar();
    }

    /**
     * The playlist is only saved when it is expandable and the manager is not busy. Cached view
     * references are dropped so they are looked up again after restart. A bind still in flight
     * is undone too.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio184861_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync stops its loops at their next check and suppresses the row redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still waiting for its connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Dropping the cache reference makes the context menu and handlers use intents until the
        // next bind.
        if (cacheBound) {
            unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int accentColor) {
        // A swatch of -1 leaves the controls background alone; the accent passes through, and -1
        // again means derive it from the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(this.swatchColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while playing: moves the bar and time label and reschedules
            // itself; a -1 position becomes progress -1, which ProgressBar clamps to 0, with 0:00
            // shown.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timecode;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timecode = TimeFormatter.format(position);
                        setCurrentTime(timecode);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
