/*
 * Fetches a stream server's 7.html status page on a background thread and parses its
 * comma-separated line into an ItemResult. Each failure records a code in errorCode and makes
 * doInBackground return null. onPostExecute then reports the error and follows it with
 * onResult(null) on the main thread, so the listener gets onResult once either way.
 */
package com.mivorio.dev492494.app659723;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's 7.html page, one line of seven fields:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, title.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ItemResult> {
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The page is not a 7.html status line. */
    static final int ERROR_BAD_STATUS = -3;

    /** Told the result on the main thread. */
    public interface ResultListener {
        void onResult(ItemResult result);

        /** A failed fetch: the stream's URI and the error code; {@code onResult(null)} follows. */
        void onError(String text, int code);
    }

    private final ResultListener listener;
    private String uri;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemResult doInBackground(String... uris) {
        // Only the first URI is used. It is kept so the error report can name it.
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The servers send the stream itself, not the page, to a player's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the whole body before decoding, so a multibyte character split across two
                // buffers stays intact.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        // Strips the HTML tags, then splits into at most seven fields so that commas inside the
        // title stay in it. Example: "<body>3,1,10,50,8,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line.
        if (fields.length < 7) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
        ItemResult result = new ItemResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
        // The title is the rest of the line after the sixth comma, trimmed and otherwise kept as
        // it is.
        result.name = fields[6].trim();
        return result;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // The error is reported before onResult(null), the order that ResultListener documents.
        if (result == null) listener.onError(uri, errorCode);
        listener.onResult(result);
    }
}
