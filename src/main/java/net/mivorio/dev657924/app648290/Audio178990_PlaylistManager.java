/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Every step records a PlaylistStatus in private
 * SharedPreferences through setStatus, so other components can poll progress with readStatus and
 * the is… helpers without binding to the service. The static currentPlaylist links the actions:
 * LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it out.
 * EXPAND and SAVE therefore expect an earlier LOAD or setCurrentPlaylist call. CANCEL is handled
 * in onStartCommand on the main thread, which flags the in-flight work that the worker checks
 * after loading or expanding.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results through broadcasts.
 */
public class Audio178990_PlaylistManager extends IntentService {
	
	/**
	 * Last status written by setStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file object for the load or save now in progress, replaced by each operation; the main
	 * thread may switch its mode to CANCEL at any time.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and tested by the worker after loading or
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance after its queue empties and other
	 * classes in the package can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio178990_PlaylistManager() {
		super("Audio178990_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file is fresh; a cachePeriod of zero or less turns off the
	 * age check. Example: with the default 86,400,000 ms, a file stamped 25 h ago has age
	 * 90,000,000 > cachePeriod, so the status becomes STALE and null is returned. A timestamp in
	 * the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFilename, long cachePeriod) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before load, so the time spent loading does not count toward
				// the file's age.
				long nowTimestamp = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				// If the playlistFile was cancelled, status is left as LOADING; if it failed, status is
				// ERROR_LOADING. Both return null.
				if (!playlistFile.isFailed() && !playlistFile.isCancelled()) {
					long age = nowTimestamp - playlistFile.timestamp;
					if (cachePeriod <= 0L || (age >= 0L && age <= cachePeriod)) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Falls back to UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = c.getSharedPreferences("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status, plus the filename or playlist id when given, so receivers can tell
	 * which request failed and why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save returns early with SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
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
				broadcast.setAction("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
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
	 * commit() writes synchronously on the worker thread, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated before persisting, so broadcasts built later in this call use the
		// new value even if the preferences cannot be written.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * These helpers read the persisted status, so any component with a context can check progress
	 * while the service is idle or gone.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The file operation is cancelled only when the status is not SAVING, so a running save is
		// allowed to finish while a load is stopped.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long cachePeriod = intent.getLongExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, cachePeriod);
					// Cancellation is checked first, because a cancelled load leaves the status at
					// LOADING and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist sees the new one.
						setCurrentPlaylist(loadedPlaylist);
						broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE
						// when the file is older than the cache period or NOT_FOUND when it is
						// missing.
						broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if ("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String id = playlist.id;
					int filesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving here. A null filename passes this test,
					// but if the flag is set savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					String[] files = null;
					// An early check, so a CANCEL that arrived before this intent started skips
					// reading the resource arrays.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The playback settings are copied so that the expanded playlist
								// keeps the policy, shuffle, repeat and owner of the source
								// playlist.
								expander.expandPolicy = playlist.expandPolicy;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded copy replaces the current playlist before
							// PLAYLIST_EXPANDED is sent, and before the optional save, which then
							// writes this copy.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the stored status moves
						// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if ("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored before savePlaylist validates its arguments, so
				// isSavingOrExpanding reports true from the moment this intent starts.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as soon as the intent arrives, even while the worker is
    	// busy, so in-flight work can be cancelled at once. stopSelf ends the service, and
    	// onDestroy then cancels any file operation or expander that is still running.
    	if (intent != null && "net.mivorio.dev657924.app648290.Audio178990.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile != null)
				playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
    		if (expander != null)
    			expander.cancel();
    		stopSelf();
    	}
        // The CANCEL intent is still passed on to super, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
