/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. It checks downloads,
 * cancellation, deletion, and the saving, loading and switching of cache maps. setUp starts the
 * server and the service and takes the service instance from its binder. send then calls
 * onStartCommand directly, and runQueued plays Android's part by handing each started intent to a
 * new FileDownloader, AudioCacheSaver or AudioCacheLoader until none is left. sent and last read
 * broadcasts back from the shadow application, and broadcast injects replies as if a saver or
 * loader had sent them.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix from which every action, extra and broadcast name here is built.
     */
    private static final String P = "com.obratix.sirinebulanramadhan.";
    /**
     * Holds back the second half of a "slow" response until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One entry per request received, so its size counts the network fetches.
     */
    private final List<String> accepts = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Any path containing "page" is served as HTML, which the downloader refuses.
            // Everything else is served as MP3.
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Normal paths get 100 zero bytes. "slow" paths get 16384, a flush, then a wait of
                // up to 20 s for release before another 16384, which keeps the download running
                // long enough to cancel.
                out.write(new byte[path.contains("slow") ? 16384 : 100]);
                out.flush();
                if (path.contains("slow") && release.await(20, TimeUnit.SECONDS))
                    out.write(new byte[16384]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // AsyncTasks then run inline on the calling thread, so their results exist as soon as the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(P + "AudioCache.action.START");
        AudioCacheService started = Robolectric.buildService(AudioCacheService.class, start)
                .create().startCommand(0, 1).get();
        // The binder's serviceRef gives the same instance, so later calls reach the service's
        // state directly.
        service = ((ServiceBinder<AudioCacheService>) started.onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler that is still waiting return, so stopping the server does
        // not leave it blocked.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // startId 2, because setUp's START used 1.
        service.onStartCommand(intent.putExtra(P + "extra." + extra, value), 0, 2);
    }

    /** Hands each started service intent to its service, as Android would, until all is quiet. */
    private void runQueued() {
        Intent next;
        while (true) {
            // Idling delivers pending broadcasts and posted work, which may start more services.
            // The loop ends only when idling starts nothing new.
            shadowOf(Looper.getMainLooper()).idle();
            if ((next = shadowOf(app).getNextStartedService()) == null)
                return;
            handle(next);
        }
    }

    private IntentService handle(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Chooses the service by class-name suffix. Any other component is treated as an
        // AudioCacheLoader.
        if (name.endsWith("FileDownloader")) {
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
            downloader.onHandleIntent(intent);
            return downloader;
        } else if (name.endsWith("AudioCacheSaver")) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        return null;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Only exact matches of the prefixed action count, in the order they were sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((P + action).equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        // Null when nothing with that action was sent.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private void broadcast(String action, String fileName, AudioCacheMap cache) {
        // Adds the default category and the extras a saver or loader reply carries. The looper is
        // then idled so the service's receiver gets it at once.
        app.sendBroadcast(new Intent(P + action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", fileName).putExtra(P + "extra.AUDIO_CACHE", cache));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsOnceThenAnswersAlreadyInCache() throws Exception {
        String uri = url("a.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        runQueued();
        String path = service.getFilePath(uri);
        // 100 bytes is the full body the server sends for a normal path.
        assertEquals(100, new File(path).length());
        assertTrue(path.startsWith(service.getAudioCacheDir() + "/"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("[audio/*]", accepts.toString());
        List<String> states = new ArrayList<>();
        for (Intent intent : sent("AudioCache.broadcast.STATUS_CHANGE")) {
            assertEquals(uri, intent.getStringExtra(P + "extra.FILE"));
            states.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());

        send("DOWNLOAD", "FROM_URI", uri);
        runQueued();
        // A second request for a downloaded URI is answered from the cache without contacting the
        // server, so the request count stays at 1.
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, accepts.size());

        Intent overwrite = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        // OVERWRITE set to true forces a new fetch of a cached URI, so the count rises to 2.
        service.onStartCommand(overwrite.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true), 0, 3);
        runQueued();
        assertEquals(2, accepts.size());
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = url("page.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        runQueued();
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        String message = last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
        // The ERROR broadcast carries the formatted message, with the URI and the refused type, in
        // the extra.FILE slot.
        assertEquals(app.getString(R.string.download_unacceptable_type, uri, "text/html"), message);
        // A refused download leaves no file behind and sends no DOWNLOADED.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // The download intent is taken without runQueued, because its handler blocks on the slow
        // response.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The worker thread lets the test thread keep polling and cancel while onHandleIntent is
        // still reading.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Polls for at most 3000 × 10 ms, 30 s. Idling the main looper on each pass delivers the
        // status changes.
        for (int i = 0; i < 3000 && service.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(uri));
        service.cancel(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent goes to the same downloader instance while its onHandleIntent is still
        // running on the worker thread.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing lets the server finish the body, so the worker's read returns and the thread
        // can end.
        release.countDown();
        worker.join(20000);
        runQueued();
        String path = service.getFilePath(uri);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(path).exists());
        // Neither the final file nor the .part file remains after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheFileOrOnlyResetsTheFlags() {
        String uri = url("a.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        runQueued();
        String path = service.getFilePath(uri);
        send("DELETE", "FROM_URI", uri);
        runQueued();
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // Deleting clears the downloaded flag, returns the status to READY and reports the removed
        // path.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));

        String other = url("b.mp3");
        send("DOWNLOAD", "FROM_URI", other);
        runQueued();
        // The file is removed outside the service, so the next delete finds nothing to remove.
        assertTrue(new File(service.getFilePath(other)).delete());
        send("DELETE", "FROM_URI", other);
        runQueued();
        assertFalse(service.isDownloaded(other));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(other));
        // The flags are still reset, but no second DELETED is sent, so only the first delete
        // counts.
        assertEquals(1, sent("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void savedMapLoadsBackAndSwitchesBetweenFiles() {
        // This URI is never fetched. Its entry is set directly and exists only in the map.
        String uri = "http://127.0.0.1/x.ogg";
        send("LOAD_CACHE", "FILENAME", "a.dat");
        runQueued();
        assertEquals("a.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        service.setPath(uri, "/some/where.ogg");
        service.setDownloaded(uri, true);
        service.setSizeAndStatus(uri, 42, CacheItem.CacheState.PAUSED);
        send("SAVE_CACHE", "FILENAME", "a.dat");
        runQueued();
        assertNotNull(last("AudioCache.broadcast.SAVED"));
        // The status changes after the save, so PAUSED after the load shows the map was read back
        // from a.dat.
        service.setStatus(uri, CacheItem.CacheState.ERROR);
        send("LOAD_CACHE", "FILENAME", "a.dat");
        runQueued();
        assertEquals(CacheItem.CacheState.PAUSED, service.getStatus(uri));

        // Switching to b.dat shows a map without the entry. Switching back restores all four
        // fields and reports a.dat as loaded.
        service.switchCache("b.dat");
        runQueued();
        assertFalse(service.contains(uri));
        service.switchCache("a.dat");
        runQueued();
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals("/some/where.ogg", item.path);
        assertTrue(item.downloaded);
        assertEquals(42, item.size);
        assertEquals("a.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void staleSaverAndLoaderRepliesAreIgnored() {
        send("LOAD_CACHE", "FILENAME", "a.dat");
        runQueued();
        service.switchCache("b.dat");
        // switchCache first starts a save of the current file, a.dat, before anything is loaded.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("a.dat", save.getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("u", CacheItem.CacheState.READY);
        // Replies that name a file other than the one pending are ignored: no service starts, the
        // map is unchanged and no SAVED is sent.
        broadcast("AudioCacheSaver.broadcast.SAVED", "old.dat", null);
        broadcast("AudioCacheLoader.broadcast.LOADED", "old.dat", other);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains("u"));
        assertNull(last("AudioCache.broadcast.SAVED"));

        // A failed save of a.dat still goes on to load b.dat. The loader's reply for b.dat is then
        // merged into the map.
        broadcast("AudioCacheSaver.broadcast.ERROR", "a.dat", null);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("b.dat", load.getStringExtra(P + "extra.FILENAME"));
        broadcast("AudioCacheLoader.broadcast.LOADED", "b.dat", other);
        assertTrue(service.contains("u"));
    }

    @Test
    public void mapSurvivesAnIntentParcelAndNamesItsFiles() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://h/x", "/p");
        map.setSizeAndStatus("http://h/x", 7, CacheItem.CacheState.STREAMING);
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading back copies the map the way an Intent between components
        // would.
        new Intent().putExtra("m", map).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy needs the app's class loader to unparcel the AudioCacheMap extra.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        AudioCacheMap back = copy.getParcelableExtra("m");
        parcel.recycle();
        assertEquals("/p", back.getFilePath("http://h/x"));
        assertEquals(7, back.getItem("http://h/x").size);
        assertEquals(CacheItem.CacheState.STREAMING, back.getStatus("http://h/x"));
        // A URI the map has never seen reports NONE.
        assertEquals(CacheItem.CacheState.NONE, back.getStatus("http://h/y"));
        // The extension comes from the last path segment, and the query is ignored. A last segment
        // without a dot, as in "a.b/c", gets its hashCode in hex plus ".mp3".
        assertTrue(back.getFileName("http://h/a/song.ogg?q=1").endsWith(".ogg"));
        assertEquals(Integer.toHexString("http://h/a.b/c".hashCode()) + ".mp3", back.getFileName("http://h/a.b/c"));
    }
}
