package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist's own rules: the play order at its ends, shuffle, and what the expander makes of a list entry. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander("p", "P").expand(files, files, files, types).build();
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist p = tracks(3);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals("OFF ends the queue", -1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals("a finished track plays again", 1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("a skip still moves on", 2, p.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStaysOrWraps() {
        Playlist p = tracks(3);
        p.setCurrentIndex(1);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndKeepsTheCurrentOne() {
        Playlist p = tracks(10);
        Playlist same = tracks(10);
        assertTrue(p.matches(same));
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(4, p.getCurrentIndex());
        same.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        same.shuffle();
        assertFalse(p.matches(same));
        assertTrue(p.matches(p));

        Set<Integer> played = new HashSet<>();
        p.setCurrentIndex(-1);
        for (p.advance(Playlist.AdvanceReason.MANUAL); p.getCurrentIndex() != -1;
                p.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(10, played.size());
    }

    @Test
    public void aPlaylistEntryExpandsIntoItsM3uTracks() throws Exception {
        String url = serve("#EXTM3U\n#EXTINF:120,First song\nsongs/one.mp3\n#EXTINF:-1,Radio\nhttp://radio.invalid/live\n");
        Playlist p = new Playlist.PlaylistExpander("Audio/x", "X")
                .expand(new String[] {"a.wav", url}, new String[] {"A", "List"}, new String[] {"", ""},
                        new String[] {"file", "playlist"})
                .build();
        assertEquals(3, p.size());
        assertEquals("Audio/x", p.folder);
        assertTrue(p.getItem(0).isAsset());
        assertEquals("First song", p.getItem(1).title);
        assertEquals(url.replace("list.m3u", "songs/one.mp3"), p.getUri(1));
        assertFalse(p.getItem(1).streamType.isLive());
        assertTrue(p.getItem(1).isRemote());
        assertTrue(p.getItem(2).streamType.isLive());
    }

    @Test
    public void aListThatIsNotM3uStaysOneStream() throws Exception {
        String url = serve("<html>not a list</html>");
        Playlist p = new Playlist.PlaylistExpander("x", "X")
                .expand(new String[] {url}, new String[] {"List"}, new String[] {""}, new String[] {"playlist"})
                .build();
        assertEquals(1, p.size());
        assertEquals(url, p.getUri(0));
        assertEquals(StreamType.STREAM, p.getItem(0).streamType);
    }

    @Test
    public void anExpanderCancelledWhileFetchingBuildsNothing() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "X");
        String url = serve("#EXTM3U\none.mp3\n", expander::cancel);
        assertNull(expander.expand(new String[] {url}, new String[] {"L"}, new String[] {""},
                new String[] {"playlist"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void aScreenWithAListEntryIsExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio184861_track_types, R.array.Audio184861_track_files));
        assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
    }

    private String serve(String text) throws Exception {
        return serve(text, () -> { });
    }

    /** Serves text at a loopback URL; beforeReply runs while the client waits for it. */
    private String serve(String text, Runnable beforeReply) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            beforeReply.run();
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }
}
