/*
 * Runs the same two tests against each of seven playlist manager services. Each row gives the
 * service class plus method references for its status, current-playlist getter and setter, since
 * the managers name these differently. handle clears the captured broadcasts and calls the
 * protected onHandleIntent by reflection on one lazily built service. It reduces each broadcast to
 * its action's last segment plus any STATUS extra, and checks every action lies under the
 * manager's own prefix. Actions, extras, resource names and file names are all built from the
 * package prefix and the manager's short name.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The status handling of the seven playlist managers, through their own intents: 65 and 67
 * once spoke under com.example names (nothing arrived), 66 once dropped every good load, 68 once took
 * a finished load for a cancelled one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.obratix.sirinebulanramadhan.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final String name;
    private final Class<? extends IntentService> managerClass;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;

    public PlaylistManagerTest(String name, Class<? extends IntentService> managerClass,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.name = name;
        this.managerClass = managerClass;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    private static Object[] row(Class<? extends IntentService> managerClass, Function<ContextWrapper, PlaylistStatus> status,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        // The short name drops the suffix, e.g. Audio315761_PlaylistManager gives Audio315761,
        // which names the intents, resources and files below.
        String name = managerClass.getSimpleName().replace("_PlaylistManager", "");
        return new Object[] {name, managerClass, status, current, setCurrent};
    }

    /**
     * The {0} pattern labels each parameterized run with the manager's short name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                row(Audio315761_PlaylistManager.class, Audio315761_PlaylistManager::readStatus,
                        Audio315761_PlaylistManager::getCachedPlaylist, Audio315761_PlaylistManager::setCachedPlaylist),
                row(Audio315763_PlaylistManager.class, Audio315763_PlaylistManager::getStatus,
                        Audio315763_PlaylistManager::getPlaylist, Audio315763_PlaylistManager::setPlaylist),
                row(Audio315764_PlaylistManager.class, Audio315764_PlaylistManager::getStatus,
                        Audio315764_PlaylistManager::getCurrentPlaylist, Audio315764_PlaylistManager::setCurrentPlaylist),
                row(Audio315765_PlaylistManager.class, Audio315765_PlaylistManager::readStatus,
                        Audio315765_PlaylistManager::getCurrentPlaylist, Audio315765_PlaylistManager::setCurrentPlaylist),
                row(Audio315766_PlaylistManager.class, Audio315766_PlaylistManager::getStatus,
                        Audio315766_PlaylistManager::getCurrentPlaylist, Audio315766_PlaylistManager::setCurrentPlaylist),
                row(Audio315767_PlaylistManager.class, Audio315767_PlaylistManager::getStatus,
                        Audio315767_PlaylistManager::getCurrentPlaylist, Audio315767_PlaylistManager::setCurrentPlaylist),
                row(Audio315768_PlaylistManager.class, Audio315768_PlaylistManager::readStatus,
                        Audio315768_PlaylistManager::getPlaylist, Audio315768_PlaylistManager::setPlaylist));
    }

    private IntentService manager;

    /**
     * Built once per test instance, so the CANCEL sent through onStartCommand and the later handle
     * call reach the same service.
     */
    private IntentService manager() {
        if (manager == null) {
            manager = Robolectric.buildService(managerClass).create().get();
        }
        return manager;
    }

    private Intent request(String action, String filename) {
        return new Intent(P + name + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the request as the service's worker would; returns "LAST_SEGMENT[:STATUS]" of each broadcast sent. */
    private List<String> handle(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearBroadcastIntents();
        // onHandleIntent is protected in IntentService; calling it directly runs the request
        // synchronously on the test thread, so its broadcasts are captured before the loop below
        // reads them.
        java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager(), intent);
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            String action = b.getAction();
            assertTrue(action, action.startsWith(P + name + ".PlaylistManager.broadcast."));
            String s = b.getStringExtra(EXTRA + "STATUS");
            // E.g. action ending broadcast.PLAYLIST_NOT_LOADED with STATUS STALE gives
            // PLAYLIST_NOT_LOADED:STALE; with no STATUS only the segment is kept.
            sent.add(action.substring(action.lastIndexOf('.') + 1) + (s == null ? "" : ":" + s));
        }
        return sent;
    }

    private Playlist template() {
        // substring(5) drops the leading "Audio", so for Audio315761 the id is
        // Audio315761/playlist_796297_245788_315761.
        return new Playlist.PlaylistExpander(name + "/playlist_796297_245788_" + name.substring(5), null).build();
    }

    @Test
    public void expandsSavesAndLoadsByAge() throws Exception {
        ContextWrapper app = RuntimeEnvironment.getApplication();
        String file = name + "_playlist.json";
        // The template must be current before EXPAND, and the expanded playlist must keep its id,
        // as asserted below.
        setCurrent.accept(template());
        Intent expand = request("EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            // Arrays are found by name, e.g. Audio315761_track_files; getIdentifier gives 0 if one
            // is missing.
            int id = app.getResources().getIdentifier(name + "_track_" + arrays[i], "array", app.getPackageName());
            expand.putExtra(EXTRA + extras[i] + "_RES_ID", id);
        }
        // SAVE_AFTER_EXPANDING makes one request send two broadcasts, expanded before saved, and
        // leaves the status SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        Playlist expanded = current.get();
        assertEquals(3, expanded.size());
        assertEquals(template().id, expanded.id);

        // The current playlist is cleared so the loaded playlist can only have come from the saved
        // file.
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(request("LOAD", file)));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals("sirine_02.wav", current.get().getItem(1).url);

        // The 20 ms sleep makes the file older than the 5 ms maximum age given below, so the load
        // reports STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"),
                handle(request("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(request("LOAD", "none.json")));
        // The file holds only "{", so it exists but cannot be parsed, which is told apart from a
        // missing file: ERROR_LOADING, not NOT_FOUND.
        try (java.io.OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(request("LOAD", "bad.json")));

        setCurrent.accept(expanded);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(request("SAVE", file)));
        // Saving under an empty file name is reported through the ERROR action, not as a
        // NOT_LOADED broadcast.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), handle(request("SAVE", "")));
    }

    @Test
    public void cancelEndsTheNextLoad() throws Exception {
        setCurrent.accept(null);
        // The cancel goes through onStartCommand rather than handle. The next LOAD on the same
        // instance must end as CANCELLED_LOADING and leave the current playlist null.
        manager().onStartCommand(request("CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(request("LOAD", "x.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(RuntimeEnvironment.getApplication()));
        assertNull(current.get());
    }
}
