/*
 * Exercises eight per-screen playlist manager services through the intents their screens send.
 * Each manager's action, broadcast, extra and file names are built from its number. Its current
 * playlist lives in a static slot reached through the M entry's setter and getter. A test seeds or
 * clears the slot, starts the service with an EXPAND, LOAD, SAVE or CANCEL intent, then polls the
 * application's recorded broadcasts for the reply, counting only those sent after a remembered
 * index. RadioServer is started once for the class, and its playlist delay is reset after every
 * test.
 */
package net.mivorio.dev657924.app648290;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The eight playlist managers, started with the intents and extras their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix used for class names, action names and owner names.
	 */
	private static final String P = "net.mivorio.dev657924.app648290.";
	/**
	 * Every manager reads its extras under this one prefix, whatever its number.
	 */
	private static final String X = P + "PlaylistManager.extra.";

	/** One screen's manager: its class and its static playlist slot. */
	static class M {
		/**
		 * The number selects everything else. With 178981, id() gives
		 * "Audio178981/playlist_648290_657924_178981", file() gives "Audio178981_playlist.json",
		 * and prefix() ends "Audio178981.PlaylistManager.".
		 */
		final int nnn;
		final Class<? extends Service> cls;
		/**
		 * Static method references, so the slot outlives service instances and tests in this JVM.
		 * Each test seeds or clears it before relying on it.
		 */
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;

		M(int nnn, Class<? extends Service> cls, Consumer<Playlist> set, Supplier<Playlist> get) {
			this.nnn = nnn;
			this.cls = cls;
			this.set = set;
			this.get = get;
		}

		String id() {
			return "Audio" + nnn + "/playlist_648290_657924_" + nnn;
		}

		String file() {
			return "Audio" + nnn + "_playlist.json";
		}

		String prefix() {
			return P + "Audio" + nnn + ".PlaylistManager.";
		}
	}

	/**
	 * Tests pick entries by index. MANAGERS[0] and [1] are the .m3u and .pls cases, so the order
	 * must be kept.
	 */
	static final M[] MANAGERS = {
			new M(178981, Audio178981_PlaylistManager.class, Audio178981_PlaylistManager::setCurrentPlaylist, Audio178981_PlaylistManager::getCurrentPlaylist),
			new M(178982, Audio178982_PlaylistManager.class, Audio178982_PlaylistManager::setCurrentPlaylist, Audio178982_PlaylistManager::getCurrentPlaylist),
			new M(178983, Audio178983_PlaylistManager.class, Audio178983_PlaylistManager::setCurrentPlaylist, Audio178983_PlaylistManager::getCurrentPlaylist),
			new M(178985, Audio178985_PlaylistManager.class, Audio178985_PlaylistManager::setCurrentPlaylist, Audio178985_PlaylistManager::getCurrentPlaylist),
			new M(178987, Audio178987_PlaylistManager.class, Audio178987_PlaylistManager::setCurrentPlaylist, Audio178987_PlaylistManager::getCurrentPlaylist),
			new M(178989, Audio178989_PlaylistManager.class, Audio178989_PlaylistManager::setCurrentPlaylist, Audio178989_PlaylistManager::getCurrentPlaylist),
			new M(178990, Audio178990_PlaylistManager.class, Audio178990_PlaylistManager::setCurrentPlaylist, Audio178990_PlaylistManager::getCurrentPlaylist),
			new M(178991, Audio178991_PlaylistManager.class, Audio178991_PlaylistManager::setCurrentPlaylist, Audio178991_PlaylistManager::getCurrentPlaylist),
	};

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startRadio() throws Exception {
		RadioServer.start();
	}

	@After
	public void fastRadio() {
		// Keeps the ten-second delay set in cancelStopsARunningExpand from slowing any later test.
		RadioServer.setPlaylistDelayMillis(0);
	}

	private int array(M m, String kind) {
		// Looks up an array such as Audio178981_track_files by name. getIdentifier returns 0 when
		// no such resource exists.
		return app.getResources().getIdentifier("Audio" + m.nnn + "_track_" + kind, "array", app.getPackageName());
	}

	/** The seed a screen puts in the manager's slot before EXPAND. */
	private Playlist seed(M m) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = m.id();
		// Automatic expansion, shuffle, repeat-all and the screen class as owner. The expand test
		// checks these values survive into the expanded playlist.
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.ownerClassName = P + "Audio" + m.nnn;
		return expander.build();
	}

	private Intent intent(M m, String action) {
		// An explicit intent to m.cls whose action is the manager prefix plus "action." and the
		// verb, such as "...PlaylistManager.action.EXPAND".
		return new Intent(m.prefix() + "action." + action, null, app, m.cls);
	}

	private Intent expandIntent(M m, boolean save) {
		Intent i = intent(m, "EXPAND");
		i.putExtra(X + "FILES_RES_ID", array(m, "files"));
		i.putExtra(X + "TITLES_RES_ID", array(m, "titles"));
		i.putExtra(X + "DESCRIPTIONS_RES_ID", array(m, "descriptions"));
		i.putExtra(X + "TRACK_TYPES_RES_ID", array(m, "types"));
		i.putExtra(X + "FILENAME", m.file());
		i.putExtra(X + "SAVE_AFTER_EXPANDING", save);
		return i;
	}

	private Intent loadIntent(M m, long maxAge) {
		Intent i = intent(m, "LOAD");
		i.putExtra(X + "FILENAME", m.file());
		i.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		return i;
	}

	/** Starts the service as Android does (create, then onStartCommand). */
	private ServiceController<? extends Service> start(M m, Intent i) {
		// Flags 0 and start id 1. Later commands in the same test use ids 2 and 3 so each is a
		// distinct start.
		return Robolectric.buildService(m.cls, i).create().startCommand(0, 1);
	}

	/** Waits for the next broadcast of this manager, sent after the first `seen` broadcasts. */
	private Intent awaitBroadcast(M m, int seen, String... actions) throws InterruptedException {
		// Gives the background work up to 20 seconds. Each pass idles the main looper so queued
		// broadcasts are delivered and recorded.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// Only broadcasts from index seen onward count, and the first match in send order
			// wins, so replies from earlier steps or managers are ignored.
			for (int k = seen; k < sent.size(); k++) {
				for (String a : actions) {
					if ((m.prefix() + "broadcast." + a).equals(sent.get(k).getAction())) {
						return sent.get(k);
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no broadcast " + String.join("/", actions) + " from " + m.cls.getSimpleName());
	}

	private int sent() {
		return shadowOf(app).getBroadcastIntents().size();
	}

	private Playlist expand(M m, boolean save) throws InterruptedException {
		// The slot is seeded before the service starts, so the expander works from this seed.
		m.set.accept(seed(m));
		int seen = sent();
		start(m, expandIntent(m, save));
		Intent expanded = awaitBroadcast(m, seen, "PLAYLIST_EXPANDED");
		assertEquals(m.id(), expanded.getStringExtra(X + "PLAYLIST_ID"));
		if (save) {
			// Uses the same seen index, so it does not matter whether SAVED is recorded before or
			// after EXPANDED.
			awaitBroadcast(m, seen, "PLAYLIST_SAVED");
		}
		return m.get.get();
	}

	@Test
	public void expandGivesTheScreensTracksWithTheSeedsModesAndOwner() throws Exception {
		for (M m : MANAGERS) {
			Playlist p = expand(m, true);
			// three asset tones, the live stream, and the two stations of the playlist file
			assertEquals(m.cls.getSimpleName(), 6, p.size());
			assertEquals("tone_1.wav", p.getItem(0).uri);
			assertTrue(p.getItem(0).isAsset());
			assertEquals(m.id(), p.folder);
			assertEquals(0, p.getCurrentIndex());
			assertEquals(m.cls.getSimpleName(), Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
			assertEquals(P + "Audio" + m.nnn, p.ownerClassName);
			// Expanding with save requested must leave the playlist file in app storage.
			assertTrue(app.getFileStreamPath(m.file()).exists());
		}
	}

	@Test
	public void expandableListResolvesItsPlaylistFileThroughTheStandIn() throws Exception {
		for (M m : new M[] {MANAGERS[0], MANAGERS[1]}) {   // an .m3u and a .pls entry
			// The types array holds a playlist-file entry, which makes the list expandable.
			assertTrue(Playlist.isExpandable(app, array(m, "types"), array(m, "files")));
			Playlist p = expand(m, false);
			assertEquals(AudioItem.TrackType.STREAM, p.getItem(3).trackType);
			// Item 3 is the live stream, and the two stations follow it. Station s sits at index
			// 3+s, so s=1 is item 4 with URL "/stream/1".
			for (int s = 1; s <= 2; s++) {
				AudioItem station = p.getItem(3 + s);
				assertEquals(RadioServer.url("/stream/" + s), station.uri);
				assertEquals("Loopback Radio " + s, station.title);
				assertTrue(station.trackType.isLiveStream());
			}
		}
	}

	@Test
	public void saveThenLoadRoundTripsTheListWithItsIndexAndModes() throws Exception {
		M m = MANAGERS[3];
		Playlist p = expand(m, false);
		// Shuffling and changing the index and repeat mode after expanding ensures the load
		// restores these values, not the seed's.
		p.shuffle();
		p.setCurrentIndex(4);
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		Intent save = intent(m, "SAVE");
		save.putExtra(X + "FILENAME", m.file());
		int seen = sent();
		start(m, save);
		assertEquals(m.file(), awaitBroadcast(m, seen, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));

		// Clearing the slot shows that the loaded playlist can only have come from the file.
		m.set.accept(null);
		seen = sent();
		// The maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
		start(m, loadIntent(m, 24 * 60 * 60 * 1000));
		awaitBroadcast(m, seen, "PLAYLIST_LOADED");
		Playlist loaded = m.get.get();
		assertEquals(p.size(), loaded.size());
		for (int i = 0; i < p.size(); i++) {
			assertEquals(p.getItem(i), loaded.getItem(i));
		}
		assertEquals(4, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(m.id(), loaded.folder);
		assertTrue(loaded.isSamePlaylist(p));
	}

	@Test
	public void loadOfAnAbsentStaleOrUnreadableFileIsNotLoaded() throws Exception {
		for (M m : MANAGERS) {
			String name = m.cls.getSimpleName();
			app.deleteFile(m.file());
			int seen = sent();
			start(m, loadIntent(m, 24 * 60 * 60 * 1000));
			// Waits for any of the three outcomes, so a wrong reply fails on the action assertion
			// instead of timing out.
			Intent reply = awaitBroadcast(m, seen, "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "ERROR");
			assertEquals(name, m.prefix() + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
			assertEquals(name, "NOT_FOUND", reply.getStringExtra(X + "STATUS"));

			// Writes a valid file, then sleeps 5 ms so that with a maximum age of 1 ms the file is
			// already too old and reported STALE.
			new Playlist.PlaylistFile(seed(m)).save(app, m.file());
			Thread.sleep(5);
			seen = sent();
			start(m, loadIntent(m, 1));
			reply = awaitBroadcast(m, seen, "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "ERROR");
			assertEquals(name, m.prefix() + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
			assertEquals(name, "STALE", reply.getStringExtra(X + "STATUS"));

			// Overwrites the file with text that is not valid JSON, which must be reported as
			// ERROR_LOADING.
			FileOutputStream out = app.openFileOutput(m.file(), 0);
			out.write("{not json".getBytes("UTF-8"));
			out.close();
			seen = sent();
			start(m, loadIntent(m, 24 * 60 * 60 * 1000));
			reply = awaitBroadcast(m, seen, "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "ERROR");
			assertEquals(name, m.prefix() + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
			assertEquals(name, "ERROR_LOADING", reply.getStringExtra(X + "STATUS"));
		}
	}

	@Test
	public void expandAfterACancelIsReportedOnceAsCancelled() throws Exception {
		for (M m : new M[] {MANAGERS[3], MANAGERS[7]}) {
			m.set.accept(seed(m));
			int seen = sent();
			// CANCEL arrives before any expand runs, then EXPAND as start id 2 and SAVE as start
			// id 3.
			ServiceController<? extends Service> service = start(m, intent(m, "CANCEL"));
			service.withIntent(expandIntent(m, true)).startCommand(0, 2);
			service.withIntent(intent(m, "SAVE")).startCommand(0, 3);   // no filename: its ERROR_SAVING ends the queue
			List<String> errors = new ArrayList<>();
			while (!errors.contains("ERROR_SAVING")) {
				Intent error = awaitBroadcast(m, seen, "ERROR");
				// Moves seen past each ERROR found, so the next wait only finds a later broadcast.
				// The exact list asserts one CANCELLED_EXPANDING, reported before the save error.
				seen = shadowOf(app).getBroadcastIntents().indexOf(error) + 1;
				errors.add(error.getStringExtra(X + "STATUS"));
			}
			assertEquals(m.cls.getSimpleName(), Arrays.asList("CANCELLED_EXPANDING", "ERROR_SAVING"), errors);
		}
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		M m = MANAGERS[2];
		// A ten-second delay keeps the expander waiting, so the cancel lands while the expand is
		// still running.
		RadioServer.setPlaylistDelayMillis(10000);
		Playlist seed = seed(m);
		m.set.accept(seed);
		int seen = sent();
		long begin = System.currentTimeMillis();
		ServiceController<? extends Service> service = start(m, expandIntent(m, true));
		// Polls the STATUS key in the shared preferences named by the prefix without its trailing
		// dot until it reads EXPANDING, allowing at most 5 seconds.
		while (!"EXPANDING".equals(app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), 0).getString("STATUS", ""))) {
			assertTrue(System.currentTimeMillis() - begin < 5000);
			Thread.sleep(10);
		}
		Thread.sleep(300);   // the expander is now waiting for the playlist file
		service.withIntent(intent(m, "CANCEL")).startCommand(0, 2);
		Intent reply = awaitBroadcast(m, seen, "ERROR", "PLAYLIST_EXPANDED");
		assertEquals(m.prefix() + "broadcast.ERROR", reply.getAction());
		assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(X + "STATUS"));
		// Finishing under 8 seconds, well below the 10-second delay, shows the cancel cut the wait
		// short.
		assertTrue(System.currentTimeMillis() - begin < 8000);
		// Identity check: a cancelled expand leaves the very same seed object in the slot.
		assertTrue(m.get.get() == seed);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
