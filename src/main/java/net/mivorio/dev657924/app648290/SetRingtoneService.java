/*
 * Runs one job per intent on the IntentService worker thread: it opens the item's audio, copies it
 * into the public Ringtones, Notifications or Alarms folder, records it in the MediaStore with
 * flags for the chosen type, and sets it as the system default for that type. Android 10 and later
 * write through a content URI, while older releases write the file directly and then replace its
 * MediaStore row. The outcome goes out as a broadcast: a success carries the type, and a failure
 * carries the exception's message.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio (an asset of its playlist folder, or a cached file) to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes it the default
 * sound of that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys: the AudioItem parcelable, its playlist folder, and one of the RingtoneManager
     * TYPE_ constants.
     */
    static final String AUDIO_ITEM = "net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "net.mivorio.dev657924.app648290.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // The type defaults to a ringtone when the extra is missing.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            // A cached copy, when there is one, is used instead of the bundled asset.
            String cached = AudioService.getCachedFile(this, item);
            // Example: folder "bells" and uri "ding.mp3" open the asset "bells/ding.mp3"; a null
            // or empty folder opens the uri itself.
            InputStream in = (cached != null ? new FileInputStream(cached)
                    : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));

            // The last path segment names the copied file and, when the item has no title, the
            // MediaStore title.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Any type other than notification or alarm goes to the Ringtones folder.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
            // audio/mpeg is used when the extension has no known MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag of the chosen type is set, and the copy is never listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 the shared folders are written through the MediaStore; before, the
            // file is written first and its row added after.
            Uri uri = null;
            File file = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // If the insert returns null, openOutputStream fails, and the catch reports ERROR.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is ignored; if the folder cannot be created, the
                // FileOutputStream constructor throws and the job reports ERROR.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            }

            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            out.close();
            in.close();

            if (file != null) {
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // Any older row for the same path is removed first, so setting the same sound
                // again does not leave duplicate rows.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = getContentResolver().insert(table, values);
            }

            // On Android 10 and later uri is the row from the first insert; on older releases it
            // is the row just inserted for the file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("net.mivorio.dev657924.app648290.SetRingtoneService.RINGTONE_SET");
            result.putExtra(RINGTONE_TYPE, type);
        } catch (Exception e) {
            result = new Intent("net.mivorio.dev657924.app648290.SetRingtoneService.ERROR");
            result.putExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Receivers filter on this broadcast's action together with the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
