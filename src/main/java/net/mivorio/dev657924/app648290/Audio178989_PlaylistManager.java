/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. LOAD reads a file and keeps the result only if
 * its timestamp is recent enough. EXPAND builds a new playlist from the shared current playlist
 * plus string-array resources and can then save it. SAVE writes the current playlist to a file.
 * The static currentPlaylist passes results between jobs and to callers, and every status change
 * is also written to private SharedPreferences so readStatus can report progress from outside the
 * service. CANCEL arrives through onStartCommand on the main thread and reaches the in-flight job
 * through volatile fields.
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

public class Audio178989_PlaylistManager extends IntentService {
    /**
     * Static, so shared by all instances in the process. LOAD and EXPAND replace it on success,
     * while EXPAND and SAVE read it as input when their intent is handled, so a job queued after a
     * LOAD sees that LOAD's result.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while the
     * main thread reads them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status set, read when building broadcasts; setStatus keeps the
     * stored copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preference file has no STATUS key, for example before any job has
     * run; otherwise it returns the last value setStatus committed, even from an earlier service
     * instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio178989_PlaylistManager() {
        super("Audio178989_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish when the service is torn down; only a load is stopped,
        // by switching its file mode to CANCEL.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the running job at once instead of waiting behind it in the worker queue.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the caller gives no maximum age; loadPlaylist treats
                // zero or less as no limit.
                final long maxAge = intent.getLongExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // in milliseconds
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A playlist that loaded fine is still dropped if the service, the file or the
                    // expander was cancelled while it loaded.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // On success the status stays FRESH as set by loadPlaylist; there
                                // is no separate loaded state.
                                Audio178989_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else { // playlist == null
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is the reason loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell an outdated file
                            // from a missing one.
                            broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {  // filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The input is read from the static field once, and that copy is used for the rest
                // of the job.
                Playlist inputPlaylist = currentPlaylist;
                String inputPlaylistId;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    Playlist outputPlaylist = null;
                    // Each resource id defaults to 0 when its extra is absent.
                    int inputFilesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", 0);
                    int inputTitlesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int inputDescriptionsResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int inputTrackTypesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag;
                    // for example, filename "" with the flag true gives save false.
                    boolean save = !"".equals(outputFilename);
                    save = save & intent.getBooleanExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Cancellation is checked before any resources are read or any expansion work
                    // starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the input's id, name, expand policy, shuffle and
                            // repeat modes and owner, so the output playlist keeps these settings.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                files = resources.getStringArray(inputFilesResId);
                                titles = resources.getStringArray(inputTitlesResId);
                                descriptions = resources.getStringArray(inputDescriptionsResId);
                                trackTypes = resources.getStringArray(inputTrackTypesResId);
                                expander.expandPolicy = inputPlaylist.expandPolicy;
                                expander.shuffleMode = inputPlaylist.shuffleMode;
                                expander.repeatMode = inputPlaylist.repeatMode;
                                expander.ownerClassName = inputPlaylist.ownerClassName;
                                outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after expanding, because a CANCEL may arrive while expand
                    // runs.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else {
                        if (outputPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (outputPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist gets the expanded playlist.
                                Audio178989_PlaylistManager.currentPlaylist = outputPlaylist;
                                broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its
                            // own broadcast.
                            if (save) {
                                savePlaylist(outputPlaylist, outputFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends in ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only in the FRESH case and null otherwise; the status it sets records
     * why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long diff = now - playlistFile.timestamp;
                    // && binds tighter than ||, so any age passes when maxAge is zero or less.
                    // With the one-day default of 86,400,000 ms, a file saved 3 hours earlier
                    // gives diff 10,800,000 and is FRESH, while a timestamp in the future gives a
                    // negative diff and is STALE.
                    if (maxAge <= 0 || diff >=0 && diff <= maxAge) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED and returns early; invalid input, or an IOException from the
     * save, falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets CANCEL target this save. onDestroy leaves it running while
            // status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every failure path sends this one action; the STATUS extra gives the reason, and the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that broadcasts built right after this call carry the new
        // status.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev657924.app648290.Audio178989.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so once this returns readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }
}
