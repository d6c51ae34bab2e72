/*
 * Started service whose onStartCommand turns every intent into work on one background thread. A
 * download request queues download, a cancel only marks its URI in a shared set, and each request
 * also queues a stopSelf for its start id. download reads the request's extras and streams the
 * body into a part file while polling the cancel set. It then renames, deletes or reports failure,
 * and broadcast echoes the request's extras under a status action.
 */
package net.mivorio.dev657924.app648290;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL request for FROM_URI stops that download, running or
 * queued. The file is written beside TO_PATH and renamed when complete, so TO_PATH only ever holds
 * a whole file. The service stops itself when nothing is left to do.
 */
public class FileDownloader extends Service {

    /**
     * One worker thread, so downloads and stop steps run strictly in arrival order, one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by onStartCommand on the main thread and read by the worker, hence the synchronized
     * set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if ("net.mivorio.dev657924.app648290.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI"));
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // Queued behind this request's own work, so the service stops only after it.
        // stopSelf(startId) is ignored while a newer start id exists, so later requests keep the
        // service alive.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
        // Not restarted after the process is killed, so any requests still queued are then lost.
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        final String from = request.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI");
        final String to = request.getStringExtra("net.mivorio.dev657924.app648290.extra.TO_PATH");
        final ArrayList<String> unacceptable = request.getStringArrayListExtra("net.mivorio.dev657924.app648290.extra.UNACCEPTABLE_MIME_TYPES");
        final File dest = new File(to);
        final File part = new File(to + ".part");

        // Without OVERWRITE an existing file is reported DOWNLOADED without any network access.
        if (!request.getBooleanExtra("net.mivorio.dev657924.app648290.extra.OVERWRITE", false) && dest.exists()) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", request.getStringExtra("net.mivorio.dev657924.app648290.extra.ACCEPT_HEADER"));

            // Reading the content type sends the request. A header such as "audio/mpeg; charset=x"
            // is cut to "audio/mpeg" and lowercased, so list entries must be lowercase to match.
            final String type = connection.getContentType();
            // Any status outside 200 to 299 fails; for 404, 404 / 100 = 4, so it throws and ERROR
            // is reported.
            if (connection.getResponseCode() / 100 != 2
                    || (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))) {
                throw new IOException();
            }

            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                // The cancel set is checked before every read, so a cancel takes effect within one
                // 8 KB buffer, and stopped keeps the last answer for the branch below.
                for (int n; !(stopped = cancelled.contains(from)) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when a read or write throws, before the catch
                // deletes the part file.
                out.close();
                in.close();
            }

            if (stopped) {
                part.delete();
                broadcast("CANCELLED", request);
            } else {
                // With OVERWRITE the old file is removed first, then the complete part file takes
                // its name; a failed rename reports ERROR.
                dest.delete();
                if (!part.renameTo(dest)) {
                    throw new IOException();
                }
                broadcast("DOWNLOADED", request);
            }
        } catch (Exception e) {
            // Any failure, including a bad URI or a failed rename, drops the partial file. A
            // message naming the URI is added to the request so it travels in the ERROR broadcast.
            part.delete();
            request.putExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE", getString(R.string.unable_to_open_file, from));
            broadcast("ERROR", request);
        } finally {
            // Clearing the mark after every finished, cancelled or failed run keeps that cancel
            // from stopping a later request for the same URI.
            cancelled.remove(from);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends FileDownloader.broadcast.NAME with the request's extras (FROM_URI, TO_PATH, AUTOPLAY, …). */
    private void broadcast(String name, Intent request) {
        final Intent intent = new Intent("net.mivorio.dev657924.app648290.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, ERROR_MESSAGE included when set, so receivers can
        // match the broadcast to its request.
        intent.putExtras(request);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // shutdown takes no new work but does not interrupt a running download.
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
