/*
 * Checks a Playlist built by its expander from asset entries: how advance and previous move the
 * current index under each repeat mode, that a shuffle visits every track once from the current
 * one and walks back the same way, and that PlaylistFile saves and reloads a playlist with its
 * save time, or fails or stops on a missing file, truncated JSON or a cancelled load.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.obratix.sirinebulanramadhan.Playlist.AddTrigger;
import com.obratix.sirinebulanramadhan.Playlist.RepeatMode;
import com.obratix.sirinebulanramadhan.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Play order, repeat and shuffle stepping, and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds an n-track asset playlist of t0.wav, t1.wav and so on, titled Track 0 onward with
     * empty descriptions, with the shuffle mode set on the expander before expand and build.
     */
    static Playlist assets(int n, ShuffleMode mode) {
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio315761/test", "Test");
        expander.shuffleMode = mode;
        return expander.expand(files, titles, descriptions, types).build();
    }

    @Test
    public void stepsThroughTheListAsTheRepeatModeSays() {
        Playlist p = assets(3, ShuffleMode.SEQUENTIAL);
        // Only the part of the expander's path before the slash is expected as the folder.
        assertEquals("Audio315761", p.folder);
        // -1 means no track is current yet, so the first advance lands on index 0.
        assertEquals(-1, p.getCurrentIndex());
        // OFF: from no track to the first, then stops at both ends.
        assertTrue(p.advance(AddTrigger.MANUAL));
        assertTrue(p.advance(AddTrigger.MANUAL));
        assertTrue(p.advance(AddTrigger.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(AddTrigger.AUTOMATIC));
        assertTrue(p.previous());
        assertTrue(p.previous());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // From index 0, previous wraps to the last track, 2, and advance from 2 wraps back to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AddTrigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK keeps the track at its end; the user still moves on, but not past the last.
        p.repeatMode = RepeatMode.ONE_TRACK;
        // An automatic advance under ONE_TRACK reports true but keeps index 0, so the same track
        // plays again.
        assertTrue(p.advance(AddTrigger.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.advance(AddTrigger.MANUAL));
        assertFalse(p.advance(AddTrigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = assets(6, ShuffleMode.SHUFFLE);
        Playlist sequential = assets(6, ShuffleMode.SEQUENTIAL);
        // Track 3 is current when shuffling, so the shuffled order must begin with it; it can
        // never match the sequential 0 to 5, which keeps the hasSameOrder check below from failing
        // by chance.
        p.setCurrentIndex(3);
        p.shuffle();
        List<Integer> visited = new ArrayList<>();
        visited.add(p.getCurrentIndex());
        while (p.advance(AddTrigger.MANUAL)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(6, visited.size());
        // Six visits with six distinct indices means each track came exactly once before advance
        // returned false.
        assertEquals(6, new HashSet<>(visited).size());
        // Walking back from visit 4 to visit 0 must retrace the shuffled order, ending at track 3.
        for (int k = 4; k >= 0; k--) {
            assertTrue(p.previous());
            assertEquals(visited.get(k).intValue(), p.getCurrentIndex());
        }
        assertFalse(p.previous());
        assertFalse(p.hasSameOrder(sequential));
        // Back to SEQUENTIAL: list order again.
        p.shuffleMode = ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(sequential));
        assertTrue(p.advance(AddTrigger.MANUAL));
        // After walking back track 3 is current again, so in list order the next one is 4.
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void fileKeepsThePlaylistAndItsSaveTime() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        Playlist p = assets(2, ShuffleMode.SEQUENTIAL);
        p.className = "com.obratix.sirinebulanramadhan.Audio315761";
        p.getItem(1).artist = "Artist";
        // The save happens between before and the check, so the stored timestamp must fall in that
        // window.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(p).save(c, "t.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(c, "t.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist q = file.createPlaylist(c);
        assertEquals(p.id, q.id);
        assertEquals("Test", q.name);
        assertEquals("Audio315761", q.folder);
        assertEquals(p.className, q.className);
        // The playlist itself was given no description, and the reload keeps it null.
        assertNull(q.description);
        assertEquals(2, q.size());
        // The artist set after building must survive the round trip along with the item and its
        // title.
        assertTrue(q.getItem(1).isSameAs(p.getItem(1)));
        assertEquals("Track 1", q.getItem(1).title);
        assertEquals("Artist", q.getItem(1).artist);
    }

    @Test
    public void fileLoadFailsOrStops() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        // Both a never-saved file and JSON cut off after its first field must throw and leave the
        // object in its error state.
        assertThrows(FileNotFoundException.class, () -> missing.load(c, "none.json"));
        assertTrue(missing.hasError());
        OutputStream out = c.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":1,".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        assertThrows(IOException.class, () -> bad.load(c, "bad.json"));
        assertTrue(bad.hasError());
        new Playlist.PlaylistFile(assets(1, ShuffleMode.SEQUENTIAL)).save(c, "t.json");
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Marking the file CANCELLED before load keeps it cancelled through a load of a valid
        // file, and createPlaylist then gives null.
        cancelled.state = Playlist.PlaylistFile.FileState.CANCELLED;
        cancelled.load(c, "t.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(c));
    }
}
