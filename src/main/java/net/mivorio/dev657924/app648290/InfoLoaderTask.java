/*
 * Base for background track-info loaders. Subclasses supply doInBackground, and onPostExecute
 * hands its result, null included, to the listener on the main thread. The static helpers turn a
 * MediaMetadataRetriever into a TrackInfo and release it.
 */
package net.mivorio.dev657924.app648290;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that runs in the background and hands its result to a TrackInfoTask.Listener.
 */
abstract class InfoLoaderTask<P> extends AsyncTask<P, Void, TrackInfo> implements CancelableTrackInfo {

    private final TrackInfoTask.Listener listener;

    InfoLoaderTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // A cancelled AsyncTask skips onPostExecute, so the listener hears nothing in that case.
        listener.onTrackInfo(result);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for an absent tag, so any of these four fields may be null.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The IOException that release declares is printed and swallowed, so cleanup never
            // throws to the caller.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
