/*
 * Names the authority, table names and Uris that FeedProvider matches against and that clients
 * query with. Each Uri is built from the one authority, so the provider and its callers agree on
 * the paths.
 */
package com.mivorio.dev492494.app659723;

import android.net.Uri;

/** The feed tables that {@link FeedProvider} serves: channels, and the items of each channel. */
public final class FeedContract {

    /**
     * Must equal the authority declared for FeedProvider in the manifest, or these Uris reach no
     * provider.
     */
    public static final String AUTHORITY = "com.mivorio.dev492494.app659723.feed";

    private FeedContract() {
    }

    /** Columns: _id, title, link (the feed URL, one row each), last_update. */
    public static final class ChannelsTable {
        public static final String TABLE_NAME = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        private ChannelsTable() {
        }
    }

    /** Columns: _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
    public static final class ItemsTable {
        public static final String TABLE_NAME = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        /** Newest first; pubdate is stored in the DateUtils format, which sorts in time order. */
        public static final String DEFAULT_SORT_ORDER = "pubdate DESC";

        private ItemsTable() {
        }
    }
}
