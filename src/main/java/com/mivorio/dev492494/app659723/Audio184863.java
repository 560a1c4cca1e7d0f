/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and sends play, pause, stop, skip and seek requests to a bound AudioService,
 * whose local broadcasts drive the seek bar, time labels, title and play/pause buttons. A second
 * bound AudioCacheService downloads tracks for offline play, and a CacheSyncTask brings cache
 * entries into line with files and the player after binding. Loading, expanding and saving go
 * through Audio184863_PlaylistManager as a started service, whose result broadcasts replace the
 * activity's playlist and hand it to the player. onStart binds both services and registers the
 * receivers, and onStop undoes all of it.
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
 * Besides being the screen, the activity is the click listener for the transport buttons and the
 * row-click and context-menu listener that refreshList hands to AudioListAdapter.
 */
public class Audio184863
extends MivorioActivity
implements View.OnClickListener,
		   AudioListAdapter.ItemClickListener,
		   AudioListAdapter.ContextMenuListener {

	/**
	 * Codes 1 to 3 serve twice: as the request code for the WRITE_EXTERNAL_STORAGE request and as
	 * the selector in setAsWithPermission. This lets onRequestPermissionsResult map a result back
	 * to a RingtoneManager type. Code 50 is only the startActivityForResult code for the system
	 * write-settings screen.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static final String LOG_TAG = "Audio";
	/**
	 * Context-menu group ids. onCreateContextMenu adds each entry with its group set to one of
	 * these and its item id set to the list position, and onContextItemSelected switches on the
	 * group and reads the position back from the id.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_CACHED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They share
	 * numbers with the menu groups but are a separate set of ids.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Saved and restored under the key LastBad7Html. For live streams, isNewBadUrl compares a uri
	 * against it to decide whether to start a metadata lookup.
	 */
	volatile String lastBadUrl;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a real title is shown and may be replaced.
	 */
	private String statusText;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getDefaultSwatch, and it is later
	 * passed to AppUtils.getAppTitle when share text falls back to the app title.
	 */
	int defaultColor = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Request code of a ringtone action that is waiting on a permission step, paired with
	 * pendingTrackIndex. Both go back to -1 when the step finishes, is declined or is cancelled,
	 * and onActivityResult only continues when both are set.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the list position of the chosen track, not a RingtoneManager
	 * type. It is passed on as the position argument of setAsRingtone. -1 means none.
	 */
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track resources must be expanded by the
	 * playlist manager. It decides whether onStop saves the playlist and onRestart reloads or
	 * re-expands it, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	private StreamType playerType = StreamType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors for the player controls. applyThemeColors overwrites them from the toolbar theme
	 * or the swatch accent before any indicator uses them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call that
	 * may not have connected yet, so onStart does not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * Holds the return value of bindService, so it is true once binding was accepted, before
	 * onServiceConnected runs.
	 */
	private boolean cacheServiceBound;
	/**
	 * Switches for the ringtone, notification, alarm and share context entries. They are checked
	 * both when the menu is built and again when a selection is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation that was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts it once the item is found, and stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady;
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * When true, the next refreshList or service connection starts track 0 if the player is free.
	 * It is cleared once used.
	 */
	private boolean pendingRefresh;
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. It is used once, by
	 * refreshList or onServiceConnected, whichever finds both a playlist and a service first.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	private AudioCacheController cacheBinder;
	private CacheSyncTask cacheTask;
	/**
	 * The track info dialog's text and scroll offset are kept in these fields and in the saved
	 * Bundle, so the dialog can be rebuilt with the same content after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata lookup is pending. onPrepareDialog reads it for the progress dialog, and
	 * it is saved under GettingTrackInfo so a restore knows a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	private MenuItem refreshMenuItem;
	private static boolean autoRetry = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Builds the analytics event name from the log tag. "Audio" lower-cased plus the suffix gives
	 * audio_event.
	 */
	private static String getEventName() {
		return LOG_TAG.toLowerCase() + "_event";
	}

	/**
	 * Sets up the controls and list, and restores dialog and menu state from the Bundle. It then
	 * either asks the playlist manager to load an expandable playlist, whose answer arrives later
	 * in PlaylistManagerReceiver, or builds a fixed playlist from resource arrays and shows it at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio184863_activity_title);
		// The player controls come from a ViewStub. With NO_ID the inflated root keeps the id from
		// its own layout, and the stub is hidden if inflation returned nothing.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause fields are also looked up lazily in updatePlayPauseButtons. The null
		// checks let either path run first without looking them up twice.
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// recyclerView is used without null checks across the class, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultSwatch(this);
		}
		boolean trackInfoPending;
		// On recreation this restores the dialog fields and menu flags. A restored pending item
		// means a metadata lookup was running, so it also counts as track info pending for the
		// load-age choice below.
		if (savedInstanceState != null) {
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
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// The AutoPlayTrack extra is kept for refreshList and onServiceConnected, whichever first
		// has both a playlist and a service.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// When the playlist manager is idle, this chooses between loading a saved expandable
		// playlist and building a fixed one. While the manager is busy, the activity waits for its
		// broadcast and only works out the flags.
		if (!Audio184863_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio184863_track_types,
					R.array.Audio184863_track_files);
			if (playlistExpandable) {
				// For example, on a fresh start with no dialog to restore, a saved file up to
				// DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is accepted. With a dialog to
				// restore, maxAge is 0.
				needRefreshAction = true;
				// Reload right away when a track info dialog is being restored.
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A fixed playlist comes from four parallel resource arrays (files, titles,
				// descriptions and types) with the saved shuffle and repeat modes, and it is shown
				// right away without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio184863/playlist_4";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio184863_track_files,
						R.array.Audio184863_track_titles,
						R.array.Audio184863_track_descriptions,
						R.array.Audio184863_track_types);
				resourceExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// A null Bundle here means a fresh activity while the manager is still loading or
			// expanding, so the flags are not in a Bundle and are computed from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio184863_track_types, R.array.Audio184863_track_files);
			}
			if (Audio184863_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Handles the return from the system write-settings screen. If access is now granted and a
	 * ringtone action is waiting, it moves on to the storage-permission step. Otherwise the
	 * pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setAsWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the storage permission result back to a ringtone type through the request code and
	 * applies it to pendingTrackIndex. The pending pair is cleared after every code, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
	    }
	    pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Second step of setting a sound. It records the pending action and then checks
	 * WRITE_EXTERNAL_STORAGE. Without that permission it shows a rationale or asks directly, and
	 * the answer arrives in onRequestPermissionsResult under permissionRequestCode. With it, the
	 * sound is applied at once and the pending pair is cleared. Codes other than 1 to 3 do
	 * nothing.
	 */
	private void setAsWithPermission(int permissionRequestCode, int trackIndex) {
		pendingPermissionRequest = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio184863.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio184863.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
					 	public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The request uses the stored field, which holds the same code
									// set on entry to this method.
									ActivityCompat.requestPermissions(Audio184863.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			} else {
				ActivityCompat.requestPermissions(Audio184863.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			switch (permissionRequestCode) {
				case REQUEST_CODE_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid item, that the item is not a
	 * live stream, and, for the ringtone type only, a phone radio. The first failed check shows a
	 * toast and stops. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.streamType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other type throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * A device counts as able to take a ringtone unless it reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager also counts as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Below Android M there is no runtime write-settings grant, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * First step when write-settings access is missing. It asks the user, and on OK opens the
	 * system screen for this package. onActivityResult with code 50 then continues the flow.
	 * Negative, any other button, or cancel drops the pending action.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
		pendingPermissionRequest = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev492494.app659723"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons, so callers must switch on BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Builds the long-press menu for one row. Every entry carries a MENU_ group and the row
	 * position as its item id. Which entries appear depends on the enabled flags, a phone radio,
	 * the item's cache state, and whether the service is playing this playlist at this row.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone needs a phone radio, so the entry is hidden on devices that
			// report none.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Without an item only the sound and share entries remain, since the cache and player
			// entries need its uri.
			if (audioItem == null) {
				return;
			}
			// The cache entries apply to remote tracks that are not live, by their cache state.
			if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
				// With no bound cache service the state is NONE and hasCachedFile is not asked, so
				// the two download entries appear.
				CacheItem.CacheState cacheState = cacheService != null && cacheService.isItemInCache(audioItem.uri)
						? cacheService.getCacheItem(audioItem.uri).state : CacheItem.CacheState.NONE;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService != null && cacheService.hasCachedFile(audioItem.uri)) {
					contextMenu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
				} else {
					contextMenu.add(MENU_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
			}
			// The player entries apply to the service's current track of this playlist.
			if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
				// Pause is offered only while playing, but stop and restart are offered for the
				// current track in any state.
				if (audioService.isPlaying()) {
					contextMenu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				contextMenu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
				contextMenu.add(MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
			} else if (cacheService != null && cacheService.hasCachedFile(audioItem.uri)) {
				contextMenu.add(MENU_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
			} else {
				contextMenu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position. -1 means the entry did not come from
		// onCreateContextMenu, so it goes to the superclass.
		int position = item.getItemId();
		// The id is the position only for entries built by onCreateContextMenu. Other menus' items
		// fall through to the superclass.
		if (position != -1) {
			int menuGroup = item.getGroupId();
			// Track info only stores the item and opens the progress dialog. The lookup itself
			// starts in onPrepareDialog.
			if (menuGroup != MENU_TRACK_INFO) {
				// updateList is set only by MENU_RESTART, to redraw rows after a progress reset.
				// intent is filled only by MENU_SHARE.
				boolean updateList = false;
				Intent intent = null;
				switch (menuGroup) {
					case MENU_RINGTONE:
						if (ringtoneMenuEnabled) {
							// With write-settings access the flow goes straight to the storage
							// check. Without it, the system settings screen comes first and
							// onActivityResult resumes it.
							if (canWriteSettings()) {
								setAsWithPermission(REQUEST_CODE_RINGTONE, position);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
							}
						}
						break;
					case MENU_NOTIFICATION:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								setAsWithPermission(REQUEST_CODE_NOTIFICATION, position);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
							}
						}
						break;
					case MENU_ALARM:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								setAsWithPermission(REQUEST_CODE_ALARM, position);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
							}
						}
						break;
					case MENU_SHARE:
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									String shareText = buildNowPlayingText(audioItem);
									// An empty text from buildNowPlayingText, for example for an
									// item with neither title nor uri, falls back to a
									// listening_to line with the app title.
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					// Builds a PendingIntent that will make AudioService play this position. It
					// carries the playlist id, the manager prefix, an optional title, and a second
					// PendingIntent that reloads the saved playlist. A download is then queued
					// that fires it when done. Each PendingIntent gets its own code from
					// RequestCodes.next(), so the system does not merge it with another.
					case MENU_CACHE_AND_PLAY:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_MANAGER_PREFIX",
										Audio184863_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TITLE", title);
								}
								Intent loadIntent = Audio184863_PlaylistManager.createLoadIntent(this,
										"Audio184863_playlist.json");
								playIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playerIntent != null) {
									// A bound cache service takes the download directly. Otherwise
									// a DOWNLOAD intent starts the service with the same uri and
									// the autoplay PendingIntent.
									if (cacheService != null) {
										cacheService.enqueueDownload(audioItem.uri, false, true, playerIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT",
												playerIntent);
										startService(downloadIntent);
									}
									trackDetailViewed();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Like cache-and-play but without autoplay. Local and live items are skipped
					// quietly.
					case MENU_DOWNLOAD:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
								if (cacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev492494.app659723.extra.AUTOPLAY", false);
									startService(downloadIntent);
								} else {
									cacheService.downloadFile(audioItem.uri);
								}
							}
						}
						break;
					case MENU_CANCEL_DOWNLOAD:
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					// Both play entries use the same path. playTrackAt decides how the service
					// plays the file.
					case MENU_PLAY:
					case MENU_PLAY_CACHED:
						playTrackAt(position);
						trackDetailViewed();
						break;
					// Pause, and stop below, act only when the service holds this playlist and the
					// row is its current track. startIndex is reset and auto start is turned off
					// first.
					case MENU_PAUSE:
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(pauseIntent);
						}
						break;
					case MENU_STOP:
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(stopIntent);
						}
						break;
					// For the current track, restart seeks to 0 and resets the cached download
					// progress. For any other row it only resets that progress, and only if a
					// cache service is bound. Either case redraws the rows.
					case MENU_RESTART:
						if (audioService != null && playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setDownloadProgress(playlist.getUri(position), 0);
								}
								updateList = true;
							} else if (cacheService != null) {
								cacheService.setDownloadProgress(playlist.getUri(position), 0);
								updateList = true;
							}
							if (updateList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes through the bound service, or by starting the service with a DELETE
					// intent for the uri when not bound.
					case MENU_DELETE_DOWNLOAD:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (cacheService == null) {
									Intent deleteIntent = new Intent("com.mivorio.dev492494.app659723.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev492494.app659723.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								} else {
									cacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param maxAge The maximum age of the file, in milliseconds.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
		// PlaylistManagerReceiver answers the second by expanding the playlist from resources.
		Intent loadIntent = new Intent("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.action.LOAD", null, this,
				Audio184863_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
				"Audio184863_playlist.json");
		loadIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Gives the manager a playlist built with only name, source kind, modes and owner, along with
	 * the four resource array ids, and asks it to expand and save to the JSON file. Its
	 * PLAYLIST_EXPANDED broadcast replaces the activity's playlist. The refresh animation runs
	 * until that broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio184863_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio184863/playlist_4";
		expander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio184863_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio184863_track_files);
		refreshIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio184863_track_titles);
		refreshIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio184863_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio184863_track_types);
		refreshIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
				"Audio184863_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * restores the saved scroll row. With a bound service it uses a pending auto-play or refresh.
	 * Playback starts only if the player is stopped, or paused on a different playlist, so a
	 * running track keeps going. Both pending values are cleared once either branch runs.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio184863));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean newPlaylist = !(playlist.isSameAs(audioService.getPlaylist()));
			if (audioService.isStopped() ||
				(audioService.isPaused() && newPlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (pendingRefresh) {
			boolean newPlaylist = !(playlist.isSameAs(audioService.getPlaylist()));
			if (audioService.isStopped() ||
				(audioService.isPaused() && newPlaylist)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		pendingRefresh = false;
	}

	/**
	 * Builds share text from an item. For example, title Song, artist Band and year 1999 give
	 * "Song (Band, 1999)". Year alone gives "Song (1999)". A shareable uri is appended after a
	 * space. An item without a title uses its uri alone. The result is wrapped in listening_to,
	 * and an empty result stays "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistSpecified = (artist != null && artist.length() > 0);
				boolean albumSpecified = (album != null && album.length() > 0);
				boolean yearSpecified = (year != null && year.length() > 0);
				if (artistSpecified || albumSpecified || yearSpecified) {
					title += " (";
					if (artistSpecified) {
						title += artist;
						if (albumSpecified) {
							title += ", " + album;
						}
						if (yearSpecified) {
							title += ", " + year;
						}
					} else if (!albumSpecified) {
						if (yearSpecified) {
							title += year;
						}
					} else {
						title += album;
						if (yearSpecified) {
							title += ", " + year;
						}
					}
					title += ")";
				}
				if (audioItem.hasShareableUri()) {
					String uri = audioItem.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += uri;
				}
				nowPlayingText = title;
			} else {
				// Fall back to the item's URI when it has no title.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Binds both services and registers the three local receivers, each behind a guard so a
	 * repeated start does not double them. It then syncs the seek bar with whatever the service
	 * already reports.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getStreamType(this);
		// bindRequested blocks a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev492494.app659723.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Player broadcasts go to AudioServiceReceiver, which ignores them unless the service
			// plays this playlist.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services and unregisters the receivers. The
	 * title view and seek bar fields are cleared so they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean saving = Audio184863_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding when only bindRequested is set also covers a bind whose connection has not
		// arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		// The playlist travels through the manager's static current playlist, not the intent, so
		// it must be set before the service handles SAVE.
		Intent saveIntent = new Intent("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.action.SAVE", null,
				this, Audio184863_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
				"Audio184863_playlist.json");
		Audio184863_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void restoreListPosition() {
		// Reads the first fully visible row stored by saveListPosition, or 0 if nothing was
		// stored.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a refresh. NO_POSITION, for example on an empty list, is
	 * stored as 0. The playlist's playback state name and current index are stored as well.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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

	/**
	 * Re-reads the seek bar view and redraws the controls from the service. If the service is
	 * missing or playing another playlist, everything resets to 0:00 and no_track. Otherwise the
	 * bar range is the duration, a position of -1 is drawn as 0, the title is replaced only when
	 * none or no_track is shown, and progressUpdater is scheduled one second out while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String currentTimeStr = "0:00";
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeStr = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTimeStr);
					int duration = audioService.getDuration();
					String totalTimeStr = "0:00";
					if (duration != -1) {
						totalTimeStr = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTimeStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it plays this playlist, but the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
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
			}
		}
	}

	/**
	 * Compares playlists with isSameAs only and ignores the playback state, so a stopped service
	 * that still holds this list counts too.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * When both buttons exist, exactly one is visible. Pause shows only when playing is true and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the paused-state blink and leaves the time visible, since a blink tick may have hidden
	 * it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the value can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata lookup and drops the service reference. Unbinding happens in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		stopBlinking();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row is saved on every pause so restoreListPosition can return to it after a
		// reload.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Calls Playlist.reset() before comparing. If the service's list isEqualTo the activity's,
		// the index is left alone. If it differs but isSameAs the new list, the playing track's
		// index is carried over. An unrelated service list returns without handing anything over.
		// Otherwise the service's playback state is copied and the new list is set.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.reset();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					// For example, if index 3 of the service's list still holds the playing item,
					// 3 is used. If not, the item is looked up in the new list, first by instance
					// and then by uri. A -1 result leaves the new list's own index.
					if (trackIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								// Try matching file name if instances don't match.
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, takes the saved repeat and shuffle modes, is synced into the service and
	 * redrawn. A failed load triggers expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. The service is updated only if it is
				// bound and has no playlist, or already holds one that isSameAs the old activity
				// playlist.
				boolean updateService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio184863_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIconTints();
					// The loaded list is written back through the manager, now with the modes just
					// applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restarts the paused blink when the service is paused on the new list, since
					// updateSeekBar stopped it when the lists did not yet match.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else {
				if ("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					// No usable saved playlist was found, so it is rebuilt from the resource
					// arrays.
					expandPlaylist();
				} else if ("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					boolean updateService = true;
					if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
						updateService = false;
					}
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist newPlaylist = Audio184863_PlaylistManager.getCurrentPlaylist();
					if (newPlaylist != null) {
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshList();
						updateIconTints();
						if (updateService) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					stopRefreshAnimation();
				} else if ("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
					// Nothing to do once the playlist is saved.
				} else if ("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusValue = intent.getStringExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS");
					if (statusValue != null) {
						// PlaylistStatus.valueOf throws on a name the enum does not know. Only
						// ERROR_EXPANDING changes anything here.
						PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Called when a metadata lookup ends. It clears the task and pending item at once, then, on
	 * the main thread, closes the progress dialog, builds the title and status text, clears
	 * artist, album and year, and recreates and shows the track info dialog. A null or empty
	 * result leaves the status blank, so bindInfoRow hides that row.
	 */
	void showTrackInfo(final AudioItem audioItem, final ItemResult result) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String br = System.getProperty("line.separator");
					String status = "";
					if (result == null || result == ItemResult.empty()) {
						trackInfoTitle = audioItem.title;
					} else {
						// For example, title Song and result name Station give Song, two line
						// breaks, then Station. An empty name keeps just the title.
						if (result.getName().length() > 0) {
							trackInfoTitle = audioItem.title + br + br + result.getName();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A result.online of 0 reads as offline and any other value as online.
						// Listener counts and bitrate follow, one per line.
						status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
						// Each getString fills a format string with the result's counters. The
						// current line takes two values, current and unique listeners.
						status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br;
						status += getString(R.string.metadata_peak_listeners, result.peakListeners) + br;
						status += getString(R.string.metadata_max_listeners, result.maxListeners) + br;
						status += getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadUrl. Null is never new.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * The lookup is over: its task and item are dropped, so the progress dialog's cancel no longer
	 * cancels it.
	 */
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * A track info dialog left from an earlier lookup is dropped, so the next show creates it
	 * afresh.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * A negative position is ignored. Any other position is marked current and sent to the service
	 * by playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		trackDetailViewed();
	}

	/**
	 * Turns player broadcasts into UI updates. Every broadcast is ignored while the service is
	 * unbound or holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev492494.app659723.broadcast.STATE_CHANGED".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.STATE");
				intent.getIntExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState name. valueOf throws on null or unknown
				// names.
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusValue);
				switch (status) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Preparing already shows the pause button and resets the time, so a loading
					// track looks active before sound starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// A stopped player clears a real title to an empty string but leaves the
					// no_track text as it is.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so each one reflects the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev492494.app659723.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev492494.app659723.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev492494.app659723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String updatedText = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the player is stopped, any other text replaces
				// a real title with an empty string instead.
				if (updatedText == null || updatedText.length() == 0) {
					updatedText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						updatedText = "";
					}
				}
				setTrackTitle(updatedText);
			} else if ("com.mivorio.dev492494.app659723.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reported through the state broadcasts.
			} else if ("com.mivorio.dev492494.app659723.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ringtone results are not reported to the user.
			if ("com.mivorio.dev492494.app659723.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev492494.app659723.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each id is created once and reused until removeDialog. The progress dialog is removed after
	 * each lookup so the next show creates and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs from these ids are kept by the activity until removeDialog.
		// prepareTrackInfoDialog and the progress cancel path remove them so that fresh views are
		// built next time.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its rows and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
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
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog, so the next request
				// builds and prepares it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Shows a heading, separator and text of the track info dialog when the value is set, hides them otherwise.
	 */
	private void bindInfoRow(View heading, View line, TextView text, String value) {
		// Null and empty values both hide all three views.
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the track info dialog from the trackInfo fields. For the progress dialog it starts
		// the lookup for pendingTrackItem, which ends in showTrackInfo.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows track_has_no_title rather than a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				bindInfoRow(trackInfoView.findViewById(R.id.artist_heading),
						trackInfoView.findViewById(R.id.artist_line),
						(TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
				bindInfoRow(trackInfoView.findViewById(R.id.album_heading),
						trackInfoView.findViewById(R.id.album_line),
						(TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
				bindInfoRow(trackInfoView.findViewById(R.id.year_heading),
						trackInfoView.findViewById(R.id.year_line),
						(TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
				bindInfoRow(trackInfoView.findViewById(R.id.shoutcast_heading),
						trackInfoView.findViewById(R.id.shoutcast_line),
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				bindInfoRow(trackInfoView.findViewById(R.id.description_heading),
						trackInfoView.findViewById(R.id.description_line),
						descriptionText, trackInfoDescription);
				// The scroll is posted so it runs after layout, when the description's height is
				// known. trackInfoScrollY puts back the offset saved before recreation.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.streamType.isLive()) {
					// A live stream whose uri equals lastBadUrl is not queried again. It shows an
					// empty result instead.
					if (isNewBadUrl(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						MetadataFetchTask.ResultListener streamListener = new Audio184863$16(this, audioItem);
						MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					// A live stream that was already queried is not looked up again. A Runnable
					// built with this activity and the item is posted instead.
					handler.post(new Audio184863$18(this, audioItem));
					return;
				}
				// Non-live items share one listener. Assets are read through an
				// AssetFileDescriptor, and anything else through RemoteMetadataTask with the uri.
				this.pendingTrackItem = audioItem;
				TrackInfoListener listener = new Audio184863$17(this, audioItem);
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder music and uri a.mp3 the asset path is music/a.mp3. A null or
						// empty folder uses the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is dropped and a Runnable
						// built with this activity is posted to the handler.
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio184863$19(this));
						}
						return;
					}
				}
				RemoteMetadataTask fileTask = new RemoteMetadataTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}
			// There is no pending item, for example after a restore, so the progress dialog is
			// removed on the next handler turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the action bar when showShareAction is set and removed
		// otherwise. The refresh item stays only when needRefreshAction is set, and a refresh
		// requested before the menu existed starts its animation here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem;
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			// Saves the scroll row first, because the expanded playlist replaces the adapter data
			// and refreshList scrolls back to the saved row.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				trackDetailViewed();
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			// The shuffle items leave consumed false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			// The repeat items are consumed only when a playlist exists. Without one they go to
			// the superclass and nothing changes.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.share:
				// The text prefers the service's current title, followed by a space and its
				// shareable uri. Failing that it uses the playlist's current item through
				// buildNowPlayingText, and failing both a listening_to line with the app title.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
				break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		// Checks the submenu entries that match the saved shuffle and repeat modes, so the radio
		// state follows changes made by the control buttons too.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads back. The scroll offset is taken from the live
		// dialog only while it is showing. Otherwise TrackInfoScrollY is not written, and onCreate
		// restores 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, on return from the stopped state: an EXPANDED status runs the
		// expansion again, and a SAVED status reloads the file if it is under a day old. Other
		// statuses do nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio184863_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch color of -1 means none, so only the accent color is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// The controls bar takes the swatch color as its background, and the icon tints follow
			// the accent through applyThemeColors.
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * A color of -1 takes the primary color of the toolbar theme. If the toolbar_theme attribute
	 * is missing, activeColor keeps its previous value. The inactive color is the theme's
	 * secondary color, or the active color without a theme.
	 */
	private void applyThemeColors(int color) {
		int toolbarTheme;
		if (color == -1) {
			toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}
		// Play, pause, previous, next and the three labels take the active color. The shuffle and
		// repeat indicators take the inactive color until setShuffleModeIndicator or
		// updateRepeatIndicator retints them.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * SHUFFLE only changes the tint to the active color. The other modes also reset the icon and
	 * use the inactive tint.
	 */
	private void setShuffleModeIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the activity playlist and on the service's playlist, shuffling the activity
	 * playlist on SHUFFLE. The service list is shuffled separately only when it does not match the
	 * activity list. The mode is saved under PLAYLIST_MODE, and a toast shows when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !serviceList.matches(playlist))) {
				serviceList.shuffle();
			}
		}
		setShuffleModeIndicator(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Preferences file for the shuffle and repeat modes. It is separate from getPreferences, which
	 * keeps the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev492494.app659723.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is saved. valueOf throws if the stored name is not a
	 * RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String savedRepeatMode = settings.getString("REPEAT_MODE", defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
		}
		return repeatMode;
	}

	/**
	 * The fallbacks to the playlist, the service and OFF are used only when the preferences object
	 * is null, since the saved lookup otherwise has a default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String savedShuffleMode = settings.getString("PLAYLIST_MODE", defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
		}
		return shuffleMode;
	}

	/**
	 * As with repeat, the saved value wins and the fallbacks apply only without a preferences
	 * object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The mode is applied to both the service and the playlist, then shown on the indicator and
	 * saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK has its own icon. ONE_TRACK and ALL_TRACKS use the active tint, and OFF uses the
	 * inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Marks the position current and reads the item through the adapter. Only when both the item
	 * and the service exist does it hand over the playlist and send a play intent with the index.
	 * The title view field is cleared so it is looked up again. If the service is not bound yet,
	 * the same intent is used to bind; otherwise the controls refresh at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) { playlist.setCurrentIndex(position); }
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * On connect it picks up the service, redraws the controls and restarts the blink if the
	 * service is paused on this list. A non-empty service playlist that isSameAs this one replaces
	 * the activity's list, so both use one object. An empty or missing service list is given this
	 * one instead. A pending auto-play or refresh then starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceRef, and the checks below allow for it
			// being null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateIconTints();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect it sets the cache service's current file, merges this screen's cache file
			// into it, and starts a CacheSyncTask, which onStop cancels.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio184863_cache.dat");
			// Once connected, the cache entries are brought into line with the files and the
			// player.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio184863.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};

	/**
	 * True only when the cache service is bound, the name is non-empty, and the path the service
	 * maps it to exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Runs off the main thread over every playlist item, matching cache entries to files on disk
	 * and, when a player is bound, to the current track's state. It stops early when cancelled and
	 * returns whether any entry changed, which onPostExecute uses to redraw. owner must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio184863 owner;

		@Override
		protected Boolean doInBackground(Object... args) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// Cached files count as available only while Wi-Fi is connected, so going off
				// Wi-Fi unflags them and resets DOWNLOADED entries to NONE.
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				boolean isOnline = NetworkUtils.isOnline();
				if (owner.audioService != null) {
					boolean sameAsQueue = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// currentItem is the service's item only when it plays this playlist.
					// Otherwise AudioItem.empty() is compared against.
					AudioItem currentItem = sameAsQueue ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					int i = 0;
					while (i < count) {
						if (isCancelled()) { break; }
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean currentTrack = audioItem.isSameTrack(currentItem);
							if (owner.cacheService.isItemInCache(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
								// A flagged entry is unflagged when its file is not available. An
								// unflagged DOWNLOADED entry is flagged if its file is available,
								// or set back to NONE if not.
								if (cacheItem.flagged) {
									boolean cacheFileAvailable = wifiConnected && owner.isCachedFileAvailable(cacheItem.filePath);
									if (!cacheFileAvailable) {
										owner.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFileAvailable = wifiConnected && owner.isCachedFileAvailable(cacheItem.filePath);
										if (cacheFileAvailable) {
											owner.cacheService.setItemFlag(itemUri, true);
										} else {
											owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// While online, queued entries are handed to the cache
								// service for download, as long as the item is cacheable and not a
								// live stream.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									// While online, QUEUED entries of remote, non-live items are
									// handed back to the cache service to download.
									if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
										owner.cacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
									// An entry still marked PLAYING or STREAMING that is no longer
									// the current track of this list is set to STOPPED.
									boolean clearCache = false;
									if (!sameAsQueue) {
										clearCache = true;
									} else {
										if (!currentTrack) {
											clearCache = true;
										}
									}
									if (clearCache) {
										owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry then takes the live player state:
							// STREAMING or PLAYING while playing, PAUSED while paused, and nothing
							// while stopped.
							if (sameAsQueue && currentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				} else {
					// Without a bound player only the file and flag checks run, with no player
					// state to match.
					int count = owner.playlist.size();
					int i = 0;
					while (i < count) {
						if (isCancelled()) { break; }

						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (owner.cacheService.isItemInCache(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
								boolean cacheFileAvailable = false;
								if (cacheItem.flagged) {
									cacheFileAvailable = wifiConnected && owner.isCachedFileAvailable(cacheItem.filePath);
									if (!cacheFileAvailable) {
										owner.cacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										cacheFileAvailable = wifiConnected && owner.isCachedFileAvailable(cacheItem.filePath);
										if (cacheFileAvailable) {
											owner.cacheService.setItemFlag(itemUri, true);
										} else {
											owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}

						i++;
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only for a run that was not cancelled and changed at least one
			// entry.
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Collapsing the refresh item's action view ends the animation. The remembered request is
	 * cleared too, so a menu rebuilt later does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Redraws both indicators from the saved modes after a new playlist or service connection.
	 */
	private void updateIconTints() {
		setShuffleModeIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
	 * current index, or 0 with no playlist. Previous and next go to the service when it plays this
	 * list; otherwise they only move the playlist's current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			Intent intent = null;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev492494.app659723.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev492494.app659723.extra.PLAYER_TYPE", 0);
					startService(intent);
					trackDetailViewed();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass());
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
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass());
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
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
				}
			}
		}
	}

	/**
	 * Resolves the analytics event name and title for a track that was opened.
	 */
	private void trackDetailViewed() {
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible. It starts when the
	 * player is paused on this list and stops through stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) { currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE); }
			blinkState = !blinkState;
		}
	});

	/**
	 * Polls the service position and reschedules itself one second later only while playing, so it
	 * stops by itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reuses a single Toast and updates its text, rather than creating one per message.
	 */
	private void showToast(String text) {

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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio184863_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	 * Asks the shared static checker, with the material key, whether a parent screen can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
