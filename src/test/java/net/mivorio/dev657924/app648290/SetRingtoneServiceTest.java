/*
 * Drives SetRingtoneService as a screen does, for rows of the Audio178981 playlist built from its
 * resource arrays. setUp registers a receiver that records the suffix of each RINGTONE_SET or
 * ERROR broadcast in order. Each setTone call starts the service, hands the recorded intent to an
 * IntentService controller so handleIntent runs on the test thread, then idles the main looper so
 * the reply reaches the receiver. Results are checked through the default ringtone URI, its
 * MediaStore row and its stored bytes.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts SetRingtoneService with the extras a screen sends for a row of its shipped playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extras the service reads and the broadcast actions it sends.
     */
    private static final String P = "net.mivorio.dev657924.app648290.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects results across all calls within one test. Entry i belongs to the i-th setTone call.
     */
    private final List<String> results = new ArrayList<String>();
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        RadioServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio178981/playlist_648290_657924_178981";
        playlist = expander.withResources(app, R.array.Audio178981_track_files, R.array.Audio178981_track_titles,
                R.array.Audio178981_track_descriptions, R.array.Audio178981_track_types).build();

        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix, "RINGTONE_SET" or "ERROR".
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** As a screen's setAsRingtone: startService, which the system hands to the service. */
    private void setTone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        app.startService(intent);
        // startService only records the intent. The service runs when the controller takes that
        // recorded intent and calls handleIntent.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsShippedAssetAsRingtoneNotificationAndAlarm() throws Exception {
        InputStream asset = app.getAssets().open(playlist.folder + "/tone_2.wav");
        byte[] tone = new byte[asset.available()];
        asset.read(tone);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

        for (int i = 0; i < types.length; i++) {
            // Item 1 is tone_2.wav titled "Tone C", so the same asset is set once for each type.
            setTone(playlist.getItem(1), types[i]);

            assertEquals("RINGTONE_SET", results.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Tone C", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                // Each type lands in its own standard folder, and IS_ALARM is 1 only for the alarm
                // type.
                assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals(types[i] == RingtoneManager.TYPE_ALARM ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            }
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                // One spare byte lets read return more than tone.length if the stored file held
                // extra data.
                byte[] stored = new byte[tone.length + 1];
                assertEquals(tone.length, in.read(stored));
                assertArrayEquals(tone, java.util.Arrays.copyOf(stored, tone.length));
            }
        }
    }

    @Test
    public void unreadableItemReportsError() {
        // No missing.wav exists in the playlist folder, so the service must report ERROR, add no
        // media row and leave the alarm default unset.
        AudioItem missing = new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET);
        setTone(missing, RingtoneManager.TYPE_ALARM);

        assertEquals("ERROR", results.get(0));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
