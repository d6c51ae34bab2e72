/*
 * An IntentService that reads the file named by FILENAME, unmarshalls its bytes into a Parcel and
 * rebuilds an AudioCacheMap through CREATOR. The result always goes out as one broadcast: LOADED
 * with the map, or ERROR without it. The byte layout is exactly what AudioCacheMap.writeToParcel
 * produces and AudioCacheSaver writes.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the audio cache map from the app-private file named by FILENAME, as AudioCacheSaver wrote
 * it, and broadcasts it as LOADED. A missing file loads as an empty map; an unreadable one is an
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String file = request.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

        final Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed back so a receiver can tell which file the broadcast answers.
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILENAME", file);

        // The parcel is recycled in the finally block on every path, success or failure.
        final Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap map = new AudioCacheMap();
            try {
                final InputStream in = openFileInput(file);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    // The whole file is collected in memory first, because Parcel.unmarshall needs
                    // a single byte array.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                final byte[] data = bytes.toByteArray();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before createFromParcel, or the reads would start past the data.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (FileNotFoundException e) {
                // No map saved yet: start with an empty one
            }
            intent.setAction("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.LOADED");
            // A missing file reaches this point with the empty map made above, so it still
            // broadcasts LOADED.
            intent.putExtra("net.mivorio.dev657924.app648290.extra.AUDIO_CACHE", map);
        } catch (Exception e) {
            // Any other failure, such as a read error or a status name that valueOf rejects,
            // broadcasts ERROR and carries no AUDIO_CACHE extra.
            intent.setAction("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(intent);
    }
}
