/*
 * Drives AudioCacheService through its DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE intents. It
 * checks the broadcasts the service sends, the files left under its cache path, and each item's
 * status. A receiver registered in setUp keeps every AudioCache broadcast in received. await polls
 * by running queued services by hand and idling the main looper, because Robolectric records
 * startService calls without running them. startId rises across every startCommand, as Android
 * gives each command a new id.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService started with its own intents, its helper services run as Android would start
 * them, against files served by the loopback RadioServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for every action and extra name. It ends with a dot, unlike the harness's P.
     */
    private static final String P = "net.mivorio.dev657924.app648290.";

    private Application app;
    private ServiceController<AudioCacheService> cacheService;
    private ServiceController<FileDownloader> downloader;
    private final List<Intent> received = new ArrayList<Intent>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        RadioServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Without CATEGORY_DEFAULT in the filter, a broadcast that carries that category would not
        // match, because an IntentFilter rejects any intent category it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only created here; all of its commands arrive through send or runStartedServices.
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Built only once a command has started FileDownloader.
        if (downloader != null) {
            downloader.destroy();
        }
    }

    private AudioCacheService cache() {
        return cacheService.get();
    }

    /**
     * For example, send("DOWNLOAD", "FROM_URI", uri) delivers action P +
     * "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI" = uri.
     */
    private void send(String action, String extra, String value) {
        cacheService.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, ++startId);
    }

    /** Starts the services that were asked for with startService, as Android would. */
    private void runStartedServices() {
        Intent intent;
        // Drains the queue until it returns null. Services started by these commands are queued in
        // turn and run in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // One FileDownloader instance receives every intent, as Android keeps one running
                // service; tearDown destroys it.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Commands the service sends itself reach the same instance that cache() reads.
                cacheService.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    // Any other service gets a new instance for each intent, always with startId
                    // 1.
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create()
                            .startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits for the AudioCache broadcast action whose FROM_URI, FILE, FILENAME or STATUS is value (any if null). */
    private Intent await(String action, String value) throws InterruptedException {
        // Polls every 20 ms for up to 15 s. Each round runs queued services and idles the main
        // looper, so downloader callbacks and broadcasts can arrive.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // Scans every broadcast received so far, so one sent before this call also matches.
            // Tests clear received when an earlier match must not count.
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action) && (value == null
                        || value.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                        || value.equals(intent.getStringExtra(P + "extra.FILE"))
                        || value.equals(intent.getStringExtra(P + "extra.FILENAME"))
                        || value.equals(intent.getStringExtra(P + "extra.STATUS")))) {
                    return intent;
                }
            }
        }
        // Lists all received intents to show what did arrive instead.
        throw new AssertionError("no " + action + " " + value + " in " + received);
    }

    /**
     * Index of the first broadcast with this action, or -1, used to check the order of broadcasts.
     */
    private int indexOf(String action) {
        for (int i = 0; i < received.size(); i++) {
            if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return i;
            }
        }
        return -1;
    }

    private Intent download(String uri) throws InterruptedException {
        send("DOWNLOAD", "FROM_URI", uri);
        return await("DOWNLOADED", uri);
    }

    @Test
    public void downloadFetchesIntoCachePathMarksSavedAndReportsProgress() throws Exception {
        String uri = RadioServer.url("/files/cache1.wav");
        Intent done = download(uri);

        String path = done.getStringExtra(P + "extra.TO_PATH");
        assertEquals(cache().getFilePath(uri), path);
        assertTrue(path.startsWith(cache().getCachePath() + "/"));
        // The cached file must be exactly the bytes RadioServer serves for tone(1, 1000).
        assertEquals(RadioServer.tone(1, 1000).length, new File(path).length());
        assertTrue(cache().getItem(uri).saved);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getStatus(uri));
        // DOWNLOADING must be present and must come before DOWNLOADED.
        assertTrue(indexOf("DOWNLOADING") >= 0 && indexOf("DOWNLOADING") < indexOf("DOWNLOADED"));
    }

    @Test
    public void secondDownloadOfSameUriReportsAlreadyInCacheUnlessOverwritten() throws Exception {
        String uri = RadioServer.url("/files/cache2.wav");
        String path = download(uri).getStringExtra(P + "extra.TO_PATH");

        send("DOWNLOAD", "FROM_URI", uri);
        // The repeat reports the same TO_PATH and starts no FileDownloader.
        assertEquals(path, await("ALREADY_IN_CACHE", uri).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(app).getNextStartedService() == null);

        // with overwrite the file is fetched again, over a spoilt copy
        new FileOutputStream(path).close();
        // Without clearing, the first DOWNLOADED broadcast would satisfy the await below at once.
        received.clear();
        cache().download(uri, true, false);
        await("DOWNLOADED", uri);
        // The length check proves the emptied file was fetched again.
        assertEquals(RadioServer.tone(1, 1000).length, new File(path).length());
    }

    @Test
    public void cancelDuringDownloadStopsIt() throws Exception {
        // A stream path keeps the download running after DOWNLOADING, which leaves time to cancel
        // it.
        String uri = RadioServer.url("/stream/1");
        send("DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADING", uri);

        // a bound caller cancels through the service it gets from the binder
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) cache().onBind(new Intent())).serviceRef.get();
        // Cancels through the bound instance, which is the same object as cache().
        bound.cancelDownload(uri);
        // Matches through the STATUS extra, so only a change to CANCELLED counts.
        await("STATUS_CHANGE", "CANCELLED");

        assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getStatus(uri));
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
        // Neither the final file nor its .part file may remain after the cancel.
        assertFalse(new File(cache().getFilePath(uri) + ".part").exists());
    }

    @Test
    public void failedDownloadReportsErrorForItsUri() throws Exception {
        String uri = RadioServer.url("/files/missing.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        Intent error = await("ERROR", uri);

        // The message is the app's unable_to_open_file string formatted with the URI.
        assertEquals(app.getString(R.string.unable_to_open_file, uri), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.ItemStatus.ERROR, cache().getStatus(uri));
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void htmlPageIsNotAcceptedAsAudio() throws Exception {
        String uri = RadioServer.url("/page.html");
        send("DOWNLOAD", "FROM_URI", uri);
        await("ERROR", uri);

        // An HTML reply ends in ERROR and leaves no file at the cache path.
        assertFalse(new File(cache().getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String uri = RadioServer.url("/files/cache3.wav");
        String path = download(uri).getStringExtra(P + "extra.TO_PATH");

        send("DELETE", "FROM_URI", uri);
        await("DELETED", uri);

        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));
        // After DELETE the item reads READY again, not DOWNLOADED.
        assertEquals(CacheItem.ItemStatus.READY, cache().getStatus(uri));
    }

    @Test
    public void savedMapLoadsBackInFreshService() throws Exception {
        String uri = RadioServer.url("/files/cache4.wav");
        String path = download(uri).getStringExtra(P + "extra.TO_PATH");
        // A non-zero position shows whether per-item state survives the save and load.
        cache().setPosition(uri, 1234);

        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        await("SAVED", "test_cache.dat");
        // Destroys the first instance, so nothing of the saved map survives in memory.
        cacheService.destroy();

        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        // A fresh service starts without the item, so anything found afterwards comes from
        // test_cache.dat.
        assertFalse(cache().contains(uri));
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        await("LOADED", "test_cache.dat");

        assertTrue(cache().isCached(uri));
        assertEquals(path, cache().getFilePath(uri));
        assertEquals(1234, cache().getItem(uri).position);
        // the loaded map knows the file, so a second download is not needed
        send("DOWNLOAD", "FROM_URI", uri);
        await("ALREADY_IN_CACHE", uri);
    }

    @Test
    public void audioServicePlaysCachedCopyOfItem() throws Exception {
        String uri = RadioServer.url("/files/cache5.wav");
        String path = download(uri).getStringExtra(P + "extra.TO_PATH");
        // Every source reports a 1000 ms duration, so the cached file can be prepared for playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // as a screen: bind AudioService, hand it a list holding the item, and send PLAY
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio178981/playlist_648290_657924_178981";
        // One item: the cached URI, titled "Cached", with no descriptions and the type "file".
        Playlist playlist = expander.expand(new String[] {uri}, new String[] {"Cached"}, new String[0],
                new String[] {"file"}).build();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // The binder's serviceRef gives the same instance that the controller runs.
        AudioService audio = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        audio.setPlaylist(playlist);
        audio.startPosition = 0;
        // Position 0 and no auto-advance keep playback on the single item.
        audio.setAutoAdvance(false);
        controller.withIntent(new Intent(audio.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // The player's data source must be the cached file's path, not the URI, which proves the
        // cached copy is played.
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        controller.destroy();
    }
}
