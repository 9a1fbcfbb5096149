/*
 * Drives PlaylistManager with SAVE, LOAD, EXPAND and CANCEL intents and checks the broadcasts it
 * sends, including their STATUS extras, and the status it stores in its preferences. Before each
 * test the current playlist is set to a one-track playlist with id news. A load or expand must put
 * its playlist both in the manager's current playlist and in AudioService.playlist.
 */
package com.mr.tda;

import static com.mr.tda.PlaylistManager.createLoadIntent;
import static com.mr.tda.PlaylistManager.getActionPrefix;
import static com.mr.tda.PlaylistManager.getCurrentPlaylist;
import static com.mr.tda.PlaylistManager.isExpanding;
import static com.mr.tda.PlaylistManager.isLoading;
import static com.mr.tda.PlaylistManager.isSaving;
import static com.mr.tda.PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;

public class PlaylistManagerTest extends ServiceTest {
	static final String PREFIX = getActionPrefix();
	static final String EXTRA = "com.mr.tda.PlaylistManager.extra.";
	/**
	 * The preferences file where PlaylistManager stores its STATUS, used here exactly as written.
	 */
	static final String PREFERENCES = "com.mr.tda.Audioplayer_1603022357_753cae3b9f.PlaylistManager";

	@Before
	public void listenToTheManager() {

		listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED",
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");
		// Parallel arrays, one entry per track: file names, titles, descriptions and track types.
		setCurrentPlaylist(new Playlist.PlaylistExpander("news", "News")
			.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "Track A" }, new String[] { "speech" }).build());
	}

	Intent action(String name) {

		return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
	}

	void run(Intent intent) {

		start(PlaylistManager.class, intent);
	}

	String storedStatus() {

		// Gives an empty string when no status has been stored.
		return app.getSharedPreferences(PREFERENCES, 0).getString("STATUS", "");
	}

	@Test
	public void aSavedPlaylistLoadsBack() {

		run(action("SAVE").putExtra(EXTRA + "FILENAME", "news.playlist"));
		assertEquals("news.playlist", await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		setCurrentPlaylist(null);
		run(createLoadIntent(app, "news.playlist"));
		Intent loaded = await(PREFIX + "broadcast.PLAYLIST_LOADED");
		assertEquals("news", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("news.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("FRESH", storedStatus());
		Playlist current = getCurrentPlaylist();
		assertEquals("News", current.title);
		assertEquals("Track A", current.tracks.get(0).description);
		assertEquals("speech", current.tracks.get(0).trackType);
		// The loaded playlist is the same object the audio service plays from.
		assertSame(current, AudioService.playlist);
	}

	@Test
	public void staleMissingUnreadableAndUnnamedPlaylistsDoNotLoad() throws IOException, InterruptedException {

		run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
		await(PREFIX + "broadcast.PLAYLIST_SAVED");
		Thread.sleep(5);
		// A maximum age of 1 ms, after the 5 ms sleep, makes the saved file too old, so the load
		// ends STALE.
		run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		run(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"));
		assertEquals("NOT_FOUND", await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A file holding a single byte cannot be read as a playlist, so the load ends in
		// ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput("broken.playlist", 0)) {
			out.write(1);
		}
		run(action("LOAD").putExtra(EXTRA + "FILENAME", "broken.playlist"));
		assertEquals("ERROR_LOADING", await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A LOAD with no file name is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		run(action("LOAD"));
		assertEquals("ERROR_LOADING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandingAddsTheTracksAndSaves() {

		// The resource arrays describe the tracks to add, and SAVE_AFTER_EXPANDING writes the
		// result to FILENAME, so both EXPANDED and SAVED are expected.
		run(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.playlist"));
		assertEquals("news", await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		await(PREFIX + "broadcast.PLAYLIST_SAVED");
		Playlist expanded = getCurrentPlaylist();
		// After expanding there are two tracks; the second, track2.mp3, comes from the resources.
		assertEquals(2, expanded.tracks.size());
		assertEquals("Track two", expanded.tracks.get(1).title);
		assertEquals("track2.mp3", expanded.tracks.get(1).fileName);
		assertSame(expanded, AudioService.playlist);

		setCurrentPlaylist(null);
		run(createLoadIntent(app, "expanded.playlist"));
		await(PREFIX + "broadcast.PLAYLIST_LOADED");
		assertEquals(2, getCurrentPlaylist().tracks.size());

		setCurrentPlaylist(null);
		// Expanding with no current playlist fails with ERROR_EXPANDING.
		run(action("EXPAND"));
		assertEquals("ERROR_EXPANDING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void savingNeedsAPlaylistAndAName() {

		// A SAVE needs both a file name and a current playlist; lacking either it ends in
		// ERROR_SAVING, and no file is written.
		run(action("SAVE"));
		assertEquals("ERROR_SAVING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		setCurrentPlaylist(null);
		run(action("SAVE").putExtra(EXTRA + "FILENAME", "nothing.playlist"));
		assertEquals("ERROR_SAVING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("nothing.playlist").exists());
	}

	@Test
	public void cancelStopsQueuedLoadsAndExpands() {

		ServiceController<PlaylistManager> manager = create(PlaylistManager.class, null);
		// CANCEL reaches this manager instance before the later commands, so the load and the
		// expand that follow end as cancelled.
		manager.get().onStartCommand(action("CANCEL"), 0, 1);
		manager.withIntent(createLoadIntent(app, "news.playlist")).startCommand(0, 2);
		assertEquals("CANCELLED_LOADING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		manager.withIntent(action("EXPAND")).startCommand(0, 3);
		assertEquals("CANCELLED_EXPANDING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void theStoredStatusTellsWhatIsRunning() {

		app.getSharedPreferences(PREFERENCES, 0).edit().putString("STATUS", "LOADING").commit();
		// LOADING counts only as loading.
		assertTrue(isLoading(app));
		assertFalse(isSaving(app));
		assertFalse(isExpanding(app));
		app.getSharedPreferences(PREFERENCES, 0).edit().putString("STATUS", "EXPANDING").commit();
		// EXPANDING counts as loading, saving and expanding at once.
		assertTrue(isLoading(app));
		assertTrue(isSaving(app));
		assertTrue(isExpanding(app));
	}
}
