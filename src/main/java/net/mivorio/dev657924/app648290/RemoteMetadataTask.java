/*
 * Reads a remote track's tags on a background thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo to the inherited listener.
 */
package net.mivorio.dev657924.app648290;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its URI (a remote file). The result is null when the file can't be
 * read.
 */
class RemoteMetadataTask extends InfoLoaderTask<String> {

    RemoteMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is used; an empty header map is passed for the network request.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Released in finally, so the native retriever is freed on both the success and the
            // failure path.
            release(retriever);
        }
    }
}
