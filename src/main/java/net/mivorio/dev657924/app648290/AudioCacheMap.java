/*
 * A map from source URI to CacheItem that creates an entry on the first write to a key and answers
 * reads of unknown keys without adding one. setStatus tells the single listener only when a status
 * really changes. The cache folder and each file name are derived from the URI alone.
 * writeToParcel and CREATOR fix the byte layout that AudioCacheSaver stores and AudioCacheLoader
 * reads back, so both methods must change together.
 */
package net.mivorio.dev657924.app648290;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by source URI. The cached files live in the app's external
 * "audio_cache" folder. The map travels as a parcel between AudioCacheService and the loader and
 * saver; the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * One shared instance; the loader falls back to a fresh AudioCacheMap rather than to this one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are source URIs; each value holds the saved flag, status, file path and position for
     * that URI.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * At most one listener; setListener replaces the previous one, and null turns notifications
     * off.
     */
    private StoreListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so after any write contains(file) is true even if no
     * download ever started.
     */
    private CacheItem entry(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = new CacheItem();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public String getCachePath() {
        final File dir = MivorioApplication.getInstance().getExternalFilesDir("audio_cache");
        // Without external storage this gives "", so createFilePath then yields "/" followed by
        // the file name.
        return dir != null ? dir.getPath() : "";
    }

    @Override
    public CacheItem getItem(String file) {
        final CacheItem item = items.get(file);
        // A missing key is not added, so reading never changes contains().
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setPosition(String file, int position) {
        entry(file).position = position;
    }

    @Override
    public void setPosition(String file, int position, CacheItem.ItemStatus status) {
        // The position is stored first, so a listener called from setStatus already sees the new
        // position.
        setPosition(file, position);
        setStatus(file, status);
    }

    @Override
    public void setFilePath(String file, String filepath) {
        entry(file).filePath = filepath;
    }

    @Override
    public void setStatus(String file, CacheItem.ItemStatus status) {
        final CacheItem item = entry(file);
        // Setting the status a key already has notifies no one; for example, two setStatus calls
        // with the same value notify only once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    }

    @Override
    public void setCached(String file, boolean done) {
        entry(file).saved = done;
    }

    @Override
    public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String file) {
        return items.containsKey(file);
    }

    @Override
    public boolean isCached(String file) {
        final CacheItem item = items.get(file);
        // An unknown key is simply not cached; no entry is created for it.
        return item != null && item.saved;
    }

    @Override
    public CacheItem.ItemStatus getStatus(String file) {
        return getItem(file).status;
    }

    @Override
    public String getFilePath(String file) {
        return getItem(file).filePath;
    }

    /** The URI's last path segment, made safe, after a hash of the whole URI so names never clash. */
    @Override
    public String getFileName(String file) {
        final String name = Uri.parse(file).getLastPathSegment();
        return Integer.toHexString(file.hashCode()) + "_" + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    @Override
    public String createFilePath(String file) {
        return getCachePath() + "/" + getFileName(file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: an entry count, then for each entry its key, saved as 1 or 0, status name, file
        // path and position; createFromParcel reads the fields in this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeInt(item.saved ? 1 : 0);
            // The status goes in by enum name, so renaming a constant makes files saved earlier
            // fail to load.
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            out.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Entries are read count times; a count of 0 or less gives an empty map. The listener
            // is never parcelled, so a rebuilt map starts without one.
            for (int n = in.readInt(); n > 0; n--) {
                // entry() creates the CacheItem and a repeated key reuses it, so the last copy
                // wins.
                final CacheItem item = map.entry(in.readString());
                item.saved = in.readInt() != 0;
                item.status = CacheItem.ItemStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
