/*
 * Drives a playlist screen whose resources and action names each subclass fixes through the
 * constructor. onCreate registers the broadcast receiver, then either asks the manager service to
 * LOAD the saved playlist or, when isExpandable is false, builds the playlist in-process. A
 * PLAYLIST_NOT_LOADED answer triggers EXPAND, and a LOADED or EXPANDED answer swaps in the
 * manager's playlist. A track-info request goes from the context menu to pendingTrackItem,
 * showDialog(3), onPrepareDialog and startTrackInfoLookup, then to a subclass callback or
 * showTrackInfo, which removes dialog 3 and shows dialog 2. trackInfoTask and pendingTrackItem
 * hold the state of the request, cleared when it ends, is cancelled or the screen is destroyed.
 */
package com.mivorio.dev492494.app659723;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screens that list their playlist and show a track's info (Audio184858, 59, 60, 66, 68, 79,
 * 80 and 81). The playlist comes through the screen's own playlist manager: LOAD, then EXPAND from
 * the screen's four track arrays when nothing was saved. The context menu's track-info entry shows
 * progress dialog 3 while the screen's own nested listeners look the info up, then dialog 2 with
 * the details, or the failure toast. Each screen keeps the fields its callbacks fill and hands them
 * to {@link #setTrackInfo} in {@link #updateTrackInfoViews()}.
 */
public abstract class TrackListActivity extends MivorioActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so a single checker serves every screen of every subclass.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** The views of dialog 2's sections, in the order of the six track-info fields. */
    private static final int[] TEXT_IDS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};
    /**
     * Index 0 is unused: the title section has no heading or line, and the loop in onPrepareDialog
     * starts at 1.
     */
    private static final int[] HEADING_IDS = {0, R.id.artist_heading, R.id.album_heading,
            R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading};
    private static final int[] LINE_IDS = {0, R.id.artist_line, R.id.album_line,
            R.id.year_line, R.id.shoutcast_line, R.id.description_line};

    /**
     * Set once per subclass through the constructor; these pick the toolbar title, the manager
     * service, its action prefix, and the saved playlist's file and name.
     */
    private final int titleRes;
    private final Class<?> managerClass;
    private final String actionPrefix;
    private final String playlistFile;
    private final String playlistKey;
    /**
     * Resource ids of the four parallel arrays the playlist is expanded from; they are used
     * in-process and also passed to EXPAND.
     */
    private final int filesRes, titlesRes, descriptionsRes, typesRes;
    /** The headings of the third and sixth fields, where a screen keeps other data there. */
    int thirdHeadingRes = R.string.track_info_year;
    /**
     * Also decides in showTrackInfo whether a stream's sixth field is its description or its URI.
     */
    int sixthHeadingRes = R.string.track_info_description;

    /**
     * Null until it is built in onCreate or delivered by the manager, which is why the menu paths
     * check it.
     */
    Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Created with the activity on the main thread, so posted callbacks run there and may touch
     * dialogs.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Filled by setTrackInfo and read by onPrepareDialog; the index order matches TEXT_IDS.
     */
    private final String[] trackInfo = new String[6];
    /**
     * Non-null only while a lookup may still run; both the progress dialog's cancel and onDestroy
     * cancel it through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Carries the chosen item from onContextItemSelected to onPrepareDialog(3), which starts the
     * lookup.
     */
    AudioItem pendingTrackItem;

    TrackListActivity(int titleRes, Class<?> managerClass, String actionPrefix, String playlistFile,
                      String playlistKey, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        this.titleRes = titleRes;
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.playlistFile = playlistFile;
        this.playlistKey = playlistKey;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
    }

    /** The playlist the screen's manager last loaded or expanded. */
    abstract Playlist getManagerPlaylist();

    /** Hands the manager the playlist that EXPAND fills. */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's MetadataListener: the result of a live stream's metadata fetch. */
    abstract MetadataFetchTask.ResultListener newMetadataListener(AudioItem item);

    /** The screen's TrackDetailsListener: the tags read from a track's file. */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** The screen's NoInfoCallback: the details dialog with the item's own title and description only. */
    abstract Runnable newNoInfoCallback(AudioItem item);

    /** The screen's FailureCallback: the failure toast. */
    abstract Runnable newFailureCallback();

    /** The stream whose metadata fetch last failed, as the screen's MetadataListener kept it. */
    abstract String getLastBadUrl();

    /** Shows the fields the screen's TrackDetailsListener or NoInfoCallback has just filled, through {@link #setTrackInfo}. */
    abstract void updateTrackInfoViews();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The receiver is registered before LOAD starts, so no answer of the manager is missed.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // Each of the three answer actions is this screen's prefix plus a fixed suffix, the same
        // prefix used for the LOAD and EXPAND actions.
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // When isExpandable holds, the manager service loads, or expands and saves, the playlist;
        // otherwise the playlist is built here from the four arrays, never saved, and shown at
        // once.
        if (Playlist.isExpandable(this, typesRes, filesRes)) {
            loadPlaylist();
        } else {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.name = playlistKey;
            playlistExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
            playlist = playlistExpander.fromResources(this, filesRes, titlesRes, descriptionsRes, typesRes)
                    .build();
            refreshList();
        }
    }

    /** The manager looks for the saved playlist; it answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. */
    private void loadPlaylist() {
        // The manager named by managerClass reads this action and its extras; FILENAME picks the
        // saved playlist.
        Intent svcIntent = new Intent(actionPrefix + "action.LOAD");
        svcIntent.setClass(this, managerClass);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", playlistFile);
        // 86400000 ms is 24 hours, sent as the saved playlist's maximum age.
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(svcIntent);
    }

    /** The manager builds the playlist from the four track arrays, then saves it for the next LOAD. */
    private void expandPlaylist() {
        Intent svcIntent = new Intent(actionPrefix + "action.EXPAND");
        svcIntent.setClass(getApplicationContext(), managerClass);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = playlistKey;
        playlistExpander.sourceKind = Playlist.PlaylistSourceKind.AUTOMATIC;
        // ownerName is the concrete screen's class name, not TrackListActivity.
        playlistExpander.ownerName = getClass().getName();
        // The playlist is handed to the manager before the service starts, because EXPAND fills
        // this same playlist and getManagerPlaylist later returns it.
        setManagerPlaylist(playlistExpander.build());
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID", filesRes);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID", titlesRes);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsRes);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", playlistFile);
        // Saving lets the next LOAD, within the maximum age, skip EXPAND.
        svcIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the view
     * keeps one adapter.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_track_list));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // NOT_LOADED means nothing usable was saved, so the manager is asked to expand; LOADED
            // and EXPANDED both take the else branch.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else {
                // A null manager playlist leaves the current list as it is.
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    refreshList();
                }
            }
        }
    }

    /** A tap on a row: these screens play nothing, the row's menu holds what they do. */
    @Override
    public void onItemClick(final int position) {
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int pos) {
        // pos is checked before getItem, and a null item gives no menu at all.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 marks this screen's entry, and the item id carries the row position back
                // to onContextItemSelected.
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Other groups go to the superclass; group 6 is consumed even when the row's item is no
        // longer there.
        if (item.getGroupId() == 6 && playlist != null) {
            // The id is the row position set in onCreateContextMenu.
            AudioItem trackItem = playlist.getItem(item.getItemId());
            if (trackItem != null) {
                pendingTrackItem = trackItem;
                // showDialog runs onPrepareDialog(3) on every show, and that call starts the
                // lookup for pendingTrackItem.
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** The live stream's metadata, or its title alone when the fetch failed; dialog 2 shows it. */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        // The request is marked as ended before the post, so a later cancel or onDestroy has no
        // task to stop.
        trackInfoTask = null;
        pendingTrackItem = null;
        // The dialog changes are posted to the main-thread handler, whichever thread made this
        // call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next request builds
                // it anew.
                removeDialog(3);
                String title = item.title;
                String shoutcast = "";
                // A null result or the empty result leaves only the item's title and an empty
                // fourth field, which onPrepareDialog hides.
                if (result != null && result != ItemResult.empty()) {
                    String separator = System.getProperty("line.separator");
                    // The stream's name follows after a blank line: title "Radio" and name "Jazz"
                    // give "Radio", two separators, then "Jazz".
                    if (result.getName().length() > 0) title += separator + separator + result.getName();
                    // Any nonzero online counts as online; the status line and the listener lines
                    // below are joined by separators, and the bitrate line comes last without one.
                    shoutcast = (result.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + separator;
                    shoutcast += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + separator;
                    shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
                    shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
                    shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                }
                // The sixth field holds what the screen's own TrackDetailsListener/NoInfoCallback put there: the URI under URL or Path.
                setTrackInfo(title, "", "", "", shoutcast,
                        sixthHeadingRes == R.string.track_info_description ? item.description : item.uri);
                // Removing dialog 2 first makes onCreateDialog inflate a fresh view, which
                // onPrepareDialog then fills from trackInfo.
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /** The six fields dialog 2 shows: title, artist, album, the third, the fourth, the sixth. */
    void setTrackInfo(String title, String artist, String album, String third, String fourth, String sixth) {
        // Only stores the strings; the views change when dialog 2 is next prepared.
        trackInfo[0] = title;
        trackInfo[1] = artist;
        trackInfo[2] = album;
        trackInfo[3] = third;
        trackInfo[4] = fourth;
        trackInfo[5] = sixth;
    }

    /** The track-info request is over: no task runs and no item waits. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Drops the dialog of the previous info, so dialog 2 is made anew for this one. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * A null URI, or the URI whose fetch last failed, counts as no new info, so
     * startTrackInfoLookup shows the item's own info instead of fetching.
     */
    private boolean hasNewInfoUrl(final String url) {
        return url != null && !url.equals(getLastBadUrl());
    }

    /** Dialog 3 is the "getting track info" progress, dialog 2 the track info. */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3:
                // Built only when no dialog 3 exists; because every request ends in
                // removeDialog(3), every request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the running lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // When no task is running, the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the worker, and AsyncTask then skips
                            // onPostExecute.
                            trackInfoTask.cancel(true);
                            clearTrackInfoState();
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                // Kept in a field because onPrepareDialog fills this view; it is inflated without
                // a parent because the dialog holds it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The headings are reset on every show because a screen may change thirdHeadingRes and
        // sixthHeadingRes.
        if (id == 2 && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(thirdHeadingRes);
            ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(sixthHeadingRes);
            // A null or empty title shows the no-title text, so the title section never
            // disappears.
            String title = trackInfo[0] != null && trackInfo[0].length() > 0
                    ? trackInfo[0] : getString(R.string.track_has_no_title);
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
            // A section shows its heading, line and text only when its field is not empty.
            for (int i = 1; i < TEXT_IDS.length; i++) {
                // For example, an artist of "" hides the artist text, heading and line, while an
                // album of "X" shows all three.
                int visibility = trackInfo[i] != null && trackInfo[i].length() > 0 ? View.VISIBLE : View.GONE;
                ((TextView) trackInfoView.findViewById(TEXT_IDS[i])).setText(trackInfo[i]);
                trackInfoView.findViewById(TEXT_IDS[i]).setVisibility(visibility);
                trackInfoView.findViewById(HEADING_IDS[i]).setVisibility(visibility);
                trackInfoView.findViewById(LINE_IDS[i]).setVisibility(visibility);
            }
        } else if (id == 3 && pendingTrackItem != null) {
            // Each show of dialog 3 starts one lookup; pendingTrackItem stays set until the
            // request is cleared.
            startTrackInfoLookup(pendingTrackItem);
        }
    }

    /**
     * A live stream's metadata is fetched unless its last fetch failed, then the item's own info
     * shows; an asset's tags are read from the playlist's assets folder, another file's from its
     * URI. An asset that cannot be opened ends in the failure toast.
     */
    private void startTrackInfoLookup(final AudioItem trackItem) {
        // Live streams never have file tags read; they take the metadata fetch or the no-info
        // path.
        if (trackItem.streamType.isLive()) {
            if (hasNewInfoUrl(trackItem.uri)) {
                // Each request gets a new listener, which carries the item the result belongs to.
                MetadataFetchTask urlTask = new MetadataFetchTask(newMetadataListener(trackItem));
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
            } else {
                // Posted rather than run, so the dialog work happens after onPrepareDialog
                // returns.
                handler.post(newNoInfoCallback(trackItem));
            }
        } else if (trackItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(newTrackInfoListener(trackItem));
            trackInfoTask = assetTask;
            try {
                String assetUri = trackItem.uri;
                // With folder "music" and uri "a.mp3", the asset opened is "music/a.mp3"; a null
                // or empty folder uses the uri alone.
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) assetUri = folder + "/" + assetUri;
                // Opened here on the main thread, so a missing asset fails before the task starts;
                // the task receives the open descriptor.
                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                assetTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException ex) {
                // trackInfoTask was already set but never executed, so it is cleared before the
                // failure toast.
                clearTrackInfoState();
                handler.post(newFailureCallback());
            }
        } else {
            // Anything that is neither live nor an asset is read by its URI string.
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(newTrackInfoListener(trackItem));
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{trackItem.uri});
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /** The lookup is cancelled first, as its callbacks post dialog changes to this screen. */
    @Override
    public void onDestroy() {
        // The task is cancelled before clearing so its handle is still known; unregistering then
        // stops manager answers from reaching a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearTrackInfoState();
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }
}
