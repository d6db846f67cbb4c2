/*
 * Serves playlists, an RSS feed and a SHOUTcast-style status page from an HTTP server on a free
 * local port, then checks how the expander turns .m3u, .pls and podcast entries into tracks, how
 * cancel stops it part way, and how MetadataLookupTask parses or rejects the status page.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The expander's .m3u/.pls/RSS reading and the SHOUTcast 7.html lookup, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class TrackSourcesTest {
    /**
     * The channel supplies album and fallback artist: Ep 2 has its own author Guest and a 2023
     * pubDate, while Ep 1 has neither and so takes Host with no year; the image's Logo title must
     * not be taken for the channel title.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>The Show</title><itunes:author>Host</itunes:author><image><title>Logo</title></image>"
            + "<item><title>Ep 2</title><itunes:author>Guest</itunes:author><pubDate>Wed, 01 Mar 2023 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://127.0.0.1/ep1.mp3\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;
    private Playlist.PlaylistExpander expander;
    /**
     * The first six comma-separated numbers become the listener counts and bitrate in order; all
     * after them, commas included, is the song title, with &amp; decoded.
     */
    private String statusPage = "<html><head></head><body>12,1,40,100,9,128,Artist - Song, Part 2 &amp; more</body></html>";

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/radio.m3u")) {
            body = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://127.0.0.1:8000/one\n\nrelative/two\n";
        } else if (path.equals("/radio.pls")) {
            body = "[playlist]\nNumberOfEntries=2\nFile2=http://127.0.0.1:8002/b\nTitle2=B\nFile1=http://127.0.0.1:8001/a\n";
        } else if (path.equals("/cancel.m3u")) {
            // Cancelling while this response is produced puts the cancel between the first entry
            // and the next.
            expander.cancel();
            body = "http://127.0.0.1:8000/one\n";
        } else if (path.equals("/feed.xml")) {
            body = RSS;
        } else if (path.equals("/7.html")) {
            // Only a browser gets the status page; anyone else gets the audio.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // So the lookup must send a User-Agent starting with Mozilla to reach the page.
            body = agent != null && agent.startsWith("Mozilla") ? statusPage : "ICY 200 OK";
        }
        byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
        // Unknown paths such as /gone.m3u and /stream get 404; a length of -1 tells HttpServer
        // there is no body, where 0 would mean chunked.
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * StringBuilder prints a null field as null, so the bare bars expected below mean those fields
     * print as nothing.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            s.append(item.type).append(' ').append(item.url).append(' ').append(item.title).append('|')
                    .append(item.artist).append('|').append(item.album).append('|').append(item.year).append('\n');
        }
        return s.toString();
    }

    @Test
    public void expandsPlaylistsAndFeedsIntoTracks() {
        expander = new Playlist.PlaylistExpander("Audio315761/p", "P");
        String[] files = { "a.wav", base + "/radio.m3u", base + "/radio.pls", base + "/feed.xml", base + "/gone.m3u" };
        String[] titles = { "Asset", "Radio", "Pls", "Feed", "Gone" };
        String[] types = { "asset", "playlist", "PLAYLIST", "podcast", "playlist" };
        Playlist p = expander.expand(files, titles, new String[] { "", "", "", "", "" }, types).build();
        // The m3u keeps its #EXTINF name for the first URL, skips the blank line and resolves
        // relative/two against the playlist's address with the entry title Radio; the pls is read
        // in number order with Pls for the missing Title1; PLAYLIST in capitals still expands; the
        // 404 adds nothing.
        assertEquals("ASSET a.wav Asset|||\n"
                + "STREAM http://127.0.0.1:8000/one Station One|||\n"
                + "STREAM " + base + "/relative/two Radio|||\n"
                + "STREAM http://127.0.0.1:8001/a Pls|||\n"
                + "STREAM http://127.0.0.1:8002/b B|||\n"
                + "URL http://127.0.0.1/ep2.mp3 Ep 2|Guest|The Show|2023\n"
                + "URL http://127.0.0.1/ep1.mp3 Ep 1|Host|The Show|\n", describe(p));
        assertEquals("First", p.getItem(6).description);
        assertTrue(!expander.isRunning() && !expander.isCancelled());
    }

    @Test
    public void cancelStopsBetweenEntries() {
        expander = new Playlist.PlaylistExpander("Audio315761/p", "P");
        String[] files = { base + "/cancel.m3u", base + "/radio.m3u" };
        Playlist p = expander.expand(files, new String[] { "A", "B" }, new String[] { "", "" },
                new String[] { "playlist", "playlist" }).build();
        // The first playlist was read in full, since cancel came while it was served, but nothing
        // of the second was added.
        assertTrue(expander.isCancelled());
        assertEquals("STREAM http://127.0.0.1:8000/one A|||\n", describe(p));
    }

    private static List<Object> lookup(String url) throws Exception {
        final List<Object> calls = new ArrayList<>();
        MetadataLookupTask task = new MetadataLookupTask(new MetadataLookupTask.PlaylistCallback() {
            @Override
            public void onMetadataLoaded(TrackMetadata m) {
                calls.add(m);
            }

            @Override
            public void onLookupFailed(String failedUrl, int error) {
                calls.add(failedUrl + " " + error);
            }
        });
        // get waits for the background work; the callbacks arrive only once the main looper is
        // idled.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void readsTheStatusPageOfAStream() throws Exception {
        // The server answers /stream itself with 404, so the metadata can only come from the
        // /7.html page of the same host and port.
        List<Object> calls = lookup(base + "/stream");
        assertEquals(1, calls.size());
        TrackMetadata m = (TrackMetadata) calls.get(0);
        assertEquals("Artist - Song, Part 2 & more", m.getSongTitle());
        assertEquals("12 1 40 100 9 128", m.currentListeners + " " + m.online + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
    }

    @Test
    public void reportsAnUnreadablePageThenNoMetadata() throws Exception {
        statusPage = "<html><body>offline</body></html>";
        String unparsable = base + "/stream";
        List<Object> calls = lookup(unparsable);
        assertEquals(2, calls.size());
        // A page without the numbers first reports failure with -3 for that URL, then still
        // delivers the shared empty metadata instance.
        assertEquals(unparsable + " -3", calls.get(0));
        assertSame(TrackMetadata.empty(), calls.get(1));
    }
}
