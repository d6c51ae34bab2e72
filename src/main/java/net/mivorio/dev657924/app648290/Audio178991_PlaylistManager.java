/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome by broadcast and by a status name stored in private shared preferences.
 * onStartCommand sees every intent first on the main thread and acts on cancel at once, flagging
 * the file or expander object that the worker may be using; every other action is queued and
 * dispatched in onHandleIntent. The playlist that was loaded or expanded is kept in a static field
 * that other components read, and expanding needs one to be there already. Static status helpers
 * let callers poll progress without a service instance.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio178991_PlaylistManager extends IntentService {
    /**
     * CANCEL is acted on in onStartCommand; LOAD, EXPAND and SAVE are dispatched in
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.action.SAVE";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so once set, later loads and expands handled by this instance also end as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives service instances; the loaded or expanded playlist lands here and
     * EXPAND and SAVE work from it.
     */
    private static Playlist currentPlaylist;
    /**
     * The in-flight work objects are kept in fields so onStartCommand and onDestroy can cancel
     * them from outside the worker thread; each load or save replaces playlistFile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status written by setStatus, used to fill EXTRA_STATUS in
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String EXTRA_FILENAME = "net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only after a successful expand, and only when EXTRA_FILENAME is not the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS";

    /**
     * All broadcasts carry CATEGORY_DEFAULT; the error and not-loaded ones also carry EXTRA_STATUS
     * naming the status that explains them.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file name; the STATUS key inside it holds a PlaylistStatus enum name.
     */
    private static final String PREFS_KEY = "net.mivorio.dev657924.app648290.Audio178991.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    public Audio178991_PlaylistManager() {
        // The string passed to the superclass names the worker thread.
        super("Audio178991_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){return currentPlaylist;}
    /**
     * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
     * null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Read before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this,filename);
                // Cancelled or failed loads return null. A cancelled one leaves the status as the
                // caller set it; a failed one sets ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()){
                    // nothing to load
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long age = now - playlistFile.timestamp;
                    // A max age of zero or less disables the check. With the default 86,400,000 ms
                    // and a file stamped 25 hours ago, age is 90,000,000, so the file is STALE and
                    // no playlist is built. A timestamp in the future gives a negative age and is
                    // also treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)){
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the specific failure status before
        // calling this.
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist;}
    /**
     * Sets SAVING itself, so it also works when called from the expand path. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // The early return keeps the success path from reaching the error tail below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
    /**
     * Every status change is written with commit(), which blocks until stored, so the static
     * readStatus helpers see it from other components and after this service is gone.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(PREFS_PLAYLIST_STATUS,status.name());
                editor.commit();
            }
        }
    }
    /**
     * Each helper re-reads preferences, so it reflects the last commit made by any instance.
     */
    static boolean isExpanding(ContextWrapper cw){
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // try to cancel whatever is going on
        if (!(status == PlaylistStatus.SAVING || playlistFile == null) && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // we're going to do something
                setStatus(PlaylistStatus.LOADING);

                // get intent params
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns and wins over any result. The
                    // expander test can also see one left over from an earlier expand handled by
                    // this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The EXTRA_STATUS sent here is what loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)){
                // we're going to do something
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setCurrentPlaylist call made during expansion does
                // not change what this run uses.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // get intent params
                Playlist expandedPlaylist = null;
                final String currentId = playlist.id;

                // All four string-array resource ids must be supplied; each defaults to 0 when
                // absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename still enables saving;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentId);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // A fresh expander is made for each expand and published in the field
                        // before the work starts, so a cancel can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] paths = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the source playlist's policy, shuffle, repeat and owner
                            // settings so the expanded playlist keeps them.
                            expander.expandPolicy = playlist.expandPolicy;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClassName = playlist.ownerClassName;

                            expandedPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel decides this, even when an expanded playlist was produced.
                if (cancelled || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentId);
                }
                else if (expandedPlaylist != null) {
                    // EXPANDED is set before the broadcast; an optional save afterwards moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist,playlistFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,currentId);
                }
            }
            else if (ACTION_SAVE.equals(action)){
                // we're going to do something
                setStatus(PlaylistStatus.SAVING);

                // get intent params
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; if it is null, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
     * work already running on the worker thread instead of waiting behind it. The cancel intent is
     * still passed to super and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null){
                playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
            }
            if (expander != null){
                expander.cancel();
            }
            // Stops the service once cancellation has been signalled, which leads to onDestroy
            // running its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
