/*
 * Checks the three track-info tasks, which read asset tags, remote file tags and the stream status
 * page, against Robolectric's metadata shadow and the loopback RadioServer. AsyncTask work is
 * routed to a paused executor. Each test starts a task, and finish() then runs the background part
 * and idles the main looper, which delivers onTrackInfo into the results list. Metadata is
 * registered with ShadowMediaMetadataRetriever under the same data source that the task will open.
 */
package net.mivorio.dev657924.app648290;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups, started as the audio screens start them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Every delivered result is added here in order; finish() requires exactly one.
     */
    private final List<TrackInfo> results = new ArrayList<>();
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };
    /**
     * Tasks queued here do not run until runAll, which lets a test cancel them before they start.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Must happen before any execute call, so that AsyncTask's background work goes to the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        context = RuntimeEnvironment.getApplication();
        // start() returns at once when the server already runs, so calling it before every test is
        // cheap.
        RadioServer.start();
    }

    /** Runs the started tasks and delivers their results on the main thread; returns the one result. */
    private TrackInfo finish() {
        // Background work runs first, then the main looper, because the result is posted to the
        // main thread only after the background part finishes.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void assetMetadataTaskReadsShippedAssetTags() throws Exception {
        // as Audio178981 opens its asset: playlist folder + "/" + item uri
        AssetFileDescriptor asset = context.getAssets()
                .openFd("Audio178981/playlist_648290_657924_178981/tone_1.wav");
        // The shadow matches metadata by data source, so this source must be built from the same
        // file descriptor, offset and length that the task gets from the AssetFileDescriptor.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Loopback Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");

        new AssetMetadataTask(listener).execute(asset);

        TrackInfo info = finish();
        assertEquals("Tone A", info.title);
        assertEquals("Loopback Band", info.artist);
        assertEquals("Tones", info.album);
        // No year was registered, so the field is expected to stay null.
        assertNull(info.year);
    }

    @Test
    public void artworkLoaderReadsTagsOfServedFile() {
        // The URL string itself is the data-source key, so the task must pass it on exactly as
        // given.
        String url = RadioServer.url("/files/remote.wav");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Remote Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2024");

        new RemoteMetadataTask(listener).execute(new String[] {url});

        TrackInfo info = finish();
        assertEquals("Remote Tone", info.title);
        assertEquals("2024", info.year);
        assertNull(info.artist);
    }

    @Test
    public void metadataLoaderReadsStreamStatusPage() throws Exception {
        // one listener on the station, and a song title with a comma
        HttpURLConnection listening = (HttpURLConnection) new URL(RadioServer.url("/stream/1")).openConnection();
        InputStream audio = listening.getInputStream();
        // The title is the last field of the comma-separated status page, and its own comma must
        // survive the parse.
        RadioServer.setSongTitle("Loopback Band - Tones, Part 2");
        try {
            String stream = context.getResources().getStringArray(R.array.Audio178981_track_files)[3];
            new MetadataLoader(listener).execute(stream);

            TrackInfo info = finish();
            assertEquals(1, info.serverStatus);
            // Peak and unique counts are server-wide and never reset between tests, so bounds are
            // checked instead of exact values.
            assertTrue(info.currentListeners >= 1);
            assertTrue(info.peakListeners >= info.currentListeners);
            assertTrue(info.uniqueListeners >= 1);
            assertEquals(RadioServer.MAX_LISTENERS, info.maxListeners);
            assertEquals(RadioServer.BITRATE_KBPS, info.bitrate);
            assertEquals("Loopback Band - Tones, Part 2", info.getSongTitle());
        } finally {
            RadioServer.setSongTitle("Loopback Radio - Tone 440 Hz");
            audio.close();
            listening.disconnect();
        }
    }

    /** A page that is no status page gives empty() (codes -1/-3, the URL is marked bad); no server gives null (-2). */
    @Test
    public void metadataLoaderReportsBadPageAndUnreachableServer() throws Exception {
        // With the status page off, /7.html returns the plain HTML page; TrackInfo.empty() is
        // compared with assertSame, so the loader must return that very instance.
        RadioServer.setStatusPage(false);
        try {
            new MetadataLoader(listener).execute(RadioServer.url("/stream/1"));
            assertSame(TrackInfo.empty(), finish());
        } finally {
            RadioServer.setStatusPage(true);
        }

        // Binding port 0 and closing the socket leaves a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Cleared because finish() expects exactly one result.
        results.clear();
        new MetadataLoader(listener).execute("http://127.0.0.1:" + closed.getLocalPort() + "/stream");
        assertNull(finish());
    }

    @Test
    public void cancelStopsEachTask() throws Exception {
        AssetFileDescriptor asset = context.getAssets()
                .openFd("Audio178981/playlist_648290_657924_178981/tone_2.wav");
        MetadataLoader stream = new MetadataLoader(listener);
        AssetMetadataTask tags = new AssetMetadataTask(listener);
        RemoteMetadataTask remote = new RemoteMetadataTask(listener);
        stream.execute(RadioServer.url("/stream/1"));
        tags.execute(asset);
        remote.execute(RadioServer.url("/files/remote.wav"));
        // All three tasks are cancelled while still queued on the paused executor, so none of them
        // may deliver onTrackInfo once it runs.
        for (TrackInfoTask task : new TrackInfoTask[] {stream, tags, remote}) {
            task.cancel(true);
        }

        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        asset.close();
    }
}
