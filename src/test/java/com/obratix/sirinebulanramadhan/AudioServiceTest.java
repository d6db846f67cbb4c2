/*
 * Drives the audio service the way the screens do and checks it through the broadcasts it sends.
 * setUp registers media info for three asset tracks so the host's shadow player reports a 10000 ms
 * length for each. It then builds and binds the service, takes the instance out of the binder's
 * reference and gives it a playlist. Each action goes through send, which calls onStartCommand and
 * drains the main looper. states() consumes the STATE_CHANGED broadcasts and clears the whole log,
 * so any other broadcast must be read with sent() before it. Advancing the looper clock with
 * idleFor lets tracks reach an error or their end.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound, then sent its actions. The tracks are the
 * first screen's asset tracks; the player is the host's shadow, given media info for them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.obratix.sirinebulanramadhan.";
    private static final String[] FILES = { "sirine_01.wav", "sirine_02.wav", "sirine_03.wav" };
    /**
     * Length in milliseconds the shadow player reports for every asset track; playToEnd idles 100
     * ms past it so completion has fired.
     */
    private static final int DURATION = 10000;

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String file : FILES) {
            // The media info is keyed by data source, so it is built with source() to match
            // exactly what the service hands the player; an unregistered source cannot prepare,
            // which the error test relies on.
            ShadowMediaPlayer.addMediaInfo(source(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The service used by every test is the one the binder's serviceRef holds, not the one
        // buildService returned.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
        playlist = playlist(FILES);
        service.setPlaylist(playlist);
    }

    /** The data source the service gives the player for an asset track. */
    private DataSource source(String file) throws IOException {
        // Opens the track through the asset manager so the resulting data source equals the one
        // the service gives the player for an asset track.
        return DataSource.toDataSource(app.getAssets().openFd("Audio315761/" + file));
    }

    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // The file names are passed as files, titles and descriptions alike, which is why the
        // now-playing text below equals the file name.
        return new Playlist.PlaylistExpander("Audio315761/test", "Test").expand(files, files, files, types)
                .build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 means no TRACK_INDEX extra, as for pause, next, previous and stop, which act on the
        // current track.
        if (index != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // After the start command the main looper is idled so preparation and the broadcasts it
        // posts are done before the test asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras of the broadcasts of one action since the last states(), in order. */
    private List<Object> sent(String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // A watched broadcast without the default category fails the test here instead of
                // being skipped.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                values.add(intent.getExtras().get(extra));
            }
        }
        return values;
    }

    /** The states broadcast since the last call; read the other broadcasts first. */
    private List<Object> states() {
        List<Object> states = sent(P + "broadcast.STATE_CHANGED", P + "extra.STATE");
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    private void playToEnd() {
        // Moves the main looper's clock to 100 ms past the track length (10100 ms), so the shadow
        // player completes and the service's completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        // Playing index 1 yields one now-playing broadcast with that file's name, Preparing then
        // Playing, the playlist moved to index 1 and a foreground notification.
        send(service.getPlayAction(), 1);
        assertEquals(list(FILES[1]), sent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(list("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(DURATION, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Two simulated seconds of play make the paused position at least 2000. The states() call
        // drops the earlier broadcasts so the pause's STATE_CHANGED is the first one read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        states();
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Object paused = sent(P + "broadcast.STATE_CHANGED", P + "extra.CURRENT_ITEM").get(0);
        // The item carried in the broadcast is matched with isSameAs, not by identity.
        assertTrue(playlist.getItem(1).isSameAs((AudioItem) paused));
        int position = service.getPosition();
        assertTrue(position >= 2000);
        send(service.getPlayAction(), 1);
        assertEquals(list("Paused", "Playing"), states());
        // Play with the index of the paused track resumes from the saved position instead of
        // preparing again, so only Paused then Playing is seen.
        assertEquals(position, service.getPosition());

        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // Next and previous each prepare a track anew, giving two Preparing and Playing pairs and
        // a position back at 0.
        assertEquals(list("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals(0, service.getPosition());

        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list(3000), sent(P + "broadcast.POSITION_CHANGED", P + "extra.SEEK_POSITION"));
        states();

        send(service.getStopAction(), -1);
        assertEquals(list("Stopped"), states());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // After stop the service holds no track and reports -1 as the position.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // (repeat off moving on to the next track: AudioScreenTest.playsARowWithItsControls)
        send(service.getPlayAction(), 2);
        // The repeat mode is changed while playing; states() then drops the start-up broadcasts so
        // only completion's effects are read.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states();
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With ONE_TRACK the end of index 2 seeks back to 0 and keeps playing, and sends no state
        // broadcast.
        assertEquals(list(0), sent(P + "broadcast.POSITION_CHANGED", P + "extra.SEEK_POSITION"));
        assertEquals(list(), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        // ALL_TRACKS wraps from the last index, 2, to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 2 is started again so that, with repeat OFF, completing the last track stops the
        // service.
        send(service.getPlayAction(), 2);
        states();
        playToEnd();
        assertEquals(list("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() throws IOException {
        // missing.mp3 has no registered media info, so preparing fails: one ERROR broadcast with
        // the app's error string, and Preparing goes straight to Stopped.
        service.setPlaylist(playlist("missing.mp3"));
        send(service.getPlayAction(), 0);
        assertEquals(list(app.getString(R.string.audio_playback_error)),
                sent(P + "broadcast.ERROR", P + "extra.ERROR_MESSAGE"));
        assertEquals(list("Preparing", "Stopped"), states());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The shadow player raises its error 1000 ms into playback. Registering this info for the
        // first track's source replaces the one from setUp, and the 2000 ms idle below reaches it.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        service.setPlaylist(playlist);
        ShadowMediaPlayer.addMediaInfo(source(FILES[0]), failing);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, sent(P + "broadcast.ERROR", P + "extra.ERROR_MESSAGE").size());
        assertEquals(list("Preparing", "Playing", "Stopped"), states());
    }

}
