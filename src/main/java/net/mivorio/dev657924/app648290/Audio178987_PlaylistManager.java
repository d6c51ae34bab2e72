/*
 * An IntentService that loads, expands and saves one shared Playlist, handling queued intents one
 * at a time on its worker thread. Each step records a PlaylistStatus both in a volatile field and
 * under "STATUS" in private SharedPreferences, so other components can poll it through readStatus
 * and the is… helpers. Outcomes go out as default-category broadcasts: loaded, not loaded,
 * expanded, saved or error, and the error broadcast carries the status name. A CANCEL intent is
 * caught in onStartCommand on the main thread. It sets a flag and stops the running file or
 * expander, and onHandleIntent checks the flag once the work returns. EXPAND and SAVE both read
 * currentPlaylist, so an earlier LOAD or EXPAND must have set it.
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

public class Audio178987_PlaylistManager extends IntentService {

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Being static, it outlives each service instance and is readable through the getter. This
	 * class replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Returns UNKNOWN when nothing is stored yet. A stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is set first so that a broadcastError right after reports this status. commit
	 * writes synchronously, so a readStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is recent enough. A
	 * maxAge of zero or less turns off the age check. For example, with maxAge 86,400,000 (one
	 * day) and a file stamped 25 hours earlier, fileAge is 90,000,000, so the status becomes STALE
	 * and the method returns null. A timestamp in the future gives a negative age and is also
	 * treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent loading is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel the status is left as the caller set it; a playlistFile error gives
				// ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long fileAge = now - playlistFile.timestamp;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. On success the early return keeps that error broadcast from also being sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A playlistFile that is saving is not cancelled. Only loads are cut short.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
		// An expander is cancelled whatever the status is, unlike the playlist file above.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		// Cancellation is handled here because onHandleIntent runs the queued work one intent at a time.
		if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.CANCEL".equals(action)) {
			// The flag is never cleared on this instance, so a later LOAD or EXPAND handled by the
			// same instance reports as cancelled.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCEL;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed to super, so it also reaches onHandleIntent, where its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio178987_PlaylistManager() {
		super("Audio178987_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before any work starts, so isLoadingOrExpanding is true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to one day.
				long maxAge = intent.getLongExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a load that was cut short reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The source is copied into a local so that the expansion works from a single
				// playlist.
				Playlist source = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = source.id;
					// A missing resource id extra defaults to 0.
					int filesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still reads the extra,
					// and then savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources resources;
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null && (resources = getResources()) != null && (expander = new Playlist.PlaylistExpander(source.id, source.name)) != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expander takes the source's expand policy, shuffle, repeat and
						// owner, so the built playlist keeps them.
						expander.expandPolicy = source.expandPolicy;
						expander.shuffleMode = source.shuffleMode;
						expander.repeatMode = source.repeatMode;
						expander.ownerClassName = source.ownerClassName;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							// This broadcast identifies the playlist by its id, not by a filename.
							broadcastIntent.putExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev657924.app648290.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds. When it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("net.mivorio.dev657924.app648290.Audio178987.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
}
