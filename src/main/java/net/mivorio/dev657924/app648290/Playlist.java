/*
 * Keeps an ordered list of audio tracks with a current position and the repeat and shuffle
 * settings, and moves through it with next, previous and shuffle. PlaylistExpander builds a list
 * from parallel string arrays and fetches each playlist-file entry over HTTP, replacing it with
 * the stream addresses found in it. PlaylistFile turns a list into JSON in the app's private files
 * and reads it back; it writes to a temporary file and renames it into place. Both helpers are
 * meant to run on a worker thread, and the main thread stops them through volatile flags that the
 * work loops poll.
 */
package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current index and the play modes. It is built by a
 * PlaylistExpander (from the resource arrays, resolving playlist-file entries) or read back by a
 * PlaylistFile (the JSON file the PlaylistManager saves).
 */
public class Playlist {

	/**
	 * Read only by next when the reason is COMPLETED; a MANUAL advance ignores it.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Stored, copied and saved with the list; shuffle() reorders whatever this value is.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Only AUTOMATIC exists, and PlaylistExpander expands playlist-file entries only under it.
	 */
	public enum ExpandPolicy { AUTOMATIC }

	/** MANUAL: the user skipped; COMPLETED: the current track ended, so the repeat mode applies. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Compared by isSamePlaylist; both builders also copy it into folder.
	 */
	public String id;
	public String name;
	/** Asset folder of the tracks: the playlist id. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
	public String ownerClassName;
	/**
	 * PlaylistAdapter reads this to pick the icon of the current row.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	// replaced as a whole (shuffle), because a worker thread may read it
	private volatile List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; the list can be empty or the index may never have been set.
	 */
	private int currentIndex = -1;

	/**
	 * Package-private, so code outside the package gets lists only from PlaylistExpander.build or
	 * PlaylistFile.createPlaylist.
	 */
	Playlist() {
	}

