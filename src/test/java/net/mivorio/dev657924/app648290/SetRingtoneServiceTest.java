package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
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

    private static final String P = "net.mivorio.dev657924.app648290.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();
    private MediaProvider media;
    private Playlist playlist;

    /** Stands in for the system's MediaStore: keeps the inserted rows and the bytes written to them. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        RadioServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio178981/playlist_648290_657924_178981";
        playlist = expander.withResources(app, R.array.Audio178981_track_files, R.array.Audio178981_track_titles,
                R.array.Audio178981_track_descriptions, R.array.Audio178981_track_types).build();

        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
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
            setTone(playlist.getItem(1), types[i]);

            assertEquals("RINGTONE_SET", results.get(i));
            ContentValues row = media.rows.get(i);
            assertEquals("Tone C", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(types[i] == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(types[i] == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(types[i] == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            assertArrayEquals(tone, Files.readAllBytes(media.file(uri).toPath()));
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void unreadableItemReportsError() {
        AudioItem missing = new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET);
        setTone(missing, RingtoneManager.TYPE_ALARM);

        assertEquals("ERROR", results.get(0));
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
