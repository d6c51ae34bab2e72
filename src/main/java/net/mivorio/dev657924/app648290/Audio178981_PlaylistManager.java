/*
 * Background service that loads, expands and saves one shared playlist, handling one intent at a
 * time on the IntentService worker thread. Load reads a file and, if fresh, makes it the current
 * playlist. Expand builds a new playlist from four resource string arrays named in the intent,
 * replaces the current one and may save it. Save writes the current playlist to a named file.
 * Every step records a PlaylistStatus in a field and in private shared preferences and reports
 * results as broadcasts. Cancels arrive through onStartCommand on the main thread and reach the
 * worker through volatile fields.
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

public class Audio178981_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file that holds the last status under the STATUS key, so the
	 * static helpers can read it without a service instance.
	 */
	final static private String sharedPreferencesName = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager";
	final static private String PREFS_KEY_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.action.CANCEL";
	
	// Broadcaster to the consumer
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev657924.app648290.Audio178981.PlaylistManager.broadcast.ERROR";
	
	// Broadcast Extras
	public static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these while
	 * onHandleIntent on the worker thread writes them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// the single current playlist, shared with the clients of this service
	static private Playlist currentPlaylist;
	/**
	 * Static, so the current playlist outlives any one service instance and clients read it
	 * directly; load and expand replace it only on success.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio178981_PlaylistManager() {
		super("Audio178981_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads without cancel or failure and is fresh. A maxAgeMillis of
	 * zero or less turns off the age check, and a timestamp in the future counts as stale.
	 * Example: a one-day limit and a file saved 25 hours ago give STALE. A cancelled load leaves
	 * the status as it was, and a failed one gives ERROR_LOADING.
	 */
	private Playlist loadFile(final String filename, final long maxAgeMillis) {
		Playlist list = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // load began.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled()
                        && !playlistFile.isFailed()) {
                    final long age = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        list = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return list;
	}
	
	/*
    * Provide instant access to read status
    */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name.
				value = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	/**
	 * The broadcast carries the status at the moment it is sent, so callers set the error status
	 * first.
	 */
	private void broadcastError(final String filename, final String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * Save the playlist to a file with the given name.
	 */
    private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or a null playlist, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
		}
		// Reached on rejected input or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Store the current status<br>
	 * Store in both shared prefs (for use with static instance accessor) and in PlaylistManager instance.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call made right after this sees the new
		// value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Status-related Static Methods - for use by sender/client<br>
	 * Quick Status check for those only interested on that basis.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These read the stored status, which can still show the last state written before the
		// service stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
		// stop file work still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
                if (playlistFile.isRunning()
                        || playlistFile.isPending()) {
					// Setting the mode to CANCEL marks running or pending file work as cancelled.
					playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
				}
			}
		}
		if (expander != null) {
            if (expander.isRunning()
                    || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs these one at a time in arrival order, so a cancel queued here does
		// nothing; it takes effect in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// handle load intent
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// When the extra is absent, a load accepts files up to one day old.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadFile(filename, maxAgeMillis);
					// Any cancel, whether flagged by onStartCommand or seen on the file or
					// expander, outranks a loaded result.
					if (cancelRequested
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (null != playlist) { 
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// keep in service in a place accessible by clients
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// The status in the extra, such as STALE, NOT_FOUND or ERROR_LOADING,
							// tells the receiver why nothing loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// the current playlist is left as it is
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				// end ACTION_LOAD
			}
			else if (ACTION_EXPAND.equals(action)) {
				// handle Expand intent
				setStatus(PlaylistStatus.EXPANDING);
				
				// use currentPlaylist
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each array is read from the resource id passed in the intent, and the four
					// arrays are handed to the expander together.
					final int filesId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before expansion begins ends the request at once,
					// without building an expander.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
	                    final Resources r = getResources();
	                    if (null != r) {
	                        // Expand the playlist
	                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                        if (expander != null) {
	                            final String[] arrFiles = r.getStringArray(filesId);
	                            final String[] arrTitles = r.getStringArray(titlesId);
	                            final String[] arrDescriptions = r.getStringArray(descriptionsId);
	                            final String[] arrTrackTypes = r.getStringArray(trackTypesId);
	                            // The expanded playlist keeps the source playlist's expand,
	                            // shuffle and repeat settings and its owner class.
	                            expander.expandPolicy = playlist.expandPolicy;
	                            expander.shuffleMode = playlist.shuffleMode;
	                            expander.repeatMode = playlist.repeatMode;
	                            expander.ownerClassName = playlist.ownerClassName;
	                            expandedPlaylist = expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
	                        }
	                    }
	                }

					// A cancel from the main thread, even one that came before the expander was
					// made, outranks any result.
					if (cancelRequested || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// EXPANDED is broadcast first; a following save moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
												
						// build an intent to notify successful expansion
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// the expanded playlist replaces the current one
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				// end ACTION_EXPAND
			}
			else if (ACTION_SAVE.equals(action)) {
				// The status becomes SAVING even before the filename is checked; a rejected name
				// then gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(currentPlaylist, filename);
				// end ACTION_SAVE
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a cancel reach work that
		// is already running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					// stop file work as soon as a cancel is requested
					playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any file or expander work
				// still in progress.
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	


}
