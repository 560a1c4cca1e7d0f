/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads URL and
 * CHANNEL_ID; fetchItems downloads the feed and hands the stream to parseEntries, which builds one
 * ContentValues per entry and uses toStoredDate for dates. saveItems then upserts the items
 * through the content resolver. Both broadcasts carry the URL, so receivers can tell feeds apart.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a channel's Atom video feed from the intent's URL and stores its entries as the items of
 * CHANNEL_ID. Sends FEED_STARTING before the fetch and FEED_PROCESSED after it, whether it worked or
 * not; a failed fetch leaves the stored items as they were.
 */
public class YouTubeService extends IntentService {

    /**
     * Also names the worker thread, through super(TAG), and tags the log.
     */
    private static final String TAG = "YouTubeService";
    /**
     * Namespace URIs compared with each element's namespace; the comparison works only because
     * fetchItems switches namespace processing on.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID gives -1, which saveItems then uses as the channel like any other.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);

        sendBroadcast(new Intent("com.mivorio.dev492494.app659723.intent.action.FEED_STARTING").putExtra("URL", url));
        try {
            // REMOVE_ITEMS_NOT_IN_FEED defaults to false, so items dropped from the feed stay
            // stored unless removal is requested.
            saveItems(channelId, fetchItems(url), intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Feed not fetched: " + url, e);
        }
        sendBroadcast(new Intent("com.mivorio.dev492494.app659723.intent.action.FEED_PROCESSED")
                .putExtra("URL", url).putExtra("STARTING", false));
    }

    private static List<ContentValues> fetchItems(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s limits on connecting and on each read, so a stalled server ends in an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 fails the fetch before parsing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            return parseEntries(parser);
        } finally {
            // parseEntries reads the whole document before returning, so disconnecting here loses
            // nothing.
            connection.disconnect();
        }
    }

    /** Each entry: yt:videoId, title, published, media:description and media:thumbnail's url. */
    private static List<ContentValues> parseEntries(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<ContentValues> items = new ArrayList<>();
        // Every entry of one fetch gets the same timestamp.
        String now = DateUtils.getCurrentDate();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String namespace = parser.getNamespace();
            String name = parser.getName();
            // Each Atom entry starts a fresh item; elements outside an entry, such as the feed's
            // own title, meet item == null and are skipped.
            if (event == XmlPullParser.START_TAG && ATOM.equals(namespace) && name.equals("entry")) {
                item = new ContentValues();
                item.put("last_update", now);
            } else if (event == XmlPullParser.END_TAG && ATOM.equals(namespace) && name.equals("entry")) {
                // Entries without a videoId are dropped, since saveItems matches rows on video_id.
                if (item.containsKey("video_id"))
                    items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && item != null) {
                // nextText consumes input through the element's end tag, so the loop's next()
                // resumes after that tag.
                if (YT.equals(namespace) && name.equals("videoId"))
                    item.put("video_id", parser.nextText());
                else if (ATOM.equals(namespace) && name.equals("title"))
                    item.put("title", parser.nextText());
                else if (ATOM.equals(namespace) && name.equals("published"))
                    item.put("pubdate", toStoredDate(parser.nextText()));
                else if (MEDIA.equals(namespace) && name.equals("description"))
                    item.put("description", parser.nextText());
                else if (MEDIA.equals(namespace) && name.equals("thumbnail"))
                    item.put("thumb", parser.getAttributeValue(null, "url"));
            }
        }
        return items;
    }

    /** An Atom date in the app's stored format; a date it cannot read is kept as written. */
    private static String toStoredDate(String atomDate) {
        // The XXX pattern accepts offsets such as +00:00 or Z; given a ParsePosition, parse
        // returns null instead of throwing on input it cannot read.
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(atomDate, new ParsePosition(0));
        return date == null ? atomDate : DateUtils.formatDate(date);
    }

    private void saveItems(long channelId, List<ContentValues> items, boolean removeItemsNotInFeed) {
        ContentResolver resolver = getContentResolver();
        // Selection arguments are strings, so the id is converted once here.
        String channel = Long.toString(channelId);
        List<String> videoIds = new ArrayList<>();
        for (ContentValues item : items) {
            String videoId = item.getAsString("video_id");
            videoIds.add(videoId);
            item.put("channel_id", channelId);
            // The update runs first; when no row matches this channel and video, the same values
            // are inserted, so fetching again never duplicates an item.
            if (resolver.update(FeedContract.ItemsTable.CONTENT_URI, item, "channel_id = ? AND video_id = ?",
                    new String[]{channel, videoId}) == 0)
                resolver.insert(FeedContract.ItemsTable.CONTENT_URI, item);
        }
        if (removeItemsNotInFeed) {
            String selection = "channel_id = ?";
            // With ids a and b, the selection becomes channel_id = ? AND video_id NOT IN (?,?);
            // with no entries it stays channel_id = ? alone and removes every item of the channel.
            if (!videoIds.isEmpty())
                selection += " AND video_id NOT IN (" + TextUtils.join(",", Collections.nCopies(videoIds.size(), "?")) + ")";
            // The channel goes first so it fills the first placeholder.
            videoIds.add(0, channel);
            resolver.delete(FeedContract.ItemsTable.CONTENT_URI, selection, videoIds.toArray(new String[0]));
        }
    }
}
