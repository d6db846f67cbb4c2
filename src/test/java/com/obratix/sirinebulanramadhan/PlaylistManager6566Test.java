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
 * The status handling of the Audio315765 and Audio315766 playlist managers, through their own
 * intents: 65 once spoke under com.example names (nothing arrived), 66 once dropped every good load.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManager6566Test {
    private static final String P = "com.obratix.sirinebulanramadhan.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final String name;
    private final Class<? extends IntentService> managerClass;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final int[] arrays;

    public PlaylistManager6566Test(String name, Class<? extends IntentService> managerClass,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, int[] arrays) {
        this.name = name;
        this.managerClass = managerClass;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
        this.arrays = arrays;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        Function<ContextWrapper, PlaylistStatus> s65 = Audio315765_PlaylistManager::readStatus;
        Supplier<Playlist> g65 = Audio315765_PlaylistManager::getCurrentPlaylist;
        Consumer<Playlist> c65 = Audio315765_PlaylistManager::setCurrentPlaylist;
        Function<ContextWrapper, PlaylistStatus> s66 = Audio315766_PlaylistManager::getStatus;
        Supplier<Playlist> g66 = Audio315766_PlaylistManager::getCurrentPlaylist;
        Consumer<Playlist> c66 = Audio315766_PlaylistManager::setCurrentPlaylist;
        return Arrays.asList(
                new Object[] {"Audio315765", Audio315765_PlaylistManager.class, s65, g65, c65,
                    new int[] {R.array.Audio315765_track_files, R.array.Audio315765_track_titles,
                        R.array.Audio315765_track_descriptions, R.array.Audio315765_track_types}},
                new Object[] {"Audio315766", Audio315766_PlaylistManager.class, s66, g66, c66,
                    new int[] {R.array.Audio315766_track_files, R.array.Audio315766_track_titles,
                        R.array.Audio315766_track_descriptions, R.array.Audio315766_track_types}});
    }

    private IntentService manager;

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
        java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager(), intent);
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            String action = b.getAction();
            assertTrue(action, action.startsWith(P + name + ".PlaylistManager.broadcast."));
            String s = b.getStringExtra(EXTRA + "STATUS");
            sent.add(action.substring(action.lastIndexOf('.') + 1) + (s == null ? "" : ":" + s));
        }
        return sent;
    }

    private Playlist template() {
        return new Playlist.PlaylistExpander(name + "/playlist_796297_245788_3157" + name.substring(8), null).build();
    }

    @Test
    public void expandsSavesAndLoadsByAge() throws Exception {
        ContextWrapper app = RuntimeEnvironment.getApplication();
        String file = name + "_playlist.json";
        setCurrent.accept(template());
        Intent expand = request("EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        Playlist expanded = current.get();
        assertEquals(3, expanded.size());
        assertEquals(template().id, expanded.id);

        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(request("LOAD", file)));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals("sirine_02.wav", current.get().getItem(1).url);

        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"),
                handle(request("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(request("LOAD", "none.json")));

        setCurrent.accept(expanded);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(request("SAVE", file)));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), handle(request("SAVE", "")));
    }

    @Test
    public void cancelEndsTheNextLoad() throws Exception {
        setCurrent.accept(null);
        manager().onStartCommand(request("CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(request("LOAD", "x.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(RuntimeEnvironment.getApplication()));
        assertNull(current.get());
    }
}
