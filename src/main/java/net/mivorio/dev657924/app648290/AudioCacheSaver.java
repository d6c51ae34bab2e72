/*
 * An IntentService that marshals the AUDIO_CACHE map into a Parcel and writes the bytes to the
 * private file named by FILENAME, the format AudioCacheLoader unmarshals. Each request ends in
 * exactly one broadcast, SAVED or ERROR, that echoes FILENAME back.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app-private file named by FILENAME, as marshalled parcel bytes
 * that AudioCacheLoader reads back, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String file = request.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");
        // Without this extra the map is null, and writeToParcel throws into the catch block below,
        // which broadcasts ERROR.
        final AudioCacheMap map = request.getParcelableExtra("net.mivorio.dev657924.app648290.extra.AUDIO_CACHE");

        final Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILENAME", file);

        final Parcel parcel = Parcel.obtain();
        try {
            // The map is written completely before the file is opened, so a failure during
            // parcelling leaves the old file untouched.
            map.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
            final OutputStream out = openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            intent.setAction("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.SAVED");
        } catch (Exception e) {
            // Any exception, whether from parcelling or from file I/O, ends up as ERROR.
            intent.setAction("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(intent);
    }
}
