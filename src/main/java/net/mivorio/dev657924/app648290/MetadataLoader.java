/*
 * Fetches and parses a Shoutcast status page in the background for the stream URL passed to
 * execute, and InfoLoaderTask passes the result to the listener. doInBackground derives the page
 * URL from the stream's and reads a bounded amount of text. It then strips the HTML and splits the
 * text into the seven comma fields of a TrackInfo.
 */
package net.mivorio.dev657924.app648290;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server. Its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * The result is TrackInfo.empty() when the server answers without a usable page, and null when
 * the server can't be reached.
 */
class MetadataLoader extends InfoLoaderTask<String> {

    /**
     * Result of a status lookup with its error code: -1 the page is not a status page, -3 the
     * server has no status page (HTTP error), -2 the server can't be reached. The url is the
     * stream's.
     */
    interface ResultListener {
        void onResult(TrackInfo info);

        void onError(String url, int code);
    }

    private static final int MAX_PAGE_CHARS = 8192;

    MetadataLoader(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Keeps scheme, host and port and swaps only the path. A stream on port 8000 at
            // /stream gives the same host and port with /7.html, and a URL without a port passes
            // -1, the protocol's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast v1 servers give the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A reachable server answering 404 gives empty, not null; failing to connect throws
            // IOException instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }

            // A server that ignores the path streams audio, so read no more than a page.
            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            // Reads 1024-char chunks until end of stream, cancellation, or at least 8192 chars;
            // the last chunk can bring the body to 9215 chars.
            while (body.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            reader.close();

            // The split limit of 7 keeps commas inside the title: 12,1,40,100,30,128,Band, Song
            // yields the title "Band, Song".
            String[] fields = Html.fromHtml(body.toString()).toString().trim().split(",", 7);
            if (fields.length < 7) {
                return TrackInfo.empty();
            }
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        } catch (IOException e) {
            // Only connection or read failures reach here; null sets them apart from the empty
            // result.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
