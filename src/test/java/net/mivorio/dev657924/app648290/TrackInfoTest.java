package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final List<TrackInfo2> results = new ArrayList<>();
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(TrackInfo2 info) {
            results.add(info);
        }
    };

    /** Runs the task to its end and delivers its result on the main thread. */
    private void finish(InfoLoaderTask<?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataLoaderReportsUnreachableServerAsNull() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        MetadataLoader task = new MetadataLoader(listener);
        task.execute("http://127.0.0.1:" + port + "/stream");
        finish(task);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
