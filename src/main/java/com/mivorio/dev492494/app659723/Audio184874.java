package com.mivorio.dev492494.app659723;

import android.Manifest;
import android.app.Activity;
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
 * Implements the click listener for the control-bar buttons and the adapter's row-click and
 * context-menu callbacks, so the list and the controls all report back into this activity's shared
 * state.
 */
public class Audio184874
        extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog and
	 * onPrepareDialog fills it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve both as permission request codes and as the stored pendingPermission
	 * value, and they pick the sound type in setSoundWithPermission and
	 * onRequestPermissionsResult; code 50 identifies the system write-settings screen result in
	 * onActivityResult.
	 */
	private static final int RequestCode_SetRingtone = 1;
	private static final int RequestCode_SetNotificationSound = 2;
	private static final int RequestCode_SetAlarmSound = 3;
	private static final int RequestCode_WriteSettings = 50;

	/**
	 * Context-menu group ids: each entry's item id carries the row position, and the group id
	 * selects the action in onContextItemSelected. Group 15, the play-cached entry, is written as
	 * a literal where it is used.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_NORMALLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOADED_ITEM = 19;

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private StreamType playerType = StreamType.STREAM;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because
	 * binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * Non-null only between the cache connection's onServiceConnected and onStop, which unbinds
	 * and clears it.
	 */
	private AudioCacheService cacheService;
	/**
	 * The running cache reconciliation, started on each cache-service connection and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Each receiver is non-null only between onStart, which creates and registers it, and onStop,
	 * which unregisters it and clears the field; the null checks in onStart keep a receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list shown in the RecyclerView. It can be swapped for the service's own instance when
	 * both describe the same list, or for the list the playlist manager loads or expands.
	 */
	private Playlist playlist;
	private AudioCacheController cacheCallback;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Views found lazily through findViewById and cached. seekBar and trackTitleView are cleared
	 * in onStop, so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Flipped on each tick of statusBlinker to make the current time flash while playback is
	 * paused.
	 */
	private boolean timeVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing behind the previous one.
	 */
	private Toast toast = null;
	/**
	 * Both colours start with the same value and are replaced by applyThemeColors, which runs at
	 * the end of onCreate and again when the toolbar swatch is ready.
	 */
	private int primaryColor = -536_870_913;
	private int secondaryColor = -536_870_913;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0; onCreate sets
	 * it to false.
	 */
	private boolean needsRefresh;
	/**
	 * True when the playlist goes through the playlist manager instead of being built at once from
	 * resources; it is kept in the saved state so onRestart and onStop know whether to reload or
	 * save.
	 */
	private boolean playlistExpandable;

	/**
	 * Track-info dialog state. The strings fill the dialog in onPrepareDialog and are saved in
	 * onSaveInstanceState, so an open dialog is rebuilt with the same text after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null while the progress dialog is up and is
	 * saved so a fetch in progress can be resumed after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadUrl: a live stream whose URI equals this value is not fetched again. It
	 * is saved and restored across recreation.
	 */
	volatile String lastBadUrl;

	/**
	 * Toolbar swatch colour, which also becomes the control bar's background in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor;

	/**
	 * The value -1 means the swatch has not been read yet; onCreate fills it once from
	 * AppUtils.getDefaultSwatch.
	 */
	int defaultColor = -1;

	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * in the instance state, and compared with the no_track string to decide whether a title may
	 * be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
	 * records a request to expand the refresh action that arrived before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu is created, and also when the refresh item has been removed from
	 * it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means no sound request is pending. Both values are stored before a permission is asked
	 * for, because the permission and settings results carry no row position, and every finishing
	 * path resets them to -1.
	 */
	private int pendingPermission = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Decide which context-menu entries are added, and onContextItemSelected checks them again
	 * before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Created with the activity and used to post dialog changes from fetch callbacks and from
	 * inside onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * A track index from the launching intent, or -1 for none. It is used once, by
	 * onServiceConnected or refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	public Audio184874() {
	}

	/**
	 * Returns the "listening to" text describing the given item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the shared text. With a title, present parts go in parentheses, for example title
		// "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a title the
		// URI stands alone. A null item, or one with neither title nor URI, passes an empty string
		// into the listening_to format.
		String title = "";
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// If we have one or more of the pieces of the parenthetical
				// section, begin accumulating text to append to "title".
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder sb = new StringBuilder();

					sb.append(s);
					sb.append(" (");

					// Separators go only between parts that exist, so a missing part leaves no
					// empty slot, as in "A, 1999" instead of "A, , 1999".
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ");
							sb.append(album);
							if (hasYear) sb.append(", ").append(year);
						} else if (hasYear) {
							sb.append(", ").append(year);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasYear) sb.append(", ").append(year);
					} else if (hasYear) {
						sb.append(year);
					}

					sb.append(")");

					s = sb.toString();
				}

				// The URI is appended after a space only when the item says it is shareable, for
				// example "Song (A) http-uri".
				if (item.hasShareableUri()) {
					if (s.length() > 0) s += " ";
					s += item.uri;
				}

				title = s;
			} else {
				// Without a title, fall back to the URI
				s = item.uri;
				if (s != null && s.length() > 0) {
					title = item.uri;
				}
			}
		}

		// Return a formatted string with "title" placed within a longer phrase
		return getString(R.string.listening_to, title);
	}

	/**
	 * Checks the storage permission before setting the sound, and asks
	 * for it when it has not been granted yet.
	 */
	private void setSoundWithPermission(final int permissionRequestCode, final int position) {
		// Stored before any branch, so the rationale dialog's listener and
		// onRequestPermissionsResult know which sound and which row to finish.
		pendingPermission = permissionRequestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Both dialog buttons share one listener: only the positive button goes on to request
			// the permission, while the negative button and a cancel clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Requests with pendingPermission instead of the
										// parameter, so the stored value decides the result code.
										ActivityCompat.requestPermissions(Audio184874.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermission);
										break;

									default:
										pendingPermission = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermission = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No rationale is needed, so the request is made at once; the pending values stay
				// set until onRequestPermissionsResult uses and clears them.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
			// Returns without clearing, because the request is still outstanding.
			return;
		} else {
			// Permission has already been granted
			switch (permissionRequestCode) {
				// Maps the request code to a RingtoneManager type; any other code sets nothing and
				// only clears the pending state below.
				case RequestCode_SetRingtone:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case RequestCode_SetNotificationSound:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RequestCode_SetAlarmSound:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
		// Reached only when the permission was already granted, so the request is finished.
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int permissionRequestCode, int position) {
		// The pending values stay set when the user confirms, so onActivityResult can resume the
		// request once the settings screen returns.
		pendingPermission = permissionRequestCode;
		pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user lets this package write
								// system settings; the result comes back to onActivityResult under
								// RequestCode_WriteSettings.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev492494.app659723"));
								startActivityForResult(intent, RequestCode_WriteSettings);
								break;

							default:
								pendingPermission = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void setAsSound(int position, int type) {
		// The checks run in order: storage mounted, playlist present, valid row, not a live
		// stream, and phone service when a ringtone is wanted. The first one that fails shows its
		// toast and returns, and only an item that passes them all is sent to SetRingtoneService.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.streamType.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone needs telephony; notification and alarm sounds are set on devices
		// without phone service.
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The service receives the item, the playlist folder and the sound type, and reports back
		// through the broadcasts that SetRingtoneReceiver listens for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private String getSoundTypeName(int type) {
		// Throws for any type other than the three RingtoneManager constants; callers pass only
		// those.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings permission, so writing is treated as
		// allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as lacking it.
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCachedFilePresent(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks whether a file exists at the path the cache service gives for that name.
		return (cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedFilePath(fileName)).exists());
	}

	//region Playlist

	private void loadPlaylist(long maxAge) {
		// The manager loads the saved JSON file unless it is older than maxAge milliseconds, and
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
		// expand the list instead.
		Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.action.LOAD",
				null, this, Audio184874_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184874_playlist.json");
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final ItemResult result) {
		// Clears the task and item first, so the progress dialog's cancel listener no longer
		// cancels a fetch that has already finished.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler, so it runs on the handler's thread
			// whichever thread delivered the result.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					String localTitle = "";
					// Compares with ItemResult.empty() by reference; an empty result or null shows
					// only the item title. With a name, the title becomes the item title, two line
					// separators and the name.
					if (result != null && result != ItemResult.empty()) {
						String sep = System.getProperty("line.separator");
						localTitle = (result.getName().length() > 0
								? item.title + sep + sep + result.getName()
								: item.title);
						shoutcast = new StringBuilder()
								.append(getString((result.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)))
								.append(sep)
								.append(getString(R.string.metadata_current_listeners
										, result.currentListeners
										, result.uniqueListeners))
								.append(sep)
								.append(getString(R.string.metadata_peak_listeners
										, result.peakListeners))
								.append(sep)
								.append(getString(R.string.metadata_max_listeners
										, result.maxListeners))
								.append(sep)
								.append(getString(R.string.metadata_bitrate
										, result.bitrate))
								.toString();
					} else {
						localTitle = item.title;
					}
					trackInfoTitle = localTitle;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides their sections
					// and shows only title, stream status and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Removing the old dialog first makes onCreateDialog inflate a fresh view,
					// which onPrepareDialog then fills from the fields set above.
					prepareTrackInfoDialog();
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Ends a track info request: the task and the item it was fetching are let go.
	 */
	void clearTrackInfoState() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	/**
	 * The info fields are new, so the dialog's text starts again at the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog of the previous info, so the info dialog is made anew for this one.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	//endregion

	//region Shuffle and Repeat

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Save new mode
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		// Applies the mode both to the local list and to the service's list; when the two match,
		// the service list is not shuffled again, so a list shared by both is shuffled only once.
		Playlist serviceList = (audioService != null
				? audioService.getPlaylist()
				: null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean skipTheShuffle = (playlist != null && serviceList.matches(playlist));
				if (!skipTheShuffle) serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Saved under PLAYLIST_MODE, which getShuffleMode reads first, so the stored value decides
		// the mode the next time it is read.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same listener serves both buttons, so it must look at which to tell OK from Cancel; the
	 * cancel listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message
			, DialogInterface.OnClickListener confirmListener
			, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The play state counts only when the service is on this playlist, so a different list
		// playing elsewhere leaves the play button showing.
		playing &= isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of the two buttons is visible at a time: pause while playing, play
			// otherwise.
			int visibility = (playing ? View.GONE : View.VISIBLE);
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = (playing ? View.VISIBLE : View.GONE);
			pauseButton.setVisibility(visibility);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE keeps the current image and tints it with the primary colour; SEQUENTIAL
			// resets the image and uses the secondary colour.
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service is updated before the local list, so it applies the new mode even when the
		// local list is absent.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Saved under REPEAT_MODE, which getRepeatMode reads first, so the stored value
				// decides the mode from here on.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		// Empty or null text shows nothing. The Toast is created once and its text replaced on
		// later calls.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {

			// OFF shows the plain icon in the secondary colour, ONE_TRACK the repeat-one icon in
			// the primary colour, and ALL_TRACKS the plain icon in the primary colour; the filter
			// after the switch sets the final tint.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	//endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the controls stub is inflated before the buttons are looked up, the
		// saved state is read before the playlist source is chosen, and theme colours are applied
		// last, once every control exists.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio184874_activity_title);

		// Inflates the control bar into the stub; with NO_ID the inflated root keeps the id from
		// its own layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live in the inflated control layout, so they are found only after the stub
		// has been inflated.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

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

		// Used without a null check here and in many other places, so the layout must contain this
		// view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the colour as not yet read, so the swatch is read only once.
		if (defaultColor == -1)
			defaultColor = AppUtils.getDefaultSwatch(this);

		boolean gettingTrackInfo = false;
		// Restores the state written in onSaveInstanceState; the key strings must match that
		// method exactly. gettingTrackInfo records that a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (gettingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back in the title view at once, before the service
			// reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start on its own.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Determine if we should start refreshing
		needsRefresh = false;

		// Check Playlist Manager status
		if (!Audio184874_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list can be expanded is decided from the track type and file resource
			// arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio184874_track_types,
					R.array.Audio184874_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge;
				if (showingTrackInfo || gettingTrackInfo) {
					// It seems that we are recovering from a configuration change.
					maxAge = 0;
				} else {
					maxAge = 86_400_000; // millisecs per day
				}

				// Load the saved playlist from private storage
				loadPlaylist(maxAge);
			} else {
				// The playlist is not expandable, load from the original list
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				// The list is built at once from the four resource arrays, with the persisted
				// shuffle and repeat modes, and shown immediately.
				expander.name = "Audio184874/playlist_8";
				Playlist.PlaylistExpander resourceExpander = expander
						.fromResources(this,
								R.array.Audio184874_track_files,
								R.array.Audio184874_track_titles,
								R.array.Audio184874_track_descriptions,
								R.array.Audio184874_track_types);
				resourceExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// PlaylistManager has the current version.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio184874_track_types,
						R.array.Audio184874_track_files);
				// Only a fresh start recomputes these values; after recreation the values restored
				// from the bundle are kept.
				needRefreshAction = playlistExpandable;
			}
			// A manager still expanding means the refresh progress should show, or be shown once
			// the menu exists.
			if (Audio184874_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means the primary colour comes from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int customColor) {
		// With -1 the primary colour comes from the toolbar theme, and is left unchanged if that
		// theme cannot be resolved (resId 0); any other value is used directly.
		if (customColor == -1) {
			int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
			}
		} else {
			primaryColor = customColor;
		}

		// The secondary colour falls back to the primary one and is derived from the theme when it
		// resolves. Primary tints play, pause, prev, next, title and times; secondary tints the
		// shuffle and repeat indicators.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, resId), primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}

	private void setTotalTimeText(String text) {
		// Looked up once and cached; a missing view makes the call do nothing.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Plays the track that was tapped in the list.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		// Moves the local cursor first, then reads the item from the adapter only to make sure the
		// row exists before starting playback.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null
				? (AudioItem) adapter.getItem(position)
				: null);
		if (item != null) {
			// Nothing is played until the service has connected once. The local list is handed to
			// the service, and the index goes in the intent, which is sent with startService so
			// playback runs on its own, apart from the binding.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", position);
				startService(playIntent);

				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// Reached with audioService set but serviceBound false, as after
				// onServiceDisconnected; binding again with the play intent lets
				// onServiceConnected refresh the UI, and otherwise the UI is refreshed at once.
				if (!serviceBound) {
					bindPending = true;
					// NOTE:	This call is asynchronous. It will bind to the Service
					// 			if it is not already bound and on a separate thread it
					// 			will call back our implementation of ServiceConnection.
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	//region Service Bindings

	private boolean serviceBound = false;
	// set when binding to our Service is pending
	private boolean bindPending = false;
	/**
	 * Runs on each bind to AudioService. The steps after the UI refresh decide which playlist
	 * instance the service and the adapter share.
	 */
	private ServiceConnection serviceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// The binder carries a reference to the service; later steps check
					// audioService for null before using it.
					audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
					serviceBound = true;

					updateNowPlayingUi();

					// Resuming a paused track restarts the blinking time display, matching the
					// Paused broadcast.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}

					if (playlist != null && audioService != null) {
						Playlist otherPlaylist = audioService.getPlaylist();
						// A service with no list, or an empty one, takes the local list; a service
						// holding the same list makes the activity adopt the service's instance,
						// so both share one current index and the adapter shows it.
						if (otherPlaylist == null || otherPlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
						} else {
							if (playlist.isSameAs(otherPlaylist)) {
								playlist = otherPlaylist;
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
								if (adapter != null) adapter.setPlaylist(otherPlaylist);
							}
						}

						// A launch track index plays once and also satisfies any pending refresh;
						// otherwise a pending refresh starts track 0.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							needsRefresh = false;
						} else if (needsRefresh) {
							playTrack(0);
							needsRefresh = false;
						}
					}

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// When this callback is called our Service has (unexpectedly) stopped!
					serviceBound = false;
				}
			};

	private boolean cacheBound;

	/**
	 * On each connection the cache service merges this activity's cache file into the shared one,
	 * then a new CacheSyncTask reconciles every row's cache state against it.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					AudioCacheService cacheService =
							(AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
					Audio184874.this.cacheService = cacheService;
					cacheBound = true;

					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.mergeCacheFile("Audio184874_cache.dat");

					cacheTask = new CacheSyncTask();
					cacheTask.activity = Audio184874.this;
					cacheTask.execute();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					cacheCallback = null;
				}
			};

	private boolean isPlayingThisPlaylist() {
		// False when either the service or the playlist is missing, and when the service holds a
		// different list.
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	//endregion

	//region Interface with Service

	private BlinkTimer statusBlinker = new BlinkTimer(
			new Runnable() {
				// Each tick shows or hides the current time by the value of timeVisible before
				// flipping it, so the time flashes while paused; resetStatusBlink stops the
				// flashing and leaves the time visible.
				@Override
				public void run() {
					if (currentTimeView != null) {
						int newVisibility = (timeVisible ? View.VISIBLE : View.INVISIBLE);
						currentTimeView.setVisibility(newVisibility);
						timeVisible = !timeVisible;
					}
				}
			});

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the service plays some other list, so another
			// list's progress never appears in this control bar.
			String action = intent.getAction();

			// Only react while our playlist is the one being played
			if (!Audio184874.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.STATE");
				intent.getIntExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);

				// valueOf throws on a null or unknown name, so the STATE extra must be a
				// PlaybackState name.
				AudioService.PlaybackState stateReported = AudioService.PlaybackState.valueOf(stateName);
				switch (stateReported) {
					// Preparing shows the pause button, the service's title and a zeroed seek bar
					// before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);

						resetStatusBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// here.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetStatusBlink();
						// On Stopped the title is cleared unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;

					// Paused shows the play button and starts the time flashing; the other states
					// stop the flashing.
					case Paused:
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change, so their play-state marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same value feeds the seek bar and the formatted time text, so both
					// always agree.
					int value = intent.getIntExtra("com.mivorio.dev492494.app659723.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTimeText(TimeFormatter.format(value));
				}
			} else if ("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; a text arriving while stopped clears
				// the title unless the no-track string is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// Keep the title cleared while the player is stopped
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}

				setTrackTitle(title);
			} else if ("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev492494.app659723.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE");
				// An error message replaces the title; a null message leaves it as it is.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	private void resetStatusBlink() {
		// Does nothing until the current-time view has been found, since the blinker toggles that
		// view.
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing. A position of -1 shows 0:00, and setProgress clamps the -1 to the bar's
	 * minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int value = audioService.getPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					} else {
						seekBar.setProgress(value);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	private void savePlaylist() {
		// Now we need to save the current playlist
		Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.action.SAVE",
				null, this, Audio184874_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184874_playlist.json");
		Audio184874_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Now we need to start the Playlist Manager direct task
		Intent intent = new Intent("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio184874_PlaylistManager.class);
		// A list built by the expander without resource arrays goes into the shared slot, while
		// the intent carries the resource ids to expand from. SAVE_AFTER_EXPANDING makes the
		// manager save the result itself, and the refresh progress shows until PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING arrives.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.name = "Audio184874/playlist_8";
		expander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio184874_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio184874_track_files);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio184874_track_titles);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio184874_track_descriptions);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio184874_track_types);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", "Audio184874_playlist.json");
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Moves the given playlist to the track the service is on and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist otherPlaylist) {
		// Called right after playlist has been set to otherPlaylist, so the isEqualTo check
		// compares the service list with the new list. A service on a different list (not
		// isSameAs) keeps it, since the method returns early; with no service list the new one is
		// handed over directly.
		if (audioService != null && otherPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(otherPlaylist)) {
						return;
					}
					// The service list's own index is trusted only when its item is the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item and then by URI. For example, index 3 pointing at another track
					// leads to indexOf finding it at, say, 5, and 5 becomes the new current index.
					int otherCurrentIndex = servicePlaylist.getCurrentIndex();
					if (otherCurrentIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(otherCurrentIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							otherCurrentIndex = otherPlaylist.indexOf(serviceTrack);
							if (otherCurrentIndex == -1) {
								otherCurrentIndex = otherPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							otherCurrentIndex = -1;
						}
					}
					if (otherPlaylist.isValidIndex(otherCurrentIndex)) {
						otherPlaylist.setCurrentIndex(otherCurrentIndex);
					}
				}

				// The new list takes the service's playback state, so rows show the right state
				// straight away.
				otherPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Set the playlist that the Service requires
			audioService.setPlaylist(otherPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See if we were playing our old list
				boolean wasActive = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// getCurrentPlaylist returns the list the manager left in the shared slot. A
				// null result means there is nothing to activate, and the current list stays.
				Playlist pendingPlaylist = Audio184874_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					// Activate the new playlist
					playlist = pendingPlaylist;
					// Modes come from preferences, overriding whatever the loaded file stored.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Now we need to save the current state of our UI list
					savePlaylist();

					// wasActive already implies audioService was non-null when checked.
					if (wasActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateNowPlayingUi();
					// A paused track in the activated list starts the time flashing, as on service
					// connection.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist is available, so expand the list instead.
				expandPlaylist();
			} else if ("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See if we were playing our old list
				boolean wasActive = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pendingPlaylist = Audio184874_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					// Activate the new playlist
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The progress action is hidden even when no list was left in the slot.
				hideRefreshAction();
			} else if ("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws on a status name that is not a PlaylistStatus. Only
					// ERROR_EXPANDING changes the UI here: it ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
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

	private void showRefreshAction() {
		// If the menu has not been created yet, startProgressWhenReady is left set. onCreateOptionsMenu
		// then starts the indicator when the item exists.
		startProgressWhenReady = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	private void hideRefreshAction() {
		// Clearing the flag also keeps a later onCreateOptionsMenu from starting the progress
		// again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Runs off the main thread while reading the activity's playlist and services, and returns
	 * true when any cache entry changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio184874 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				AudioCacheService cacheService = activity.cacheService;
				// Network state is read once, so every row in this pass is judged by the same
				// Wi-Fi and online values.
				boolean isWifi = NetworkUtils.isWifiConnected();
				boolean downloadAllowed = NetworkUtils.isOnline();
				if (activity.audioService != null) {
					// When the service plays another list, isLoaded is false and currentTrack is
					// the empty item, so the playing-state block below is skipped for every row.
					boolean isLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isLoaded
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean isRequested = item.isSameTrack(currentTrack);

						// Sync the item state with the cache service
						if (cacheService.isItemInCache(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.flagged) {
								// A flagged cache entry stays flagged only while on Wi-Fi
								// with its cached file still on disk. Losing either one clears the
								// flag.
								if (!(isWifi && activity.isCachedFilePresent(cacheItem.filePath))) {
									cacheService.setItemFlag(uri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isWifi && activity.isCachedFilePresent(cacheItem.filePath)) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							// The state comes from the cache item read before the updates above,
							// so a change made there is not seen in this pass.
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only while online, and only for
							// remote, non-live items.
							if (downloadAllowed
									&& state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.streamType.isLive()) {
									cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isLoaded || !isRequested)) {
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// See if the service is playing the track shown in this row
						if (isLoaded && isRequested) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							} else {
								// With the track neither playing nor paused, nothing is set, so
								// result stays as it was for this row.
								continue;
							}
							result = true;
						}
					}

				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;

						// Check if item was reported as cached last time
						if (cacheService.isItemInCache(uri)) {
							// Without a bound audio service, only the flag and the DOWNLOADED
							// state are reconciled; no downloads are started and no play-state
							// marks are changed.
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.flagged) {
								if (isWifi && activity.isCachedFilePresent(cacheItem.filePath)) {
									continue;
								}
								cacheService.setItemFlag(uri, false);
							} else {
								// Entries that are neither flagged nor DOWNLOADED are left alone.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isWifi && activity.isCachedFilePresent(cacheItem.filePath)) {
									// A flagged item stays flagged only while on Wi-Fi with
									// its file still on disk. Otherwise it is unflagged here, or,
									// if not flagged but DOWNLOADED, it is flagged or reset to
									// NONE by the same rule as the bound-service branch.
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is cast to Boolean; a cancelled task, as after onStop, never redraws the
			// list.
			Boolean found = (Boolean) result;
			if (!isCancelled() && found && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	//endregion

	//region Keys

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//endregion

	//region Action and Options Menus

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, the share item is kept always visible in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for lists that can be refreshed, and a progress request
		// that arrived earlier is started now that the item exists.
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Any shuffle mode other than SEQUENTIAL checks the "on" entry; the repeat submenu
		// defaults to the "off" entry unless the mode is ONE_TRACK or ALL_TRACKS.
		MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
		if (shuffleParent != null) {
			SubMenu shuffleMenu = shuffleParent.getSubMenu();
			if (shuffleMenu != null) {
				// Check the item matching the current mode
				int code = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem menuItem = shuffleMenu.findItem(code);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
		if (repeatParent != null) {
			SubMenu repeatMenu = repeatParent.getSubMenu();
			if (repeatMenu != null) {
				int code = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case ONE_TRACK:
						code = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						code = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem menuItem = repeatMenu.findItem(code);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The scroll position is saved first, so refreshPlaylistView can restore it once the
			// expanded list arrives.
			case R.id.refresh:
				handled = true;
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// The repeat entries are handled only when a playlist exists; otherwise super receives
			// the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled stays false, so after changing the mode the item is also passed to
				// super.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(Audio184874.this,
						R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;

			case R.id.share:
				String nowPlayingText = "";
				// The text comes from the service when it has a track, and otherwise from the
				// local current item; an empty result falls back to the app title. For example,
				// title "Song" with a shareable URI gives the listening_to text followed by a
				// space and the URI.
				if (audioService != null && audioService.hasTrack()) {
					String podcastTitle = audioService.getTrackTitle();
					if (podcastTitle != null && podcastTitle.length() > 0
							&& !podcastTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, podcastTitle);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						if (current.hasShareableUri()) {
							if (nowPlayingText.length() > 0) nowPlayingText += " ";
							nowPlayingText += current.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppUtils.getAppTitle(this, defaultColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	//endregion

	//region Life Cycle

	@Override
	protected void onToolbarSwatchReady(final int bgColor, int textColor) {
		// A background colour of -1 means no swatch, so the control bar keeps its background; the
		// text colour goes to applyThemeColors, where -1 again means the theme colour.
		if (bgColor != -1) {
			swatchColor = bgColor;

			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null)
				container.setBackgroundColor(swatchColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio184874_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker.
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCode_WriteSettings) {
			// The settings screen returns no grant, so the write permission is checked again; when
			// granted, the stored request resumes through setSoundWithPermission, which may still
			// ask for storage permission.
			if (canWriteSettings()) {
				if (pendingPermission != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermission, pendingTrackIndex);
				}
			} else {
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void restoreScrollPosition() {
		// Restore original scrolling position
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is, under the key
			// restoreScrollPosition reads.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped, so no callback works on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		resetStatusBlink();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private SharedPreferences getPrefs() {
		// The preferences file holding REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.mivorio.dev492494.app659723.AudioActivity", Activity.MODE_PRIVATE);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// The adapter is created on the first call and only swapped to the new list afterwards, so
		// the RecyclerView keeps one adapter.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio184874);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore original scroll position
		restoreScrollPosition();

		// Auto-play needs both a list and a bound service; without them the pending request waits
		// for onServiceConnected.
		if (playlist == null || audioService == null) return;

		// A launch track or a refresh plays only when the service is stopped, or paused on a
		// different list, so the user's own playback is never interrupted. The launch index is
		// used up even when nothing plays.
		if (autoPlayTrack >= 0) {
			Playlist serviceList = audioService.getPlaylist();
			boolean isSameList = playlist.isSameAs(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (needsRefresh) {
			Playlist serviceList = audioService.getPlaylist();
			boolean isSameList = playlist.isSameAs(serviceList);

			if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
				playTrack(0);
			}
		} else {
			return;
		}

		// We have done the requested refresh
		needsRefresh = false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Item ids carry the row position, so onContextItemSelected knows which row each entry
		// belongs to.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(MENU_GROUP_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with phone service, matching the check in
		// setAsSound.
		if (ringtoneAllowed && hasPhoneService())
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(MENU_GROUP_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

		// Items that fail to load get only the generic entries above.
		if (item == null) return;
		// Download entries appear only for remote, non-live items: cancel while queued or
		// downloading, delete when a cached file exists, and otherwise download-and-play plus a
		// plain download.
		if (item.isRemote() && !item.streamType.isLive()) {
			CacheItem.CacheState state = (cacheService != null && cacheService.isItemInCache(item.uri)
					? cacheService.getCacheItem(item.uri).state
					: CacheItem.CacheState.NONE);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheService != null && cacheService.hasCachedFile(item.uri)) {
				menu.add(MENU_GROUP_DELETE_DOWNLOADED_ITEM, position, 0, R.string.audio_context_menu_delete);
			} else {
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD_NORMALLY, position, 0, R.string.audio_context_menu_download);
			}
		}
		// The current track of the list being played offers pause (only while playing), stop and
		// restart; other rows offer play-cached when a file is cached, or plain play.
		if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
			if (audioService.isPlaying())
				menu.add(MENU_GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
			menu.add(MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
			menu.add(MENU_GROUP_START_OVER, position, 0, R.string.audio_context_menu_restart);
		} else if (cacheService != null && cacheService.hasCachedFile(item.uri)) {
			menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
		} else {
			menu.add(MENU_GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		Intent nextIntent = null;
		// The item id is the row position set in onCreateContextMenu; -1 is left to super.
		int position = item.getItemId();

		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (!ringtoneAllowed) break;

				// The sound entries need the write-settings permission first; once it is granted,
				// the storage permission is checked next.
				if (canWriteSettings()) {
					setSoundWithPermission(RequestCode_SetRingtone, position);
				} else {
					requestWriteSettingsPermission(RequestCode_SetRingtone, position);
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (!notificationAllowed) break;

				if (canWriteSettings()) {
					setSoundWithPermission(RequestCode_SetNotificationSound, position);
				} else {
					requestWriteSettingsPermission(RequestCode_SetNotificationSound, position);
				}
				break;

			case MENU_GROUP_ALARM:
				if (!alarmAllowed) break;

				if (canWriteSettings()) {
					setSoundWithPermission(RequestCode_SetAlarmSound, position);
				} else {
					requestWriteSettingsPermission(RequestCode_SetAlarmSound, position);
				}
				break;

			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Stores the item so onPrepareDialog for the progress dialog starts the
						// fetch.
						gettingTrackItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (!shareAllowed) break;

				if (playlist != null) {
					AudioItem podcastItem = playlist.getItem(position);
					if (podcastItem != null) {
						String nowPlayingText = buildNowPlayingText(podcastItem);

						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to
									, AppUtils.getAppTitle(this, defaultColor));
						}

						nextIntent = new Intent();
						nextIntent.setAction(Intent.ACTION_SEND);
						nextIntent.setType("text/plain");
						nextIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (nextIntent != null)
					startActivity(nextIntent);
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem == null) break;
					cacheService.cancelDownload(selectedItem.uri);
				}
				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem == null) break;

					// The play intent carries the row index, playlist id, manager prefix and
					// title, plus a PendingIntent that reloads the saved playlist; wrapped in a
					// PendingIntent, it lets the downloader start playback once the file is ready.
					if (selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
						// The downloader starts playback through this PendingIntent
						// once the file is ready.
						int autoPlayCode = RequestCodes.next();

						String containedTitle = selectedItem.title;

						Intent requestIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.PLAY"
								, null, this, AudioService.class);
						requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", position);
						requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_ID", playlist.id);
						requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_MANAGER_PREFIX"
								, Audio184874_PlaylistManager.getPrefix());

						if (containedTitle != null && !containedTitle.isEmpty())
							requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.TITLE", containedTitle);

						Intent loadPlaylistIntent = Audio184874_PlaylistManager
								.createLoadIntent(this, "Audio184874_playlist.json");
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so a later download does not replace an earlier one's intent.
						PendingIntent loadPlaylistPendingIntent = PendingIntent
								.getService(this, RequestCodes.next()
								, loadPlaylistIntent, 0);
						requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT"
								, loadPlaylistPendingIntent);

						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								autoPlayCode, requestIntent, 0);
						if (autoPlayIntent != null) {
							// Enqueue download and set PendingIntent
							if (cacheService != null) {
								cacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloaderRequestIntent = new Intent(
										"com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD"
										, null, getApplicationContext(), AudioCacheService.class);
								downloaderRequestIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI"
										, selectedItem.uri);
								downloaderRequestIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY"
										, true);
								downloaderRequestIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT"
										, autoPlayIntent);
								startService(downloaderRequestIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service
									, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case MENU_GROUP_DOWNLOAD_NORMALLY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem == null) break;

					if (selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
						// Goes directly to the bound cache service, or starts it with a DOWNLOAD
						// intent without auto-play when unbound.
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.uri);
						} else {
							Intent requestIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD"
									, null, getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", selectedItem.uri);
							requestIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", false);
							startService(requestIntent);
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_DOWNLOADED_ITEM:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem == null) break;

					// Deletes through the bound service, or through a DELETE intent when unbound.
					if (cacheService != null) {
						cacheService.deleteCachedFile(selectedItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DELETE"
								, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}

				break;

			case MENU_GROUP_PLAY_TRACK:
			// Group 15 plays the downloaded file and follows the same path as
			// MENU_GROUP_PLAY_TRACK.
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PAUSE_TRACK:
				// Pause and stop act only on the current row of the list the service is playing,
				// since those entries were offered only for that row.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP_TRACK:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_START_OVER:
				if (audioService != null && playlist != null) {
					// The playing row seeks to the start and its download progress is reset; any
					// other row only has its progress reset, and only when the cache service is
					// bound. The list is redrawn only when something changed.
					boolean currentlyActive = (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position));
					if (currentlyActive) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setDownloadProgress(uri, 0);
						}
						handled = true;
					} else if (cacheService != null) {
						String uri = playlist.getUri(position);
						cacheService.setDownloadProgress(uri, 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its checks let nothing happen.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// rebuilt after recreation once it is closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and clears its state;
				// with no task running the dialog simply closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save current scroll position
		saveScrollPosition();

		// Any onRetainCustomNonConfigurationInstance that set retainingConfig comes before this
		// pause, so the flag is reset here.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills the dialog only while it is meant to be shown and its view exists.
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView tv;
				View labelView;
				View dividerView;

				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its field is non-empty, and hides all three
				// otherwise.
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				labelView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The restore is posted so it runs after the text has been laid out;
						// trackInfoScrollY is 0 for new info and the saved offset after
						// recreation.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (dividerView != null)
						dividerView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = gettingTrackItem;
				// With no item the progress dialog removes itself, posted because the dialog is
				// still being prepared.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				if (item.streamType.isLive()) {
					// A live stream whose URI equals lastBadUrl is not fetched again. The dialog
					// shows the bare title at once.
					if (isNewBadUrl(item.uri)) {
						gettingTrackItem = item;
						// The callback delivers the fetched metadata for the item.
						MetadataFetchTask.ResultListener callback = new Audio184874$16(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// The posted callback shows the track title without fetching.
						handler.post(new Audio184874$18(this, item));
					}
				} else {
					gettingTrackItem = item;
					TrackInfoListener callback = new Audio184874$17(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							// Asset paths are resolved against the playlist folder when one is
							// set, for example folder "audio" and URI "a.mp3" give "audio/a.mp3".
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio184874$19(this));
							}
						}
					} else {
						// Items that are neither live nor assets are read remotely by URI.
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}

				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RequestCode_SetRingtone:
				// The list position comes from pendingTrackIndex, since the result carries none; a
				// denied or empty result sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The list position comes from pendingTrackIndex, which was stored before
					// the request, because the permission result carries no position.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case RequestCode_SetNotificationSound:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case RequestCode_SetAlarmSound:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a later result cannot reuse it.
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog; when it is not showing, the key is left
		// out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// These keys must match the ones onCreate reads.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way, until the next onPause resets the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Returns true if the given string differs from the last bad one.
	 */
	private boolean isNewBadUrl(String url) {
		// A null string is never treated as new. Any other string is new unless it equals the last
		// one stored in lastBadUrl.
		return (url != null && !url.equals(lastBadUrl));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only lists run by the manager are refreshed on restart: EXPANDED expands again, and
		// SAVED reloads with a maximum age of one day.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio184874_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 * 1000
				loadPlaylist(86_400_000);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Check last player type
		playerType = PodcastPreferences.getStreamType(this);

		// Bind to Service if needed
		if (!serviceBound && !bindPending) {
			bindPending = true;
			// NOTE:	This call is asynchronous. It will bind to the Service
			// 			if it is not already bound and on a separate thread it
			// 			will call back our implementation of ServiceConnection.
			Intent intent = new Intent("com.mivorio.dev492494.app659723.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start after onStop released it, and its connection
		// starts a new CacheSyncTask.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receiver for Service Broadcasts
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

		// Register the local receiver that listens for messages from SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the local receiver that listens for messages from the PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the control bar up to date at once; onServiceConnected repeats this once the
		// binding completes.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the list unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			// Save playlist to private storage
			if (!Audio184874_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelled before the cache service is unbound, so the task stops using a service that is
		// going away.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service is unbound, also while its connection is still on the way. Both bind flags
		// are reset, so onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unregister local service action receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister broadcast receivers
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister PlaylistManagerReceiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on the next use.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears any pending request for it.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void updateNowPlayingUi() {
		// Looked up on every call, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// Only a service on this list fills the bar; otherwise the controls are disabled and the
		// no-track text shown.
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The seek bar's range is the track duration, and the same position value drives
				// the bar and the time text.
				seekBar.setMax(audioService.getDuration());

				// The service title is shown only when no title view is cached, no text is set, or
				// the no-track text is showing, so another message already in the title stays.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}

				String desc = "0:00";
				int serviceValue = audioService.getPosition();
				// A position or duration of -1 shows 0:00.
				if (serviceValue != -1) {
					seekBar.setProgress(serviceValue);
					desc = TimeFormatter.format(serviceValue);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(desc);

				desc = "0:00";
				serviceValue = audioService.getDuration();
				if (serviceValue != -1) {
					desc = TimeFormatter.format(serviceValue);
				}
				setTotalTimeText(desc);

				// Starts the once-a-second progress polling while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only while this list is the one playing;
					// the time text follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			resetStatusBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	//endregion

	//region Player Controls

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				Intent playIntent;
				// Hands the local list to the service and plays its current index, or 0 when there
				// is no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// While this list plays, prev and next go through the service; otherwise only the
			// local cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getRewindAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getSkipAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			Playlist.ShuffleMode nextMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? Playlist.ShuffleMode.SHUFFLE
					: Playlist.ShuffleMode.SEQUENTIAL);
			String toastText = getString((nextMode == Playlist.ShuffleMode.SHUFFLE
					? R.string.audio_shuffle_is_on
					: R.string.audio_shuffle_is_off));
			setShuffleMode(nextMode, toastText);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			String toastText = "";
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					toastText = getString(R.string.repeating_current_song);
					setRepeatMode(mode, toastText);
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, toastText);
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					toastText = getString(R.string.repeat_is_off);
					setRepeatMode(mode, toastText);
					break;

				default:
					break;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// A missing key reads as OFF; valueOf throws if the stored text is not a RepeatMode
			// name. The result is null only when no preferences object is returned.
			String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(text);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// A missing key reads as SEQUENTIAL; valueOf throws if the stored text is not a
			// ShuffleMode name.
			String text = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(text);
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Preferences come first; only when they are unavailable does the mode fall back to the
		// local list, then the service, then OFF.
		Playlist.RepeatMode mode = loadRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Preferences come first; only when they are unavailable does the mode fall back to the
		// local list, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = loadShuffleMode();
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

	//endregion
}