	/** No-op: the screens call it before comparing their list with the service's. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int i) {
		// Reads the volatile list once, so the bounds check and the get use the same list even if
		// shuffle swaps in a new one meanwhile.
		List<AudioItem> list = items;
		return (i >= 0 && i < list.size()) ? list.get(i) : null;
	}

	public AudioItem getCurrentItem() {
		// With currentIndex -1, or any out-of-range value, this returns null.
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * No range check: an invalid index is kept as given, and getCurrentItem then returns null.
	 */
	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < size();
	}

	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	/** The same logical list (same id); other may be null. */
	public boolean isSamePlaylist(Playlist other) {
		// Two lists whose ids are both null are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean matches(Object other) {
		return other == this;
	}

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		List<AudioItem> list = items;
		for (int i = 0; i < list.size(); i++) {
			// A null uri argument matches no entry, because equals is called on the stored uri.
			if (list.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Random order; the current track stays current. */
	public void shuffle() {
		// Shuffles a copy and then publishes it in one write, so a thread reading items never sees
		// a half-shuffled list.
		List<AudioItem> list = new ArrayList<AudioItem>(items);
		// The current item is taken before the shuffle and looked up again afterwards, so the same
		// track keeps playing at its new position.
		AudioItem current = getCurrentItem();
		Collections.shuffle(list);
		if (current != null) {
			currentIndex = list.indexOf(current);
		}
		items = list;
	}

	/**
	 * Moves to the next track and returns whether one is selected. MANUAL wraps to the first track;
	 * COMPLETED follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops at the end.
	 */
	public boolean next(AdvanceReason reason) {
		int n = size();
		if (n == 0) {
			return false;
		}
		// A MANUAL skip always advances and wraps; only a track ending checks the repeat mode.
		if (reason != AdvanceReason.MANUAL) {
			// With ONE_TRACK the index stays and true is returned; if nothing is current yet (-1),
			// the code falls through and advances to 0.
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
				return true;
			}
			// Example with 3 tracks: at index 2 with OFF, COMPLETED returns false and the index
			// stays at 2, while MANUAL goes to 0.
			if (repeatMode == RepeatMode.OFF && currentIndex + 1 >= n) {
				return false;
			}
		}
		// From -1 this selects 0; from the last index it wraps to 0.
		currentIndex = (currentIndex + 1) % n;
		return true;
	}

	/** Moves to the previous track, wrapping to the last. */
	public void previous() {
		int n = size();
		if (n > 0) {
			// Example with 4 tracks: index 0 or -1 becomes 3, and index 2 becomes 1.
			currentIndex = currentIndex > 0 ? currentIndex - 1 : n - 1;
		}
	}

	static boolean isPlaylistUri(String uri) {
		// The match ignores case and any query string: "a.M3U?x=1" becomes "a.m3u" and matches; a
		// null uri throws.
		String u = uri.toLowerCase();
		int q = u.indexOf('?');
		if (q >= 0) {
			u = u.substring(0, q);
		}
		return u.endsWith(".m3u") || u.endsWith(".m3u8") || u.endsWith(".pls");
	}

	/**
	 * Whether some entry of the arrays is a playlist file, which only the PlaylistManager expands.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesResId);
		String[] files = r.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// When the types array is shorter than the files array, the missing entries pass an
			// empty type, and TrackType.fromString gets the file name as well.
			String type = i < types.length ? types[i] : "";
			if (AudioItem.TrackType.fromString(type, files[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a Playlist from the resource arrays. A playlist-file entry is fetched and replaced by
	 * its streams (ExpandPolicy.AUTOMATIC); a failed fetch drops the entry.
	 */
	public static class PlaylistExpander {
		/**
		 * Used for both the connect and the read timeout, so one fetch can wait up to 15 s in each
		 * phase.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String name;
		public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		/**
		 * Fills up across expand calls; build copies it, so later calls do not change a list that
		 * was already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Set by cancel on another thread and polled by the expand loop and the fetch read loop.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		/**
		 * True until expand starts, so a watcher can tell work that was never started from
		 * finished work.
		 */
		private volatile boolean pending = true;
		private boolean allExpansionsFailed;
		/**
		 * Holds the open request so that cancel, on another thread, can disconnect it and unblock
		 * a read.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The context is ignored; id and name stay null until they are set through the fields.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Does network I/O on the calling thread for any playlist-file entry, so call it from a
		 * worker thread.
		 */
		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			Resources r = context.getResources();
			return expand(r.getStringArray(filesRes), r.getStringArray(titlesRes),
					r.getStringArray(descriptionsRes), r.getStringArray(trackTypesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			pending = false;
			running = true;
			int expandable = 0;
			int expanded = 0;
			try {
				// A cancel stops the loop between entries; items already added remain, but build
				// then returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					String title = i < titles.length ? titles[i] : "";
					String description = i < descriptions.length ? descriptions[i] : "";
					AudioItem.TrackType type = AudioItem.TrackType.fromString(i < trackTypes.length ? trackTypes[i] : "", files[i]);
					if (type == AudioItem.TrackType.PLAYLIST && expandPolicy == ExpandPolicy.AUTOMATIC) {
						expandable++;
						try {
							// Each stream found takes the entry's title and description; a failed
							// fetch adds nothing, so the entry is dropped.
							List<AudioItem> streams = fetch(files[i], title, description);
							items.addAll(streams);
							expanded++;
						}
						catch (IOException e) {
							// A cancel fails the fetch by disconnecting it, so that expected
							// failure is not logged.
							if (!cancelled) {
								e.printStackTrace();
							}
						}
					}
					else {
						items.add(new AudioItem(files[i], title, description, type));
					}
				}
			}
			finally {
				// Cleared in finally, so isRunning turns false even if an unchecked exception
				// escapes the loop.
				running = false;
			}
			// Example: two playlist-file entries that both fail plus one plain file give true
			// here, but items is not empty, so build still returns a list; if every entry is a
			// playlist file and all of them fail, build returns null.
			allExpansionsFailed = expandable > 0 && expanded == 0;
			return this;
		}

		/** Reads an .m3u or .pls file into STREAM items. */
		private List<AudioItem> fetch(String url, String title, String description) throws IOException {
			// A malformed address throws MalformedURLException, an IOException, so expand drops
			// just that entry.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			try {
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				// Any status other than 200 counts as a failed fetch.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				}
				List<String> uris = new ArrayList<String>();
				List<String> names = new ArrayList<String>();
				// The body is decoded as UTF-8 whatever the response headers say.
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				String pendingTitle = "";
				String line;
				while ((line = in.readLine()) != null) {
					// Checked on each line, so a cancel that arrives between reads stops the
					// parse.
					if (cancelled) {
						throw new InterruptedIOException("cancelled");
					}
					line = line.trim();
					int eq = line.indexOf('=');
					// M3U: "#EXTINF:123,Name" sets the name for the next address line; without a
					// comma the name is empty.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
					}
					else if (line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
						int n = Integer.parseInt(line.substring(4, eq).trim());
						// Both lists are always padded together, so uris and names keep the same
						// length and a name stays matched to its address in any order.
						while (uris.size() < n) {
							uris.add("");
							names.add("");
						}
						uris.set(n - 1, line.substring(eq + 1).trim());
					}
					else if (line.regionMatches(true, 0, "Title", 0, 5) && eq > 5) {
						int n = Integer.parseInt(line.substring(5, eq).trim());
						while (names.size() < n) {
							uris.add("");
							names.add("");
						}
						names.set(n - 1, line.substring(eq + 1).trim());
					}
					else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && eq < 0) {
						uris.add(line);
						names.add(pendingTitle);
						pendingTitle = "";
					}
				}
				List<AudioItem> result = new ArrayList<AudioItem>();
				for (int i = 0; i < uris.size(); i++) {
					// Empty slots, such as numbers a PLS file skipped, are dropped.
					if (uris.get(i).length() > 0) {
						// The entry's own title, when it is not empty, replaces every title found
						// in the file.
						result.add(new AudioItem(uris.get(i), title.length() > 0 ? title : names.get(i),
								description, AudioItem.TrackType.STREAM));
					}
				}
				// A file with no usable address counts as a failed fetch.
				if (result.isEmpty()) {
					throw new IOException("no entries in " + url);
				}
				return result;
			}
			catch (NumberFormatException e) {
				throw new IOException("bad playlist file " + url);
			}
			finally {
				// Cleared before the disconnect, so a later cancel cannot reach a connection that
				// is already finished.
				connection = null;
				c.disconnect();
			}
		}

		/**
		 * Null when cancelled, or when every playlist-file entry failed and nothing remains.
		 */
		public Playlist build() {
			// A cancel returns null even when items were collected.
			if (cancelled || (allExpansionsFailed && items.isEmpty())) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.folder = id;
			p.expandPolicy = expandPolicy;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.ownerClassName = ownerClassName;
			p.items = new ArrayList<AudioItem>(items);
			// The first track is current, or -1 when the list is empty.
			p.currentIndex = items.isEmpty() ? -1 : 0;
			return p;
		}

		public void cancel() {
			// The flag is set before the disconnect, so the IOException that the disconnect causes
			// is seen as a cancel and is not logged.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}
	}

	/**
	 * The saved playlist: a JSON file in the app's files directory.
	 */
	public static class PlaylistFile {
		/**
		 * CANCEL is sticky: setMode never replaces it, so a cancelled job cannot later show DONE
		 * or FAILED.
		 */
		public enum PlaylistFileMode { PENDING, LOADING, SAVING, DONE, FAILED, CANCEL }

		/** Set to CANCEL from the main thread to stop the work. */
		public volatile PlaylistFileMode mode = PlaylistFileMode.PENDING;
		/** Save time in ms. */
		public long timestamp;

		/**
		 * Set only by the one-argument constructor; save needs it.
		 */
		private Playlist playlist;
		/**
		 * Kept from load until createPlaylist turns it into a Playlist.
		 */
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Synchronized so the check and the write happen together; once CANCEL is set, no later
		 * step overwrites it.
		 */
		private synchronized void setMode(PlaylistFileMode m) {
			if (mode != PlaylistFileMode.CANCEL) {
				mode = m;
			}
		}

		public boolean isCancelled() {
			return mode == PlaylistFileMode.CANCEL;
		}

		public boolean isFailed() {
			return mode == PlaylistFileMode.FAILED;
		}

		public boolean isRunning() {
			return mode == PlaylistFileMode.LOADING || mode == PlaylistFileMode.SAVING;
		}

		public boolean isPending() {
			return mode == PlaylistFileMode.PENDING;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; unparsable content sets
		 * FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			// If opening or reading the file throws, mode stays at LOADING.
			setMode(PlaylistFileMode.LOADING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// On a cancel, load returns early with json unchanged and mode left at CANCEL.
				while ((n = in.read(buffer)) > 0) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			}
			finally {
				in.close();
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// Files without a stored timestamp use the file's modification time.
				timestamp = json.has("timestamp") ? json.getLong("timestamp")
						: context.getFileStreamPath(filename).lastModified();
				setMode(PlaylistFileMode.DONE);
			}
			catch (JSONException e) {
				json = null;
				setMode(PlaylistFileMode.FAILED);
			}
		}

		/** The playlist of the loaded file, or null when none was loaded or it does not parse. */
		public Playlist createPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			try {
				Playlist p = new Playlist();
				// A missing id or name gives null; folder always follows the id.
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = p.id;
				// An unknown enum name throws IllegalArgumentException, which the catch below
				// turns into FAILED.
				p.expandPolicy = ExpandPolicy.valueOf(json.optString("expandPolicy", ExpandPolicy.AUTOMATIC.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.ownerClassName = json.optString("ownerClassName", null);
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> list = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// A missing uri, title or description reads as an empty string, and a missing
					// trackType as FILE.
					AudioItem item = new AudioItem(t.optString("uri"), t.optString("title"), t.optString("description"),
							AudioItem.TrackType.valueOf(t.optString("trackType", AudioItem.TrackType.FILE.name())));
					item.artist = t.optString("artist");
					item.album = t.optString("album");
					item.year = t.optString("year");
					list.add(item);
				}
				p.items = list;
				// Example: a saved index 5 with 3 tracks becomes 0; an empty list always ends up
				// at -1.
				int index = json.optInt("currentIndex", list.isEmpty() ? -1 : 0);
				p.currentIndex = p.isValidIndex(index) ? index : (list.isEmpty() ? -1 : 0);
				return p;
			}
			catch (JSONException | IllegalArgumentException e) {
				setMode(PlaylistFileMode.FAILED);
				return null;
			}
		}

		/** Writes the playlist through a temporary file; a cancel abandons the write. */
		public void save(Context context, String filename) throws IOException {
			setMode(PlaylistFileMode.SAVING);
			// Requires a list from the one-argument constructor; without one, the first put throws
			// a NullPointerException.
			Playlist p = playlist;
			String text;
			try {
				JSONObject o = new JSONObject();
				o.put("version", 1);
				// The timestamp field is updated even if the write later fails.
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				o.put("id", p.id);
				o.put("name", p.name);
				o.put("folder", p.folder);
				o.put("expandPolicy", p.expandPolicy.name());
				o.put("shuffleMode", p.shuffleMode.name());
				o.put("repeatMode", p.repeatMode.name());
				o.put("ownerClassName", p.ownerClassName);
				o.put("currentIndex", p.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("trackType", item.trackType.name());
					// put with a null value stores nothing, so a null artist, album or year comes
					// back as an empty string after load.
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					tracks.put(t);
				}
				o.put("tracks", tracks);
				text = o.toString();
			}
			catch (JSONException e) {
				setMode(PlaylistFileMode.FAILED);
				throw new IOException(e.toString());
			}
			// The old file is replaced only after the temporary file has been written in full, so
			// a failed or cancelled save leaves the previous file intact.
			String tempName = filename + ".tmp";
			File temp = context.getFileStreamPath(tempName);
			OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
			// A cancel is checked once, after the write and before the rename; if the mode is
			// already CANCEL, setMode(FAILED) leaves it as CANCEL.
			if (isCancelled() || !temp.renameTo(context.getFileStreamPath(filename))) {
				temp.delete();
				setMode(PlaylistFileMode.FAILED);
				// Both a cancel and a failed rename end here.
				throw new InterruptedIOException("not saved: " + filename);
			}
			setMode(PlaylistFileMode.DONE);
		}
	}
}
