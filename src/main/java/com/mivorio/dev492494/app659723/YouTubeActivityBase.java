/*
 * Shows the items of a single feed, whose URL comes from the subclass, and refreshes that feed
 * through YouTubeService. refreshFeed resolves the feed's channel row and decides whether the data
 * is stale. When it is, refreshFeed registers a response receiver, clears last_update and starts
 * the service. The start and response receivers expand the refresh action view while the fetch
 * runs. A final processed broadcast collapses it and stamps last_update. Loader 1 queries the
 * items for channelId. onPause tears down the receivers and stops the service, and onResume
 * registers again and rechecks staleness.
 */
package com.mivorio.dev492494.app659723;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks {
    /**
     * This screen's feed, set in onCreate. The receivers accept only broadcasts whose URL equals
     * it.
     */
    private String feedUrl;

    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;
    /**
     * -1 means not yet set; onCreate reads it from AppUtils only while it is still -1.
     */
    int channelSource = -1;

    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshItem call made before the menu existed, so that onCreateOptionsMenu can
     * replay it.
     */
    private boolean refreshPending;

    /**
     * Stays -1 until refreshFeed finds the channel row. The item loader's selection uses this
     * value.
     */
    private long channelId = -1;

    /**
     * The null check prevents double registration; onPause unregisters the receiver and resets the
     * field to null.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev492494.app659723.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    protected abstract String getFeedUrl();

    public final void refreshFeed(boolean userRequest, boolean nextPage) {
        // A non-null responseReceiver means a refresh is already in flight, so this call does
        // nothing until that receiver is unregistered. A null or empty URL also skips the refresh.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();

            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            // The row is inserted with both title and link set to the feed URL. The returned Uri
            // is then queried, and its id becomes channelId.
            Uri insertResult = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
            boolean needUpdate = false;
            String now = DateUtils.getCurrentDate();

            Cursor cursor = resolver.query(insertResult, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // channelId and needUpdate change only when the query returns a row; otherwise no
                // refresh is started.
                channelId = ContentUris.parseId(insertResult);

                if (userRequest)
                    needUpdate = true;
                else {
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    // An empty last_update is treated as stale. It is empty on a fresh row, or
                    // when an earlier refresh cleared it and never finished.
                    if (lastUpdate == null || lastUpdate.equals(""))
                        needUpdate = true;
                    else {
                        // Update only when the last update is more than five minutes old
                        boolean stale;
                        Date dateOfLastUpdt = DateUtils.parseDate(lastUpdate);
                        if (dateOfLastUpdt == null)
                            stale = true;
                        else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(dateOfLastUpdt);
                            // Example: a last update at 10:00 gives 10:05. If now is 10:07,
                            // compareTo is negative and the feed is stale. If now is 10:03
                            // (positive) or exactly 10:05 (zero), the feed is not stale.
                            calendar.add(Calendar.MINUTE, 5);
                            Date datePlus5Min = calendar.getTime();
                            Date dateOfNow = DateUtils.parseDate(now);

                            int datePlus5Min_vs_now;
                            // If either date fails to parse, the value -1 marks the feed stale.
                            if (datePlus5Min == null || dateOfNow == null)
                                datePlus5Min_vs_now = -1;
                            else
                                datePlus5Min_vs_now = datePlus5Min.compareTo(dateOfNow);

                            stale = (datePlus5Min_vs_now < 0);
                        }

                        if (stale)
                            needUpdate = true;
                    }
                }
                cursor.close();
            }

            if (needUpdate) {
                // A user-requested refresh skips the loading view; the refresh action view signals
                // progress instead.
                if (!userRequest)
                    showLoading();

                IntentFilter processFilter = new IntentFilter("com.mivorio.dev492494.app659723.intent.action.FEED_PROCESSED");
                processFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                // The receiver is registered before the service starts, so a FEED_PROCESSED
                // broadcast cannot arrive unheard.
                registerReceiver(responseReceiver, processFilter);

                values = new ContentValues();
                // Clearing last_update first means that a refresh interrupted before completion is
                // seen as stale by the next check.
                values.put("last_update", "");
                resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});

                Intent feedIntent = new Intent(this, YouTubeService.class);
                feedIntent.putExtra("URL", feedUrl);
                feedIntent.putExtra("CHANNEL_ID", channelId);
                feedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                feedIntent.putExtra("NEXT_PAGE", nextPage);
                startService(feedIntent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract void hideLoading();

    protected abstract void showLoading();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    public final void refresh() {
        refreshFeed(true, false);
    }

    protected final void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    protected final void hideRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        hideLoading();

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();

        if (channelSource == -1)
            channelSource = AppUtils.getChannelSource(this);

        registerStartReceiver();
        refreshFeed(false, false);

        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // These columns are the ones the list is given through swapCursor.
        String[] projection = new String[]{"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String selection = "channel_id = ?";

        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = new String[]{channelIdString};

        // The preferences hold an optional date string per channel, keyed by the channel id. When
        // a date is present, only items whose last_update is on or after it are selected.
        SharedPreferences refreshDates = getSharedPreferences("com.mivorio.dev492494.app659723.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if (refreshDates != null) {
            String refreshDate = refreshDates.getString(channelIdString, null);
            if (refreshDate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, refreshDate};
            }
        }

        // A null sort order leaves row ordering to the provider.
        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        // A pending refresh state from before the menu existed is applied now that the item is
        // available.
        if (refreshPending)
            showRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader 1 exists here, since it is the only loader onCreate starts.
        if (loader.getId() == 1)
            swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // The adapter releases its cursor once the loader's data becomes invalid.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            // A manual refresh bypasses the five-minute staleness check.
            refreshFeed(true, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Receivers are dropped while paused, so broadcasts sent in the background are missed.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        hideRefreshItem();

        // Stopping the service may interrupt a fetch. In that case last_update stays empty, and
        // onResume's refreshFeed refreshes again.
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        registerStartReceiver();
        refreshFeed(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ignores broadcasts for other feed URLs. A broadcast with STARTING set to true expands the
     * refresh action view. A broadcast with STARTING false or absent ends the refresh: it
     * collapses the view, frees the in-flight slot and records the completion time.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            String action = intent.getAction();
            if (!action.equals("com.mivorio.dev492494.app659723.intent.action.FEED_STARTING")) {
                if (url == null || !url.equals(feedUrl)) {
                    return;
                }

                if (!starting) {
                    hideRefreshItem();

                    unregisterResponseReceiver();

                    String now = DateUtils.getCurrentDate();
                    ContentResolver resolver = getContentResolver();

                    ContentValues updateValues = new ContentValues();
                    updateValues.put("last_update", now);

                    // Stamping the current time here makes non-user refreshes within the next five
                    // minutes skip the fetch.
                    resolver.update(FeedContract.ChannelsTable.CONTENT_URI, updateValues, "_id=?", new String[]{"" + channelId});
                    return;
                }
            }

            showRefreshItem();
        }
    }

    /**
     * Expands the refresh action view when a fetch starts for this screen's feed URL.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            if (url != null && url.equals(feedUrl))
                showRefreshItem();
        }
    }
}
