/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus committed to shared preferences, which the
 * static is...() checks read from any context, and as a broadcast. A loaded or expanded playlist
 * is kept in a static field that other code reads and replaces through the static accessors, and a
 * SAVE writes whatever that field holds. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the work in progress and stops the service.
 */
package net.mivorio.dev657924.app648290;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev657924.app648290.Playlist.PlaylistExpander;
import net.mivorio.dev657924.app648290.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio178985_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers; LOAD and
	 * EXPAND replace it before broadcasting, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last status committed to preferences; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked after the long steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;

	public Audio178985_PlaylistManager() {
		super("Audio178985_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads without cancellation or failure and is fresh
	 * enough. Otherwise it returns null and sets the status to STALE, ERROR_LOADING or NOT_FOUND,
	 * or leaves the status unchanged when the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old is
					// STALE and one 1,000 ms old is FRESH. A maxAgeMillis of zero or less accepts
					// any timestamp.
					long ageMillis = nowMillis - playlistFile.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMillis > 0 &&
					           (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets other components tell whether the service is busy; returns UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.ERROR");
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

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast, so a SAVE with no current playlist reports an error and writes nothing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				// SAVED is committed before the PLAYLIST_SAVED broadcast, so receivers that call
				// readStatus already see it.
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in any component sees this status before the
	 * request moves on.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both here and in isSavingOrExpanding, because an expansion may go on to save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Pending or running file work is cancelled unless a save is under way, which is left to
		// finish; a pending or running expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.mode = PlaylistFile.PlaylistFileMode.CANCEL;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An action that matches no branch does nothing here; this includes CANCEL, which
		// onStartCommand has already handled.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
				// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is neither stored nor broadcast.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_LOADED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							Audio178985_PlaylistManager.setCurrentPlaylist(playlist);
							sendIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(sendIntent);
						}
					} else {
						Intent sendIntent = new Intent();
						sendIntent.setAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, so receivers can tell why nothing
						// loaded, for example STALE when the file is older than the maximum age.
						sendIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS", status.name());
						sendIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(sendIntent);
					}
				}
			} else if ("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; when there is none, it ends with
				// ERROR_EXPANDING and an error broadcast that has no id.
				final Playlist playlistIn = getCurrentPlaylist();
				if (playlistIn != null) {
					// Captured up front so the error broadcasts name the input playlist.
					final String playlistId = playlistIn.id;
					int filesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has already been broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIn.id);
						return;
					} else if (playlistIn != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlistIn.id, playlistIn.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes over the input playlist's policies and owner
								// so the built playlist keeps them.
								playlistExpander.expandPolicy = playlistIn.expandPolicy;
								playlistExpander.shuffleMode = playlistIn.shuffleMode;
								playlistExpander.repeatMode = playlistIn.repeatMode;
								playlistExpander.ownerClassName = playlistIn.ownerClassName;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent sendIntent = new Intent();
							sendIntent.setAction("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio178985_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							sendIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(sendIntent);
						}
						// The save runs after EXPANDED and its broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs, so a rejected save
				// still passes through SAVING on its way to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio178985_PlaylistManager.getCurrentPlaylist(), filename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * request is still running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev657924.app648290.Audio178985.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.mode = PlaylistFile.PlaylistFileMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
