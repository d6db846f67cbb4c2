package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.ContextWrapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.robolectric.ParameterizedRobolectricTestRunner;

/** The same status handling, through the Audio315763 and Audio315764 playlist managers' own intents. */
public class PlaylistManager6364Test extends PlaylistManager6566Test {
    public PlaylistManager6364Test(String name, Class<? extends IntentService> managerClass,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, int[] arrays) {
        super(name, managerClass, status, current, setCurrent, arrays);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        Function<ContextWrapper, PlaylistStatus> s63 = Audio315763_PlaylistManager::getStatus;
        Supplier<Playlist> g63 = Audio315763_PlaylistManager::getPlaylist;
        Consumer<Playlist> c63 = Audio315763_PlaylistManager::setPlaylist;
        Function<ContextWrapper, PlaylistStatus> s64 = Audio315764_PlaylistManager::getStatus;
        Supplier<Playlist> g64 = Audio315764_PlaylistManager::getCurrentPlaylist;
        Consumer<Playlist> c64 = Audio315764_PlaylistManager::setCurrentPlaylist;
        return Arrays.asList(
                new Object[] {"Audio315763", Audio315763_PlaylistManager.class, s63, g63, c63,
                    new int[] {R.array.Audio315763_track_files, R.array.Audio315763_track_titles,
                        R.array.Audio315763_track_descriptions, R.array.Audio315763_track_types}},
                new Object[] {"Audio315764", Audio315764_PlaylistManager.class, s64, g64, c64,
                    new int[] {R.array.Audio315764_track_files, R.array.Audio315764_track_titles,
                        R.array.Audio315764_track_descriptions, R.array.Audio315764_track_types}});
    }
}
