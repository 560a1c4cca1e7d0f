/*
 * Fills in the base feed screen's hooks: the feed URL taken from preferences, the loading
 * indicator, and a row layout bound from the cursor's title, pubdate and description columns.
 */
package com.mivorio.dev492494.app659723;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

/** The feed screen: lists the videos of the channel feed that the feed_url setting names. */
public class YouTubeActivity extends YouTubeActivityBase {

    /**
     * Each screen instance gets its own checker.
     */
    private final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** The feed_url setting; the string resource feed_url until it is set. */
    @Override
    protected String getFeedUrl() {
        // An unset preference falls back to the bundled default string on every call.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("feed_url", getString(R.string.feed_url));
    }

    /** Called when the refresh indicator hides: a fetch has ended, or the screen pauses. */
    @Override
    protected void hideLoading() {
        setLoading(false);
    }

    @Override
    protected void showLoading() {
        // Both indicator hooks only toggle setLoading.
        setLoading(true);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.feed_row;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks one of these
     * columns.
     */
    @Override
    protected void bindRow(View row, Cursor cursor) {
        ((TextView) row.findViewById(R.id.video_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) row.findViewById(R.id.video_pubdate)).setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        ((TextView) row.findViewById(R.id.video_description)).setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }
}
