/*
 * Runs one audio screen of the app through its user jobs under Robolectric, checking what the
 * screen shows and what its shared AudioService, its playlist manager and the ringtone service end
 * up doing. A concrete subclass names the screen; the constructor finds the manager class from it,
 * and every string array the screen reads is looked up by the screen's simple name as prefix. Each
 * test opens the screen through open() and then drives it with click, menu, choose and button, and
 * each of those ends in pump(). pump() runs every started service intent and collects broadcasts,
 * so the screen, the service and the broadcasts are settled before any assertion. Static maps in
 * ShadowArrays and the local HTTP server are shared for one test and reset in tearDown.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The jobs of one audio screen, each started as a user would. A screen plugs in with one class:
 * <pre>
 * public class Audio3157NNTest extends AudioScreenTest&lt;Audio3157NN&gt; {
 *     public Audio3157NNTest() { super(Audio3157NN.class); }
 * }</pre>
 * The class gives the manager (Audio3157NN_PlaylistManager), the arrays (Audio3157NN_track_files,
 * _titles, _descriptions, _types) and the playlist file (Audio3157NN_playlist.json). Where a screen
 * really differs, its class overrides that job's test with the protected helpers below. Services run
 * as Android would run them: one AudioService, bound and started (pump); the IntentServices run each
 * started intent on their worker; AsyncTasks wait for runBackground.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<A extends AndromoActivity> {
    /**
     * Package prefix shared by the manager's actions and broadcasts, the ringtone broadcast and
     * the preferences file name.
     */
    static final String P = "com.obratix.sirinebulanramadhan.";
    /**
     * Every media player reports 65000 ms, so the screen shows a total of "1:05" (65 s = 1 min 5
     * s).
     */
    static final int DURATION = 65000;

    protected final Class<A> screen;
    protected final Class<? extends IntentService> manager;
    protected final String prefix;
    protected Application app;
    protected ServiceController<AudioService> audio;
    protected ActivityController<A> controller;
    protected A activity;
    /**
     * AsyncTasks the screen starts are queued here in order instead of running, until
     * runBackground() drains them.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Broadcast actions seen since the last close() or clear(), filled by idle() so each broadcast
     * is counted once.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Start id for AudioService commands, raised by one per run(), so every command gets a new id
     * as Android would give it.
     */
    private int starts;

    @SuppressWarnings("unchecked")
    protected AudioScreenTest(Class<A> screen) {
        this.screen = screen;
        this.prefix = screen.getSimpleName();
        try {
            // The manager is found by naming convention; a screen without a class named
            // "<screen>_PlaylistManager" makes every test of its subclass fail at construction.
            this.manager = (Class<? extends IntentService>) Class.forName(screen.getName() + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Any data source plays with the fixed duration and no preparation delay, so end-of-track
        // timing is known in advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // File descriptors become keys from their offset alone, so the data source the screen
        // builds when it opens an asset matches the one showsTrackInfo registers metadata for.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // AsyncTasks are queued rather than executed, which lets a test look at the progress
        // dialog before the lookup finishes, or recreate the screen while one is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Mounted storage is the default so the ringtone copy can be written;
        // setsRingtoneNotificationAndAlarm switches it to removed at the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // A single AudioService is created up front and its binder is returned for any bind to
        // that component. The screen's binding and run()'s start commands therefore reach the same
        // instance held in audio.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // The static overrides would otherwise leak into the next test of the same JVM.
        ShadowArrays.ARRAYS.clear();
        ShadowArrays.HOOKS.clear();
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- the jobs ------------------------------------------------------------------------------

    @Test
    public void opensFromTheDashboardWithItsPlaylist() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The screen's row on the dashboard is where its class name appears in the dashboard's
        // class array.
        int position = Arrays.asList(array("activity_000_classes")).indexOf(screen.getName());
        row((RecyclerView) dashboard.findViewById(R.id.dashboard_recycler), position).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the dashboard started, so any extras the
        // dashboard adds reach it.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        pump();
        String[] titles = array(prefix + "_track_titles");
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void playsARowWithItsControls() {
        open();
        String[] titles = array(prefix + "_track_titles");
        row(0).performClick();
        pump();
        assertPlaying(titles[0]);
        assertEquals("1:05", text(activity, R.id.time_total));
        assertEquals(DURATION, seekBar().getMax());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(titles[0]);
        click(R.id.next);
        assertPlaying(titles[1]);
        click(R.id.prev);
        assertPlaying(titles[0]);
        // A user drag to 30000 ms should move playback to 30 s and show "0:30".
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
        pump();
        assertEquals(30, audio.get().getPosition() / 1000);
        assertEquals("0:30", text(activity, R.id.time_current));
        // at the end of a track the next one plays (repeat off), the same one with repeat one
        idleFor(DURATION);
        assertPlaying(titles[1]);
        // The first repeat click sets repeat-one (see cyclesRepeatAndTogglesShuffle), so one full
        // duration plus a second later title 1 is playing again.
        click(R.id.indicator_repeat);
        idleFor(DURATION + 1000);
        assertPlaying(titles[1]);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void cyclesRepeatAndTogglesShuffle() {
        open();
        // Starting from repeat off, each click moves one step: one track, all tracks, off. Every
        // step is checked by its toast, the service mode, the stored preference and the icon.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // All-tracks and off share an icon, so those two steps are told apart only by the toast,
        // the service and the preference.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.get().getRepeatMode());
            assertEquals(modes[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_single));

        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The tint before shuffle is kept so that turning shuffle on must change it and turning it
        // off must bring the same filter back.
        Object offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertFalse(offTint.equals(shuffle.getColorFilter()));
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(offTint, shuffle.getColorFilter());
    }

    @Test
    public void showsTrackInfo() throws Exception {
        open();
        String folder = prefix + "/" + array(prefix + "_track_files")[0];
        android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(folder);
        // The metadata is keyed by the same descriptor offset the screen will produce, so the
        // retriever returns these tags for the screen's lookup.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        choose(0, R.string.audio_context_menu_track_info);
        // Right after the choice only the queued AsyncTask exists, so a progress dialog must be
        // showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        runBackground();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertFalse(progress.isShowing());
        assertEquals(array(prefix + "_track_titles")[0], text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(array(prefix + "_track_descriptions")[0], text(info, R.id.description_text));
        // The failing lookup runs on the same opened screen, after the successful one.
        failsToGetTrackInfo();
    }

    /** A lookup that comes back without its item (restored without it) ends in the toast; a screen may differ. */
    protected void failsToGetTrackInfo() {
        restoreWithoutTrackInfoItem();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Asks for a row's track info and recreates the screen before the lookup ends, without its item. */
    protected void restoreWithoutTrackInfoItem() {
        // Only the lookup is started here; its AsyncTask stays queued and is not run before the
        // screen is rebuilt.
        choose(1, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Dropping this key makes the restored screen lose which item its pending lookup was for.
        state.remove("GettingTrackInfo");
        controller.pause().stop().destroy();
        // The new screen is built from the saved bundle, as Android would rebuild it after the old
        // one is destroyed.
        controller = Robolectric.buildActivity(screen).setup(state);
        activity = controller.get();
        pump();
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        open();
        String[] titles = array(prefix + "_track_titles");
        choose(1, R.string.audio_context_menu_share);
        // The share from the context menu must carry the shared row's own title.
        assertShared(app.getString(R.string.listening_to, titles[1]));
        row(2).performClick();
        pump();
        // The toolbar share must name whatever is playing, here row 2.
        menu(R.id.share);
        assertShared(app.getString(R.string.listening_to, titles[2]));
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        // Row 0 becomes a local asset and row 1 a stream URL, so both the copy and the live-stream
        // refusal can be reached.
        arrays(new String[] {array(prefix + "_track_files")[0], "http://127.0.0.1:1/live"}, "asset", "stream");
        open();
        ShadowActivity shadow = shadowOf(activity);
        // The media store provider must exist for the ringtone to be inserted and set as default.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // write-settings dialog, the settings screen, then the storage permission with its reason
        writeSettings(false);
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.write_settings_permission_request), message(ShadowDialog.getLatestDialog()));
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Code 50 is the request code the screen must use for the write-settings screen.
        assertEquals(50, settings.requestCode);
        writeSettings(true);
        // With a rationale wanted, the screen must explain the storage permission before asking
        // for it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Coming back from the settings screen with write access allowed moves the flow on to the
        // storage permission.
        shadow.receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.file_save_permission_request), message(ShadowDialog.getLatestDialog()));
        button(DialogInterface.BUTTON_POSITIVE);
        // The permission request is recorded as an activity started for a result, here with
        // request code 1.
        assertEquals(1, shadow.getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        // Running the started SetRingtoneService copies the file and sets the default.
        pump();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
            array(prefix + "_track_files")[0]);
        assertTrue(copy.exists());
        // The default ringtone is only set when the provider's insert returned a URI.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(broadcasts.contains(P + "SetRingtoneService.RINGTONE_SET"));

        // refusals: the settings dialog declined, the storage permission denied
        writeSettings(false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Declining the write-settings dialog must not open the settings screen.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());
        writeSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        choose(0, R.string.audio_context_menu_notification_sound);
        // With no rationale wanted, the screen asks for the permission at once, this time with
        // code 2.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission must leave the notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // a live stream, a missing SD card
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A stream cannot be copied, so choosing it must only toast, naming which kind of sound
        // was refused.
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        // With storage removed, even the asset cannot be set, and the toast says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managesAnExpandablePlaylist() throws Exception {
        // The served playlist holds one live entry, so an expanded list has two rows: the asset
        // and that entry.
        String list = serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\n");
        arrays(new String[] {array(prefix + "_track_files")[0], list}, "asset", "playlist");
        File file = app.getFileStreamPath(prefix + "_playlist.json");
        assertFalse(file.exists());
        // Requests are not run on open so each manager step can be taken one at a time.
        open(false);
        MenuItem refresh = toolbarItem(R.id.refresh);
        assertNotNull(refresh);
        run(nextFor(manager));     // LOAD of a missing file: not loaded, so the screen asks for EXPAND
        assertTrue(broadcasts.contains(managerBroadcast("PLAYLIST_NOT_LOADED")));
        // While an expansion is pending the refresh item shows its progress view.
        assertNotNull(refresh.getActionView());
        pump();                    // EXPAND, then its SAVE
        assertTrue(broadcasts.contains(managerBroadcast("PLAYLIST_EXPANDED")));
        assertNull(refresh.getActionView());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("http://127.0.0.1:1/live", ((TrackListAdapter) list().getAdapter()).getItem(1).url);
        assertTrue(file.exists());

        reopen();                  // LOAD of a fresh file
        assertTrue(broadcasts.contains(managerBroadcast("PLAYLIST_LOADED")));
        assertFalse(broadcasts.contains(managerBroadcast("PLAYLIST_EXPANDED")));
        assertEquals(2, list().getAdapter().getItemCount());

        close();
        JSONObject json = new JSONObject(new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A").next());
        // Moving the stored timestamp two days back makes the file older than the one-day maximum
        // age the screen sends with LOAD, so it counts as stale.
        json.put("timestamp", System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        open();                    // LOAD of a stale file expands again
        assertTrue(broadcasts.contains(managerBroadcast("PLAYLIST_NOT_LOADED")));
        assertTrue(broadcasts.contains(managerBroadcast("PLAYLIST_EXPANDED")));

        // CANCEL while an EXPAND runs
        close();
        file.delete();
        open(false);
        run(nextFor(manager));
        // The EXPAND request is taken from the queue but run by hand below, so a CANCEL can be
        // slipped into it.
        Intent expand = nextFor(manager);
        // Cleared so only broadcasts from this expansion are judged.
        broadcasts.clear();
        IntentServiceController<? extends IntentService> running = Robolectric.buildIntentService(manager, expand).create();
        // The hook fires once, when the manager reads the track files during the expansion, and
        // delivers a CANCEL to the same running instance with start id 2.
        ShadowArrays.HOOKS.put(id(prefix + "_track_files"), () -> running.get().onStartCommand(
            new Intent(P + prefix + ".PlaylistManager.action.CANCEL", null, app, manager), 0, 2));
        running.handleIntent();
        idle();
        assertFalse(broadcasts.contains(managerBroadcast("PLAYLIST_EXPANDED")));
        // A cancelled expansion must end in ERROR and never announce an expanded list.
        assertTrue(broadcasts.contains(managerBroadcast("ERROR")));
    }

    @Test
    public void keepsItsStateOnRotation() {
        String[] files = new String[30];
        Arrays.fill(files, array(prefix + "_track_files")[0]);
        // Thirty copies of the first asset, with every type left null, which arrays() turns into
        // "asset"; enough rows that scrolling moves the first visible row.
        arrays(files, new String[30]);
        open();
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        choose(3, R.string.audio_context_menu_track_info);
        runBackground();
        String title = text(ShadowDialog.getLatestDialog(), R.id.title_text);
        // Scrolling to row 20 of 30 moves the first fully visible row past 0.
        list().scrollToPosition(20);
        layout(list());
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // After recreation the scroll position, the reopened info dialog with its title, the icon,
        // the service modes and the menu checks must all come back.
        controller.recreate();
        activity = controller.get();
        pump();
        layout(list());
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
    }

    /**
     * A rotation while an expandable list's asset info is pending: the list is not back yet, so the
     * asset is opened without its folder, and the screen answers as for an asset it cannot open.
     */
    @Test
    public void answersPendingAssetInfoAfterARotation() throws Exception {
        String list = serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\n");
        arrays(new String[] {array(prefix + "_track_files")[0], list}, "asset", "playlist");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        // The toast is reset so that any toast seen afterwards comes from the recreated screen.
        ShadowToast.reset();
        controller.recreate();
        activity = controller.get();
        pump();
        // The lookup started before the rotation finishes only now, answering the recreated
        // screen.
        runBackground();
        cannotOpenAsset();
    }

    /** Paused, the time blinks; a closed screen leaves nothing of it running. */
    @Test
    public void stopsBlinkingWhenClosed() {
        open();
        row(0).performClick();
        pump();
        click(R.id.pause);
        close();
        // Two seconds of main-looper time are enough for a blinking cycle to post again, if it
        // were still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Zero here means no task is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The screen's own stream lookup: the info of a 7.html; a stream that failed is not asked again. */
    @Test
    public void looksUpAStreamAndSkipsOneThatFailed() throws Exception {
        // Replacing "7.html" with "live" gives a stream URL on the same server, so the screen's
        // 7.html lookup beside that stream reaches the served page.
        String live = serve("/7.html", "<html><body>12,1,40,100,9,128,Song One</body></html>").replace("7.html", "live");
        arrays(new String[] {live, "http://127.0.0.1:1/live"}, "stream", "stream");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        runBackground();
        Dialog info = ShadowDialog.getLatestDialog();
        // The row's title is followed by a blank line and the song name read from the page.
        assertEquals("Track 0\n\nSong One", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        info.dismiss();
        // Row 1 points at port 1, so its lookup fails and the screen records the failure.
        choose(1, R.string.audio_context_menu_track_info);
        runBackground();
        info.dismiss();
        choose(1, R.string.audio_context_menu_track_info);
        // The second request for row 1 must not go back to the network: the dialog shows at once
        // with only the row's title, without running any background work.
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", text(info, R.id.title_text));
    }

    /** An asset that cannot be opened: the screen's answer ({@link #cannotOpenAsset}). */
    @Test
    public void answersAnAssetItCannotOpen() {
        // "missing.wav" is not among the assets, so opening it fails.
        arrays(new String[] {"missing.wav"}, "asset");
        open();
        ShadowToast.reset();
        choose(0, R.string.audio_context_menu_track_info);
        cannotOpenAsset();
    }

    /** The info dialog with the item's own title and no tags; a screen may differ. */
    protected void cannotOpenAsset() {
        // The screen answers directly with the info dialog, not with a progress dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(info instanceof ProgressDialog);
        assertTrue(info.isShowing());
        assertEquals("Track 0", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
    }

    /** Sets the status the screen's manager stores, as a manager at work would. */
    private void status(PlaylistStatus status) throws Exception {
        for (java.lang.reflect.Method set : manager.getDeclaredMethods()) {
            if (!java.lang.reflect.Modifier.isStatic(set.getModifiers())
                    && Arrays.equals(set.getParameterTypes(), new Class<?>[] {PlaylistStatus.class})) {
                set.setAccessible(true);
                set.invoke(Robolectric.buildService(manager).create().get(), status);
                return;
            }
        }
        // A manager without such a method makes the status-driven test fail.
        throw new AssertionError("no status setter in " + manager);
    }

    /** The action of the screen's next request to its manager (null when none). */
    private Intent request() {
        // Started services for other components are taken off the queue without being run; the
        // result is null once the queue is empty.
        for (Intent intent = nextService(); intent != null; intent = nextService()) {
            if (intent.getComponent().getClassName().equals(manager.getName())) {
                return intent;
            }
        }
        return null;
    }

    private String action(Intent request) {
        // Keeps only the part after the action prefix, so ".PlaylistManager.action.LOAD" gives
        // "LOAD".
        return request.getAction().substring((P + prefix + ".PlaylistManager.action.").length());
    }

    /** No second load while the manager works, no save while it expands, a reload or a new expansion on return. */
    @Test
    public void followsItsManagersStatus() throws Exception {
        arrays(new String[] {array(prefix + "_track_files")[0], "http://127.0.0.1:1/list.m3u"}, "asset", "playlist");
        // The screen opens while its manager reports an expansion in progress.
        status(PlaylistStatus.EXPANDING);
        open(false);
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        controller.pause().stop();
        // Stopping during an expansion must not send SAVE or any other manager request.
        assertNull(request());

        status(PlaylistStatus.SAVED);
        controller.restart();
        Intent load = request();
        assertEquals("LOAD", action(load));
        // The LOAD request carries a maximum age of 86400000 ms, which is 24 hours.
        assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        controller.stop();
        assertEquals("SAVE", action(request()));
        // With the manager reporting an expanded list, a restart asks for a new expansion instead
        // of a load.
        status(PlaylistStatus.EXPANDED);
        controller.restart();
        assertEquals("EXPAND", action(request()));
    }

    // ---- running the screen and its services as Android would ---------------------------------

    protected void open() {
        open(true);
    }

    /** Starts the screen; with {@code serve} its service requests are run until none is left. */
    protected void open(boolean serve) {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        if (serve) {
            pump();
        } else {
            idle();
        }
    }

    /** Leaves the screen and starts it again, as the user does from the dashboard. */
    protected void reopen() {
        close();
        open();
    }

    /** Leaves the screen (its requests are run); the broadcasts seen so far are forgotten. */
    protected void close() {
        controller.pause().stop().destroy();
        pump();
        broadcasts.clear();
    }

    /**
     * Runs posted main-looper work, then moves the broadcast actions sent so far into broadcasts
     * and clears them from the application, so each is recorded once.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcasts.add(intent.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * Advancing the clock can fire timers that start services, so the queue is drained afterwards.
     */
    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * Idling first lets work posted to the main looper start its services before the queue is
     * read.
     */
    protected Intent nextService() {
        idle();
        return shadowOf(app).getNextStartedService();
    }

    /** The next request to that service; the requests to others before it are run. */
    protected Intent nextFor(Class<?> service) {
        Intent intent = nextService();
        // Requests to other services are run on the way, so the order between them is the one the
        // screen produced.
        for (; !intent.getComponent().getClassName().equals(service.getName()); intent = nextService()) {
            run(intent);
        }
        return intent;
    }

    /** Runs one started service intent: AudioService in its one instance, IntentServices by their worker. */
    protected void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, ++starts);
        } else if (name.equals(manager.getName())) {
            Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        } else if (name.equals(SetRingtoneService.class.getName())) {
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        }
        // Any broadcasts and follow-up work from the command are collected before returning.
        idle();
    }

    protected void pump() {
        // Runs until the queue is empty; a command that starts more services keeps the loop going.
        for (Intent intent = nextService(); intent != null; intent = nextService()) {
            run(intent);
        }
    }

    /** Runs the queued AsyncTasks (track info) and delivers their results. */
    protected void runBackground() {
        // Tasks run first in, first out. pump() after each delivers its result and runs any
        // services it starts, and tasks queued meanwhile are run too.
        while (!background.isEmpty()) {
            background.remove(0).run();
            pump();
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    protected String[] array(String name) {
        return app.getResources().getStringArray(id(name));
    }

    protected int id(String name) {
        // The resource id is also the key ShadowArrays uses for its overrides.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** Puts other track arrays in place of the screen's (titles "Track n", no descriptions). */
    protected void arrays(String[] files, String... types) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "";
            if (types.length <= i || types[i] == null) {
                types = Arrays.copyOf(types, Math.max(types.length, files.length));
                types[i] = "asset";
            }
        }
        ShadowArrays.ARRAYS.put(id(prefix + "_track_files"), files);
        ShadowArrays.ARRAYS.put(id(prefix + "_track_titles"), titles);
        ShadowArrays.ARRAYS.put(id(prefix + "_track_descriptions"), descriptions);
        ShadowArrays.ARRAYS.put(id(prefix + "_track_types"), types);
    }

    protected String serve(String path, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to the path gets the same body with status 200.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected String managerBroadcast(String name) {
        return P + prefix + ".PlaylistManager.broadcast." + name;
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    protected View row(int position) {
        return row(list(), position);
    }

    protected static View row(RecyclerView list, int position) {
        // The row must be scrolled to and laid out before its view holder exists.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the list out at its size on screen (or a phone's, before the first layout). */
    protected static void layout(RecyclerView list) {
        // Before the first layout the list has no size, so a 1080 by 1600 area is used instead.
        int width = list.getWidth() > 0 ? list.getWidth() : 1080;
        int height = list.getHeight() > 0 ? list.getHeight() : 1600;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    protected MenuItem toolbarItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected boolean checked(int id) {
        // The menu is rebuilt and 100 ms of looper time passes, so check marks reflect the current
        // state before they are read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return toolbarItem(id).isChecked();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    protected void choose(int position, int titleRes) {
        // A context menu is built from the row the way a long press builds it, and the entry whose
        // title matches the string resource is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleRes))) {
                // The screen must report that it handled the entry.
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + app.getString(titleRes));
    }

    protected void button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        pump();
    }

    protected void writeSettings(boolean allowed) {
        // A refusal uses MODE_ERRORED for write settings, so the screen sees it as not allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    protected SharedPreferences modes() {
        // The repeat and shuffle modes are stored in preferences named after the package's
        // AudioActivity.
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    protected SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    protected void assertPlaying(String title) {
        // Playing means the service is playing, the title shows the track, and only the pause
        // button is visible.
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    protected void assertShared(String text) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    protected static String text(Object root, int id) {
        // Finds the view through a dialog, a view or an activity, whichever root is given.
        View view = root instanceof Dialog ? ((Dialog) root).findViewById(id)
            : root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    protected static String message(Dialog dialog) {
        return text(dialog, android.R.id.message);
    }

    /** The framework's own managed dialogs (Robolectric's stand-in neither dismisses nor saves them). */
    @Implements(android.app.Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @RealObject android.app.Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Dialogs.class, real).showDialog(id, null);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, real).removeDialog(id);
        }

        @ForType(android.app.Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /** The host's media store, as far as a ringtone needs it: it takes the sound and knows its type. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Track arrays the test puts in place of a screen's own (by resource id). */
    @Implements(Resources.class)
    public static class ShadowArrays extends ShadowResources {
        static final Map<Integer, String[]> ARRAYS = new HashMap<>();
        /**
         * Runnables keyed by array id, each run once, just before that array is read.
         */
        static final Map<Integer, Runnable> HOOKS = new HashMap<>();
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // The hook is removed before it runs, so it fires only on the first read of its array.
            Runnable hook = HOOKS.remove(id);
            if (hook != null) {
                hook.run();
            }
            String[] array = ARRAYS.get(id);
            // A copy is returned so the screen cannot change the array the test put in place.
            return array != null ? array.clone() : reflector(Direct_.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Direct_ {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
