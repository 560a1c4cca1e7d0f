/*
 * Runs each download request on its own thread, keyed by source URI in a map that only the main
 * thread changes. A request for a URI already in the map is ignored, so each source is fetched at
 * most once at a time. The thread writes to a ".part" file, renames it on success, and reports
 * every stage as a local broadcast that copies the request's extras. When a thread ends it posts
 * its removal to the main thread, and the service stops once the map is empty.
 */
package com.mivorio.dev492494.app659723;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per start intent, each on its own thread, into a ".part" file that is renamed
 * to TO_PATH when complete. Every broadcast carries the request's extras. A CANCEL intent stops the
 * running download of its FROM_URI if that download started no later than the cancel's TIMESTAMP.
 * The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "com.mivorio.dev492494.app659723.FileDownloader.action.CANCEL";

    public static final String ACTION_DOWNLOADING = "com.mivorio.dev492494.app659723.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev492494.app659723.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev492494.app659723.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev492494.app659723.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev492494.app659723.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev492494.app659723.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev492494.app659723.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev492494.app659723.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev492494.app659723.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev492494.app659723.extra.TOTAL_BYTES";

    // Time between two PROGRESS broadcasts of one download
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Running downloads by source URI. Entries are put in onStartCommand and removed in finished,
     * and both run on the main thread.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Main-looper handler that brings each finished download back onto the main thread before the
     * map is touched and stopSelf is called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = fromUri != null ? downloads.get(fromUri) : null;
            // A cancel with no TIMESTAMP reads as Long.MAX_VALUE and stops any running download of
            // the URI. With a timestamp, a download started after the cancel keeps running.
            // Example: a download with timestamp 100 and a cancel with 90 leaves it running.
            if (download != null && download.timestamp <= intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE)) {
                download.cancelled = true;
            }
        } else if (fromUri != null && !downloads.containsKey(fromUri)) {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            new Thread(download, "FileDownloader").start();
        }
        // Stops at once when the intent started nothing, such as a cancel with no matching
        // download, so the service does not linger.
        if (downloads.isEmpty()) {
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redo these requests.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread through handler. The service stops only when no other download is
     * left in the map.
     */
    private void finished(String fromUri) {
        downloads.remove(fromUri);
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        /**
         * Request time that a cancel compares against. A request without TIMESTAMP gets 0, which
         * any cancel reaches.
         */
        final long timestamp;
        /**
         * volatile because the main thread sets it while the download thread polls it between
         * reads.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        }

        private Intent broadcast(String action) {
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, so receivers can tell which URI and path a
            // broadcast is about.
            broadcastIntent.putExtras(request);
            return broadcastIntent;
        }

        private void send(Intent broadcastIntent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcastIntent);
        }

        private void sendProgress(long bytesRead, long totalBytes) {
            Intent broadcastIntent = broadcast(ACTION_PROGRESS);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            send(broadcastIntent);
        }

        private void sendError(String message) {
            Intent broadcastIntent = broadcast(ACTION_ERROR);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
            send(broadcastIntent);
        }

        @Override
        public void run() {
            String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            // Data goes to a sibling ".part" file, so TO_PATH appears only once the download is
            // complete.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError("HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                // Uses a prefix match, so "text/html" in the list also rejects "text/html;
                // charset=utf-8". No file has been created yet when a response is rejected here.
                if (contentType != null && unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        if (contentType.startsWith(mimeType)) {
                            sendError(fromUri + ": " + contentType);
                            return;
                        }
                    }
                }

                // DOWNLOADING is sent only after the response passes both the status check and the
                // type check.
                send(broadcast(ACTION_DOWNLOADING));
                // getContentLength gives -1 when the server sends no length, and PROGRESS then
                // carries -1 as the total.
                long totalBytes = connection.getContentLength();
                long bytesRead = 0;
                long lastProgress = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is checked before each read, so a cancel takes effect within one
                    // buffer unless the read itself blocks.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytesRead += count;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always sends PROGRESS, and
                        // later chunks send it at most once every PROGRESS_INTERVAL ms. The final
                        // bytes get no PROGRESS unless the interval has passed.
                        if (now - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = now;
                            sendProgress(bytesRead, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }

                // When cancelled, the partial file is removed and CANCELLED is sent, never
                // DOWNLOADED.
                if (cancelled) {
                    part.delete();
                    send(broadcast(ACTION_CANCELLED));
                } else if (part.renameTo(new File(toPath))) {
                    send(broadcast(ACTION_DOWNLOADED));
                } else {
                    part.delete();
                    sendError(toPath);
                }
            } catch (IOException e) {
                // The ".part" file is deleted on any I/O failure. An exception raised while
                // cancelling reports CANCELLED instead of ERROR.
                part.delete();
                if (cancelled) {
                    send(broadcast(ACTION_CANCELLED));
                } else {
                    sendError(e.toString());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Posted for every outcome, early returns included, so the map entry is removed on
                // the main thread and the service can stop.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finished(fromUri);
                    }
                });
            }
        }
    }
}
