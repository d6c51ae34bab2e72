/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast with category DEFAULT. Every step records a PlaylistStatus
 * both in the status field and in shared preferences, so other components can poll it through the
 * static readStatus helpers while work is in progress. A loaded or expanded playlist is published
 * through the static currentPlaylist, which EXPAND and SAVE then read, so these need an earlier
 * LOAD or setCurrentPlaylist. CANCEL bypasses the queue in onStartCommand and works through the
 * cancelled flag, the current playlistFile and the expander.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178982_PlaylistManager extends IntentService {
    public static final String PREF_NAME = "net.mivorio.dev657924.app648290.Audio178982.PlaylistManager";
    public static final String STATUS = "STATUS";
    public static final String EXTRA_PREFIX = "net.mivorio.dev657924.app648290" + ".PlaylistManager.extra.";
    public static final String ACTION_PREFIX = "net.mivorio.dev657924.app648290.Audio178982" + ".PlaylistManager.action.";
    public static final String BROADCAST_PREFIX = "net.mivorio.dev657924.app648290.Audio178982" + ".PlaylistManager.broadcast.";
    public static final String ACTION_CANCEL = (ACTION_PREFIX + "CANCEL");
    public static final String ACTION_LOAD = (ACTION_PREFIX + "LOAD");
    public static final String ACTION_SAVE = (ACTION_PREFIX + "SAVE");
    public static final String ACTION_EXPAND = (ACTION_PREFIX + "EXPAND");
    public static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    public static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");
    /**
     * Shared by every caller in the process: LOAD and EXPAND replace it before broadcasting, and
     * EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread by onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when the preferences or the STATUS key are
     * absent, for example before any request has run.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (pref == null || !pref.contains(STATUS)) {
            return result;
        }
        // The stored string comes from status.name() in setStatus, so valueOf maps it back to the
        // same constant.
        return PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio178982_PlaylistManager() {
        super("Audio178982_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * CANCEL must act here because onStartCommand runs on the main thread at once, while
     * onHandleIntent would only see it after the running request finished. It sets the flag,
     * switches the current file to CANCEL mode, cancels the expander and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the load with ERROR_LOADING; the error broadcast
                // then has no FILENAME extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadFromFile(filename, maxAge);
                // Cancellation is checked after the load returns and wins over a playlist that did
                // load, reporting CANCELLED_LOADING instead.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast so receivers can read it
                        // through getCurrentPlaylist; the status stays FRESH as set by
                        // loadFromFile.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // The status comes from loadFromFile: STALE, NOT_FOUND or ERROR_LOADING.
                    // Receivers use it to tell these cases apart.
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                    broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so without an earlier LOAD or
                // setCurrentPlaylist it fails at once with ERROR_EXPANDING.
                Playlist original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalId = original.id;
                // Each id must name a string-array resource; the default 0 names none, and
                // getStringArray throws Resources.NotFoundException for it, which nothing here
                // catches.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                boolean saveAfterExpanding = false;
                filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving is chosen only when the SAVE_AFTER_EXPANDING extra is true and filename
                // is not empty. A null filename with the flag set still gives true, and
                // savePlaylist then ends in ERROR_SAVING.
                if (!("".equals(filename) || !intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false))) {
                    saveAfterExpanding = true;
                }
                // A CANCEL that arrived before expanding starts skips the resource reads and the
                // expander entirely.
                if (this.cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    playlist = null;
                    if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs so
                            // onStartCommand and onDestroy can cancel it midway.
                            this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Policy, shuffle, repeat and owner are copied from the original
                                // so the expanded playlist keeps these settings under the same id
                                // and name.
                                this.expander.expandPolicy = original.expandPolicy;
                                this.expander.shuffleMode = original.shuffleMode;
                                this.expander.repeatMode = original.repeatMode;
                                this.expander.ownerClassName = original.ownerClassName;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked again after expand, since a CANCEL can arrive while it runs; originalId
                // was captured earlier for the error broadcast.
                if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                } else if (playlist != null) {
                    // EXPANDED is set and broadcast first; a following save then moves the status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whatever getCurrentPlaylist holds now, possibly null,
                // which savePlaylist turns into ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running or pending playlistFile is cancelled, except while SAVING. savePlaylist reuses the
        // playlistFile field for writing, so this skip keeps a save from being cut off.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null || (!this.playlistFile.isRunning() && !this.playlistFile.isPending()))) {
            this.playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
        }
        // The expander is cancelled only while it is running or pending, and unlike the file this
        // applies during a save too.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadFromFile(String filename, long maxAge) {
        // A new PlaylistFile per load is kept in the field so a CANCEL can switch its mode while
        // load runs.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // now is taken before reading, so age is measured from when the load began. For
                // example, with the default one-day maxAge (86,400,000 ms) and a file stamped two
                // hours earlier, age is 7,200,000 and the playlist is FRESH; a timestamp after now
                // gives a negative age and STALE.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // If open reports a cancel, the status stays LOADING; a failure gives
                // ERROR_LOADING. Both return null.
                if (!(this.playlistFile.isCancelled() || this.playlistFile.isFailed())) {
                    long age = now - this.playlistFile.timestamp;
                    // A maxAge of zero or less turns off the age check, so any file that opened
                    // counts as FRESH.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        Playlist playlist = this.playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                } else if (this.playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING and an error broadcast, as does an IOException.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the playlistFile field, so CANCEL and onDestroy then act on the writer.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits synchronously to preferences, so a readStatus from another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, so callers set the error status first, as every caller here
     * does. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
