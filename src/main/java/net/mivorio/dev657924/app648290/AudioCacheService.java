/*
 * Runs an Android service that holds an in-memory map of audio cache items keyed by source URI and
 * answers the AudioCacheStore calls by delegating to it. It also coordinates three other services:
 * a file downloader, a cache saver and a cache loader. It starts each of them with an intent and
 * learns the outcome through three inner broadcast receivers. Those receivers update the shared
 * map and the loading, saving, loaded and pending file names, then re-broadcast results under this
 * service's own actions. Switching to another cache file saves the loaded one first and loads the
 * pending file once the saver reports back. Status changes from the map are broadcast and also
 * forwarded to an optional client listener.
 */
package net.mivorio.dev657924.app648290;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Delegates most store calls to the current cache map. Those calls return empty defaults, such as
 * an empty string, false, an empty item or NONE, once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Set to true when a loader run starts and back to false on its LOADED, CANCELLED or ERROR
     * broadcast, or on create and destroy.
     */
    private boolean loading;
    /**
     * Set to true when a saver run starts and back to false on its result broadcast, or on create
     * and destroy.
     */
    private boolean saving;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the running save was started for; saver broadcasts naming any other
     * file are ignored.
     */
    private String savingFile;
    /**
     * Name of the cache file the running load was started for; loader broadcasts naming any other
     * file are ignored.
     */
    private String loadingFile;
    /**
     * Name of the cache file most recently loaded successfully. It stays empty until a matching
     * LOADED broadcast arrives, and it is saved again when switching files and on destroy.
     */
    private String loadedFile = "";
    /**
     * Cache file to load once the current save ends; an empty string means nothing is waiting.
     */
    private String pendingFile = "";

    /**
     * Starts as a fresh map so store calls work before any file is loaded. It is replaced
     * wholesale when a load completes and set to null in onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Client listener set through setListener. The map itself holds a wrapper that broadcasts each
     * status change and then calls this listener.
     */
    private AudioCacheStore.StoreListener listener;

    @Override
    public final String getCachePath() {
        // The null checks in these delegating methods matter only after onDestroy, when the map
        // has been dropped.
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final CacheItem getItem(String file) {
        return cache != null ? cache.getItem(file) : CacheItem.empty();
    }

    @Override
    public final void setPosition(String file, int position) {
        if (cache != null) {
            cache.setPosition(file, position);
        }
    }

    @Override
    public final void setPosition(String file, int position, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setPosition(file, position, status);
        }
    }

    @Override
    public final void setFilePath(String file, String filepath) {
        if (cache != null) {
            cache.setFilePath(file, filepath);
        }
    }

    @Override
    public final void setStatus(String file, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }

    @Override
    public final void setCached(String file, boolean done) {
        if (cache != null) {
            cache.setCached(file, done);
        }
    }

    @Override
    public final void setListener(StoreListener listener) {
        // Kept on the service rather than passed to the map, because the map's listener slot holds
        // the broadcasting wrapper installed in onCreate and after each load.
        this.listener = listener;
    }

    @Override
    public final boolean contains(String file) {
        return cache != null ? cache.contains(file) : false;
    }

    @Override
    public final boolean isCached(String file) {
        return cache != null ? cache.isCached(file) : false;
    }

    @Override
    public final CacheItem.ItemStatus getStatus(String file) {
        return cache != null ? cache.getStatus(file) : CacheItem.ItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String file) {
        return cache != null ? cache.getFilePath(file) : "";
    }

    @Override
    public final String getFileName(String file) {
        return cache != null ? cache.getFileName(file) : "";
    }

    @Override
    public final String createFilePath(String file) {
        return cache != null ? cache.createFilePath(file) : "";
    }

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR results. Every outcome clears the saving
     * state and starts loading any pending file, so a cache switch goes ahead even when the save
     * was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Fetch broadcast data - including the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

                // Only the result for the file this service is saving counts; a null name or a
                // late broadcast for an earlier file changes nothing.
                if (file != null && file.equals(savingFile)) {
                    // Send a broadcast informing UI
                    broadcastSaved(file);
                    // Set the is saving flag accordingly
                    saving = false;
                    savingFile = "";

                    // Start the next load, if necessary

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Starts the load that switchCache deferred until the save finished.
                        loadCache(pendingFile);
                        // Reset here as well, because loadCache leaves pendingFile alone when it
                        // skips a file that is already loading.
                        pendingFile = "";
                    }
                }

            } else if ("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Fetch broadcast data - including the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    // Send a broadcast informing UI
                    broadcastCancelled(file);
                    // Set the is saving flag accordingly
                    saving = false;
                    savingFile = "";

                    // Start the next load, if necessary

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Fetch broadcast data - including the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    // Sends the generic error broadcast, whose FILE extra is an empty string, so
                    // clients are not told which file failed.
                    broadcastError();
                    // Set the is saving flag accordingly
                    saving = false;
                    savingFile = "";

                    // Start the next load, if necessary

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A successful load replaces the whole cache map, while a cancel
     * or error leaves the previous map and loadedFile in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Fetch broadcast data - including the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

                // Same matching rule as the saver: only the file passed to the last loadCache call
                // is accepted.
                if (file != null && file.equals(loadingFile)) {
                    // Set the loaded file
                    loadedFile = file;
                    // Assign the cache
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev657924.app648290.extra.AUDIO_CACHE");

                    // Clear the pending file
                    if (file.equals(pendingFile)) {
                        // Clears the pending file if it was the one just loaded, so a later save
                        // does not trigger a second load of it.
                        pendingFile = "";
                    }

                    // The new map needs the same broadcasting wrapper that onCreate installs, or
                    // status changes would no longer reach clients.
                    cache.setListener(new StoreListener() {
                        @Override
                        public void onStatusChanged(String filepath, CacheItem.ItemStatus status) {
                            broadcastStatus(filepath, status);
                            if (listener != null) {
                                listener.onStatusChanged(filepath, status);
                            }
                        }
                    });

                    // Send a broadcast informing UI
                    broadcastLoaded(file);

                    // Set the is loading flag accordingly
                    loading = false;
                    // Cleared after the LOADED broadcast, so a loadCache call made from that
                    // broadcast for the same file is still skipped.
                    loadingFile = "";
                }

            } else if ("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Fetch broadcast data - including the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

                // A cancelled load leaves loadedFile and the current cache untouched.
                if (file != null && file.equals(loadingFile)) {
                    // Send a broadcast informing UI
                    broadcastCancelled(file);
                    // Set the is loading flag accordingly
                    loading = false;
                    loadingFile = "";
                }

            } else if ("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Fetch broadcast data - including the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

                // The failure is reported without a file name, and the old cache stays active.
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    // Set the is loading flag accordingly
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts, keyed by the FROM_URI extra, into cache status updates and
     * this service's own broadcasts. Any URI that has no entry in the cache is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Stands apart from the else-if chain below; because an intent carries one action, at
            // most one branch runs.
            if("net.mivorio.dev657924.app648290.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The map is not null-checked here; onDestroy unregisters all receivers before
                    // setting the cache to null.
                    if(cache.contains(from)) {
                        final String to = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.TO_PATH");

                        // Mark the file as downloading
                        cache.setStatus(from, CacheItem.ItemStatus.DOWNLOADING);

                        // Broadcast
                        broadcastDownloading(from, to);
                    }
                }
            }

            if("net.mivorio.dev657924.app648290.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if(cache.contains(from)) {
                        final String to = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.TO_PATH");

                        // Mark the file as saved and downloaded
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.ItemStatus.DOWNLOADED);
                        // Carries the autoplay choice through from the download request to the
                        // DOWNLOADED broadcast.
                        final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);

                        // Broadcast
                        broadcastDownloaded(from, to, autoplay);
                    }
                }
            } else if("net.mivorio.dev657924.app648290.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI");

                if (file != null && file.length() > 0) {
                    if(cache.contains(file)) {
                        // Mark the file as cancelled
                        cache.setStatus(file, CacheItem.ItemStatus.CANCELLED);
                    }
                }
            } else if("net.mivorio.dev657924.app648290.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the file from request
                final String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI");

                if (file != null && file.length() > 0) {
                    if(cache.contains(file)) {
                        // Mark the file as failed
                        cache.setStatus(file, CacheItem.ItemStatus.ERROR);

                        // When the downloader supplies a message, the error goes out with both the
                        // URI and the message; otherwise the generic error without a file is sent.
                        final String msg = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE");

                        // Send a broadcast informing UI
                        if(msg != null && msg.length() > 0) {
                            broadcastDeleteError(file, msg);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file is already on disk and not being overwritten, or when a
     * downloader run was started. Example: with overwrite false, the item cached and its file
     * present, the status becomes READY, ALREADY_IN_CACHE is broadcast and no download starts. It
     * returns false for a null or empty URI, a null cache, or an unavailable cache.
     */
    public final boolean download(final String from, final boolean overwrite, final boolean autoplay) {
        if (cache != null && from != null && from.length() > 0) {

            if(!overwrite && cache.isCached(from)) {
                final String file = cache.getFilePath(from);

                // If the item is marked cached but its file has gone from disk, the code falls
                // through and downloads the file again.
                if(new File(file).exists()) {
                    // Already in the cache
                    cache.setStatus(from, CacheItem.ItemStatus.READY);

                    // Create a new intent for the already-in-cache broadcast
                    final Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    /*
                     * The following data is sent with the broadcast
                     */

                    // The source URI
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", from);

                    // The destination path
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.TO_PATH", file);

                    // Autoplay on load
                    intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", autoplay);

                    sendBroadcast(intent);
                    return true;
                }
            }

            // Verify download possible
            if(AudioPrefs.isCacheAvailable()) {
                // QUEUED covers the gap until the downloader's DOWNLOADING broadcast moves the
                // item on.
                cache.setStatus(from, CacheItem.ItemStatus.QUEUED);

                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked.
                new File(cache.getCachePath()).mkdirs();

                // A new destination path is set whenever a download proceeds, including overwrites
                // and re-downloads of missing files.
                cache.setFilePath(from, cache.createFilePath(from));

                // Create a new intent for the file downloader service
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                // Send the from URI
                intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", from);

                // Send the destination file path
                intent.putExtra("net.mivorio.dev657924.app648290.extra.TO_PATH", cache.getFilePath(from));

                // Send the Accept header
                intent.putExtra("net.mivorio.dev657924.app648290.extra.ACCEPT_HEADER", "audio/*");

                // Set autoplay
                intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", autoplay);

                // Overwrite
                intent.putExtra("net.mivorio.dev657924.app648290.extra.OVERWRITE", overwrite);

                // Send the unacceptable mime types
                final ArrayList<String> list = new ArrayList<String>();
                // Only text/html is listed as an unacceptable type.
                list.add("text/html");

                intent.putStringArrayListExtra("net.mivorio.dev657924.app648290.extra.UNACCEPTABLE_MIME_TYPES", list);

                // Returns at once; the outcome arrives later as FileDownloader broadcasts handled
                // by FileDownloaderReceiver.
                AudioCacheService.this.startService(intent);

                return true;
            }

        }

        return false;
    }

    /**
     * Shares the ERROR action with broadcastFileError and broadcastDeleteError, so receivers tell
     * them apart only by their extras; this one sends an empty FILE.
     */
    final void broadcastError() {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the file
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILE", "");

        sendBroadcast(intent);
    }

    final void broadcastDownloading(final String from, final String to) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the from URI
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", from);

        // Send the destination file path
        intent.putExtra("net.mivorio.dev657924.app648290.extra.TO_PATH", to);

        sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String from, final String to, final boolean autoplay) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the from URI
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", from);

        // Send the destination file path
        intent.putExtra("net.mivorio.dev657924.app648290.extra.TO_PATH", to);

        // Autoplay on load
        intent.putExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, so a receiver must map it back with valueOf.
     */
    final void broadcastStatus(final String file, final CacheItem.ItemStatus status) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the status
        intent.putExtra("net.mivorio.dev657924.app648290.extra.STATUS", status.name());

        // Send the file
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILE", file);

        sendBroadcast(intent);
    }

    /**
     * Sent after the loaded map has become the live cache and its listener has been attached.
     */
    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the filename
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    final void broadcastSaved(final String file) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the filename
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String file) {
        // Create a new intent for the cancelled broadcast
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the filename
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    /**
     * Reports an error for a named file under the shared ERROR action, without a message.
     */
    final void broadcastFileError(final String file) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the file
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILE", file);

        sendBroadcast(intent);
    }

    /**
     * Used both for download errors that carry a message and for failed deletions; it sends FILE
     * and ERROR_MESSAGE together.
     */
    final void broadcastDeleteError(final String file, final String error) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the error message
        intent.putExtra("net.mivorio.dev657924.app648290.extra.ERROR_MESSAGE", error);

        // Send the file
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FILE", file);

        sendBroadcast(intent);
    }

    /**
     * Asks the downloader to cancel, but only while the item is DOWNLOADING; a QUEUED item is left
     * alone. The CANCELLED status is set later by the downloader's broadcast.
     */
    public final void cancelDownload(final String file) {
        // Check the parameter and status
        if (cache != null && file != null && file.length() > 0) {
            final CacheItem.ItemStatus status = cache.getStatus(file);
            // Only a running download can be cancelled
            if (status == CacheItem.ItemStatus.DOWNLOADING) {

                // Start file downloader service
                final Intent intent = new Intent("net.mivorio.dev657924.app648290.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", file);

                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the cache is available and the item is marked cached, before any
     * background delete finishes and even when the stored path is empty. The actual result is
     * reported later through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String from) {
        if (cache != null && from != null && from.length() > 0) {

            // Verify file removal possible

            if (AudioPrefs.isCacheAvailable() && cache.isCached(from)) {

                final String file = cache.getFilePath(from);

                if (file != null && file.length() > 0) {

                    if (new File(file).exists()) {

                        // Delete the file in the background
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                if (success) {
                                    cache.setCached(from, false);
                                    cache.setStatus(from, CacheItem.ItemStatus.READY);

                                    broadcastDeleted(from, file);

                                } else {
                                    // The error text is built from a string resource that has the
                                    // file path filled in.
                                    broadcastDeleteError(from, getString(R.string.unable_to_delete_file, file));
                                }
                            }
                        }).execute(file);
                    } else {
                        // When the file is already gone from disk, the entry is simply reset and
                        // no DELETED broadcast is sent.
                        cache.setCached(from, false);
                        cache.setStatus(from, CacheItem.ItemStatus.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(final String from, final String to) {
        final Intent intent = new Intent();

        // Set the action for the broadcast intent
        intent.setAction("net.mivorio.dev657924.app648290.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the from URI
        intent.putExtra("net.mivorio.dev657924.app648290.extra.FROM_URI", from);

        // Send the destination file path
        intent.putExtra("net.mivorio.dev657924.app648290.extra.TO_PATH", to);

        sendBroadcast(intent);
    }

    /**
     * Skips a file whose load is already running. It records loadingFile before starting the
     * loader so the LOADED broadcast can be matched against it.
     */
    final void loadCache(final String file) {
        // Check the parameter and status
        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFile)) {

            // Create a new intent for the cache loader service
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev657924.app648290.extra.FILENAME", file);

            loading = true;
            loadingFile = file;

            // Start the service
            startService(intent);

            // Clears the pending file when this call is the deferred load it was waiting for.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Example: with cache "a" loaded, switchCache("b") sets "b" as pending and saves "a", and the
     * saver receiver loads "b" once the save ends. With "a" loaded, switchCache("a") only clears
     * the pending file. With nothing loaded, the file is loaded directly. The file must not be
     * null, because its length is read without a check.
     */
    public final void switchCache(final String file) {
        if (file.length() > 0) {
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!file.equals(loadedFile)) {
                    // Save the current cache first, the load follows once saving has finished
                    pendingFile = file;
                    // If a save of this same file is already running, startSave does nothing, and
                    // that running save's result still triggers the pending load.
                    startSave(loadedFile);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCache(file);
            }
        }
    }

    /**
     * Skips a file that is already being saved. It sends the whole cache map as a parcelable,
     * which requires the cache to be an AudioCacheMap.
     */
    private void startSave(final String file) {
        // Check the parameter and status
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {

            // Create a new intent for the cache saver service
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            intent.putExtra("net.mivorio.dev657924.app648290.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("net.mivorio.dev657924.app648290.extra.FILENAME", file);

            saving = true;
            savingFile = file;

            // Start the service
            startService(intent);
        }
    }

    /**
     * Replaces a null or EMPTY map, installs the broadcasting wrapper listener and registers each
     * of the three receivers once, resetting the related loading and saving state.
     */
    @Override
    public void onCreate() {
        // Hook up a new AudioCacheMap operator
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new StoreListener() {
            @Override
            public void onStatusChanged(String filepath, CacheItem.ItemStatus status) {
                broadcastStatus(filepath, status);
                if (listener != null) {
                    listener.onStatusChanged(filepath, status);
                }
            }
        });

        // Hook up the downloader broadcast receiver
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev657924.app648290.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev657924.app648290.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev657924.app648290.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // Hook up the saver broadcast receiver
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev657924.app648290.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        // Hook up the loader broadcast receiver
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev657924.app648290.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) on, the receiver is registered as not exported, so it only gets
     * broadcasts sent within this app; older versions use the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Each bind returns a new binder that wraps this service instance.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true tells the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers before the cache is dropped, so none of them can touch a null map.
     * It then saves the loaded cache file, if there is one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Runs after the saving state was reset above, so the duplicate check cannot skip it. The
        // map must still be live here, and the saver's result is no longer received.
        startSave(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, the store methods return their empty defaults.
        cache = null;
    }

    /**
     * Dispatches on the intent action. The SAVE_CACHE and LOAD_CACHE actions fall back to a fixed
     * default file name when none is given. START_NOT_STICKY means the system does not recreate
     * the service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // Starting the service is enough, because onCreate has already registered the receivers.
        if (action.equals("net.mivorio.dev657924.app648290.AudioCache.action.START")) {

            // Starting the service needs no further work
        } else if (action.equals("net.mivorio.dev657924.app648290.AudioCache.action.SAVE_CACHE")) {

            String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

            if (file == null || file.length() == 0) {

                // Fixed default cache file name used when the request gives none.
                file = "net.mivorio.dev657924.app648290_cache.dat";
            }

            startSave(file);
        } else if (action.equals("net.mivorio.dev657924.app648290.AudioCache.action.LOAD_CACHE")) {

            String file = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FILENAME");

            if (file == null || file.length() == 0) {

                file = "net.mivorio.dev657924.app648290_cache.dat";
            }

            loadCache(file);
        } else if (action.equals("net.mivorio.dev657924.app648290.AudioCache.action.SET_ITEM")) {

            // Not handled here

        } else if (action.equals("net.mivorio.dev657924.app648290.AudioCache.action.DOWNLOAD")) {

            final String from = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev657924.app648290.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev657924.app648290.extra.AUTOPLAY", false);

            // The boolean result is ignored, so a rejected download produces no broadcast from
            // this path.
            download(from, overwrite, autoplay);
        } else if (action.equals("net.mivorio.dev657924.app648290.AudioCache.action.DELETE")) {

            final String from = intent.getStringExtra("net.mivorio.dev657924.app648290.extra.FROM_URI");

            // The boolean result is ignored here as well; a rejected delete request is not
            // reported.
            deleteCachedFile(from);
        }
        return Service.START_NOT_STICKY;
    }
}
