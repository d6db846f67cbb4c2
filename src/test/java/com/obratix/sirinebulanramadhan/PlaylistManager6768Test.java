package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.ContextWrapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The same status handling for the Audio315767 and Audio315768 playlist managers: 67 once spoke
 * under com.example names (nothing arrived), 68 once took a finished load for a cancelled one.
 */
public class PlaylistManager6768Test extends PlaylistManager6566Test {
    public PlaylistManager6768Test(String name, Class<? extends IntentService> managerClass,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, int[] arrays) {
        super(name, managerClass, status, current, setCurrent, arrays);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        Function<ContextWrapper, PlaylistStatus> s67 = Audio315767_PlaylistManager::getStatus;
        Supplier<Playlist> g67 = Audio315767_PlaylistManager::getCurrentPlaylist;
        Consumer<Playlist> c67 = Audio315767_PlaylistManager::setCurrentPlaylist;
        Function<ContextWrapper, PlaylistStatus> s68 = Audio315768_PlaylistManager::readStatus;
        Supplier<Playlist> g68 = Audio315768_PlaylistManager::getPlaylist;
        Consumer<Playlist> c68 = Audio315768_PlaylistManager::setPlaylist;
        return Arrays.asList(
                new Object[] {"Audio315767", Audio315767_PlaylistManager.class, s67, g67, c67,
                    new int[] {R.array.Audio315767_track_files, R.array.Audio315767_track_titles,
                        R.array.Audio315767_track_descriptions, R.array.Audio315767_track_types}},
                new Object[] {"Audio315768", Audio315768_PlaylistManager.class, s68, g68, c68,
                    new int[] {R.array.Audio315768_track_files, R.array.Audio315768_track_titles,
                        R.array.Audio315768_track_descriptions, R.array.Audio315768_track_types}});
    }
}
