/*
 * Runs MetadataFetchTask against a local HTTP server whose page the test swaps between calls. The
 * task is driven on the test thread by calling doInBackground and then onPostExecute directly, and
 * the listener appends what it is told to one string, so each assertion checks both the content
 * and the order of the error and result calls.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The failures of a live stream's status fetch, each told with its code, then an empty result. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String page;
    private final StringBuilder told = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, yet the tests ask for /radio; that the first fetch succeeds
        // shows the task requests this page on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? null : page.getBytes(StandardCharsets.UTF_8);
            // A null page answers 404 with no body, which is -1 for sendResponseHeaders.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void fetch(String uri) {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(ItemResult result) {
                told.append(" result ").append(result == null ? "null" : result.getName());
            }

            @Override
            public void onError(String text, int code) {
                told.append(" error ").append(code).append(' ').append(text);
            }
        });
        // Calling both steps directly keeps the fetch synchronous, so told is complete when fetch
        // returns.
        ItemResult result = task.doInBackground(uri);
        task.onPostExecute(result);
    }

    @Test
    public void eachFailureIsToldWithItsCodeAndTheStreamUri() throws Exception {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
        page = "<html><body>2,1,5,50,4,64,Title, with a comma</body></html>";
        fetch(stream);
        // The title is everything after the sixth comma, and commas inside it are kept.
        assertEquals(" result Title, with a comma", told.toString());

        told.setLength(0);
        page = "<html><body>the server is busy</body></html>";
        fetch(stream);
        // A page without that comma format gives code -3 and the stream URI, then a null result.
        assertEquals(" error -3 " + stream + " result null", told.toString());

        told.setLength(0);
        page = null;
        fetch(stream);
        // A 404 gives code -2.
        assertEquals(" error -2 " + stream + " result null", told.toString());

        told.setLength(0);
        int closed;
        // The port is bound and released at once, so nothing is listening there when the fetch
        // runs.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        fetch("http://127.0.0.1:" + closed + "/radio");
        // A failed connection gives code -1.
        assertEquals(" error -1 http://127.0.0.1:" + closed + "/radio result null", told.toString());
    }
}
