/*
 * Tests AudioCacheService through both intents and direct calls. Before each test the cache
 * broadcasts are listened to and the service is started with START. Each test then sends actions
 * such as LOAD_CACHE, SAVE_CACHE and DELETE, picks up the worker service that was started next
 * (AudioCacheLoader or AudioCacheSaver), runs it, and checks the extras of the broadcast that
 * follows. Cache state is shared through the service field and the static getCacheMap lookup by
 * file name. The last test checks AudioCacheMap's own rules without the service.
 */
package com.mr.tda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.mr.tda.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends ServiceTest {
	/**
	 * Prefix of every cache broadcast action; the tests append names such as LOADED or ERROR.
	 */
	static final String BROADCAST = "com.mr.tda.AudioCache.broadcast.";
	static final String EXTRA = "com.mr.tda.extra.";
	AudioCacheService service;

	@Before
	public void startService() {

		// These are the broadcasts the tests later await.
		listen(BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "CANCELLED", BROADCAST + "DELETED",
			BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
		service = start(AudioCacheService.class, action("START"));
	}

	Intent action(String name) {

		// An explicit intent to AudioCacheService with no data, whose action is the cache action
		// prefix plus the given name.
		return new Intent("com.mr.tda.AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	/** Writes a cache file that holds url, downloaded. */
	void writeCacheFile(String fileName, String url) throws IOException {

		// A capacity of 4 is plenty for one entry, and the null listener means no drop is
		// reported; save writes the map under the app's files by fileName.
		AudioCacheMap cacheMap = new AudioCacheMap(4, null);
		cacheMap.setDownloaded(url, true);
		cacheMap.save(app, fileName);
	}

	static File createFile(String path) throws IOException {

		File file = new File(path);
		// The cache path's directory may not exist yet; asserting createNewFile makes sure the
		// file is new and not left over.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void startCreatesTheNotificationChannel() {

		// START must already have created the channel with id audio_cache.
		assertEquals("Audio downloads", app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache").getName());
	}

	@Test
	public void selectingAnUnknownCacheLoadsItsFile() throws IOException {

		writeCacheFile("select.cache", "http://example.com/a.mp3");
		// Selecting does not load on the spot: the url only becomes cached once the
		// AudioCacheLoader the service asked for has run.
		service.selectCache("select.cache", false);
		assertFalse(service.isCached("http://example.com/a.mp3"));
		startNext(AudioCacheLoader.class);
		assertEquals("select.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://example.com/a.mp3"));
		// The loaded map becomes the service's current map and is also the one registered under
		// its file name.
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("select.cache"));
	}

	@Test
	public void loadingAFileEndsInLoadedErrorOrCancelled() throws IOException {

		// Each command gets its own rising start id; a file that does not exist ends in ERROR, not
		// LOADED.
		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 2);
		startNext(AudioCacheLoader.class);
		assertEquals("", await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));

		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "stopped.cache"), 0, 3);
		Intent intent = nextStarted(AudioCacheLoader.class);
		// The loader is created and destroyed before its work runs, so that work sees a stopped
		// loader and ends in CANCELLED.
		ServiceController<AudioCacheLoader> loader = org.robolectric.Robolectric.buildService(AudioCacheLoader.class, intent).create().destroy();
		loader.get().onHandleIntent(intent);
		assertEquals("stopped.cache", await(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FILENAME"));

		writeCacheFile("other.cache", "http://example.com/o.mp3");
		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"), 0, 4);
		startNext(AudioCacheLoader.class);
		assertEquals("other.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		// Loading a file that is already loaded still starts a loader; only the start is checked
		// here.
		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"), 0, 5);
		nextStarted(AudioCacheLoader.class);
	}

	@Test
	public void savingWritesTheMapAndThenStartsADeferredLoad() throws IOException, InterruptedException {

		// Queuing one url gives the map something to save, which is read back at the end.
		service.setStatus("http://example.com/s.mp3", CacheStatus.QUEUED);
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"), 0, 2);
		// A LOAD of the same file right after the SAVE must wait for it.
		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"), 0, 3);
		Intent save = nextStarted(AudioCacheSaver.class);
		// Only the saver has been started; the deferred loader is started once SAVED has gone out.
		assertNull("the load waits for the save", shadowOf(app).getNextStartedService());
		start(AudioCacheSaver.class, save);
		assertEquals("save.cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The written file holds the QUEUED status, read back through AudioCacheMap.load.
		assertEquals(CacheStatus.QUEUED, AudioCacheMap.load(app, "save.cache").getItem("http://example.com/s.mp3").status);
		assertEquals("save.cache", nextStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));

		// Nothing changed since that save.
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
		// With ONLY_IF_CHANGED and no change since the save, no saver is started.
		assertNull(shadowOf(app).getNextStartedService());
		// The short sleep makes the status change come strictly after the last save in time, so
		// the next ONLY_IF_CHANGED save sees a change.
		Thread.sleep(5);
		service.setStatus("http://example.com/s.mp3", CacheStatus.READY);
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 5);
		nextStarted(AudioCacheSaver.class);
	}

	@Test
	public void aFailedSaveIsAnError() {

		// A directory standing where the cache file should go makes the saver's write fail.
		assertTrue(new File(app.getFilesDir(), "directory.cache").mkdirs());
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "directory.cache"), 0, 2);
		startNext(AudioCacheSaver.class);
		await(BROADCAST + "ERROR");
	}

	@Test
	public void mergeFoldsAnotherFileIntoTheCurrentOne() throws IOException {

		service.selectCache("merge-current.cache", false);
		// Clearing drops the loader that selecting asked for, so the current map stays in memory
		// and unloaded, holding only what is set next.
		shadowOf(app).clearStartedServices();
		service.setStatus("http://example.com/current.mp3", CacheStatus.READY);
		writeCacheFile("merge-source.cache", "http://example.com/source.mp3");
		// MERGE_AND_DELETE folds the loaded file into the current map instead of replacing it;
		// that is why both urls are present afterwards.
		start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
			.putExtra(EXTRA + "FILENAME", "merge-source.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertEquals("merge-source.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://example.com/source.mp3"));
		assertTrue(service.containsItem("http://example.com/current.mp3"));
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("merge-current.cache"));
		// Only the current file stays registered; the merged source gets no map of its own.
		assertNull(AudioCacheService.getCacheMap("merge-source.cache"));
		// After merging, the source is marked with a notfound_ preference under its file name.
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_merge-source.cache", false));
		// The source file is removed after LOADED, so the test polls until it is gone.
		await("the source file to go", () -> !app.getFileStreamPath("merge-source.cache").exists());
	}

	@Test
	public void deleteRemovesTheFileOrSaysWhyNot() throws IOException {

		String url = "http://example.com/delete.mp3";
		// A file at the url's path is not enough: deleteItem returns false until the item is
		// flagged, and the DELETE action then removes both the file and the entry.
		File file = createFile(service.getFilePath(url));
		assertFalse(service.deleteItem(url));
		service.setItemFlag(url, true);
		service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
		assertEquals(url, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));

		String busy = "http://example.com/directory.mp3";
		// A directory with a child in place of the file cannot be deleted.
		createFile(service.getFilePath(busy) + "/child");
		service.setItemFlag(busy, true);
		// deleteItem accepts the request and returns true, but the failure comes back as an ERROR
		// broadcast naming the path, and the item stays cached.
		assertTrue(service.deleteItem(busy));
		Intent error = await(BROADCAST + "ERROR");
		assertEquals("Unable to delete " + service.getFilePath(busy), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isCached(busy));
	}

	@Test
	public void aBoundClientControlsTheCache() {

		// onBind hands back a ServiceBinder around the service itself, which clients use through
		// the AudioCacheController interface.
		AudioCacheController controller = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		controller.setStatusWithProgress("http://example.com/bound.mp3", 10, CacheStatus.DOWNLOADING);
		Intent change = await(BROADCAST + "STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://example.com/bound.mp3", change.getStringExtra(EXTRA + "FILE"));
		assertEquals(10, controller.getItem("http://example.com/bound.mp3").progress);
		// Every item path the controller gives lies directly in the service's cache directory.
		assertEquals(service.getCacheDirectory(), new File(controller.getFilePath("http://example.com/bound.mp3")).getParent());
	}

	@Test
	public void theLeastRecentlyUsedItemBeyondCapacityIsDropped() throws IOException {

		String first = "http://example.com/first.mp3";
		File file = createFile(service.getFilePath(first));
		service.setItemFlag(first, true);
		// The flagged first item plus defaultCacheSize new ones puts the map one item over
		// capacity. first is the least recently used, so it is dropped, its file is deleted and
		// DELETED is broadcast.
		for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) service.setStatus("http://example.com/" + i, CacheStatus.READY);
		assertEquals(first, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.containsItem(first));
	}

	@Test
	public void mapRules() throws IOException {

		List<String> dropped = new ArrayList<>();
		// Capacity 2; the listener records each dropped url together with whether its file was
		// deleted.
		AudioCacheMap cacheMap = new AudioCacheMap(2, (url, path, deleted) -> dropped.add(url + " " + deleted));
		cacheMap.setDownloaded("a", true);
		cacheMap.setDownloaded("b", true);
		createFile(cacheMap.getFilePath("b"));
		// Reading a through isCached makes it recently used, which leaves b as the least recently
		// used entry.
		assertTrue(cacheMap.isCached("a"));
		// c is the third entry, so b is dropped; its file exists, hence "b true".
		cacheMap.setStatus("c", CacheStatus.QUEUED);
		assertEquals(List.of("b true"), dropped);
		assertFalse(cacheMap.containsItem("b"));
		// d drops a, whose file was never created, so the listener is not called again.
		cacheMap.setStatus("d", CacheStatus.QUEUED);
		assertEquals("a file that is not there is not reported", 1, dropped.size());

		// Paths are stable for a url and differ between urls; the partial path is the file path
		// with ".part" added.
		assertEquals(cacheMap.getFilePath("c"), cacheMap.getFilePath("c"));
		assertFalse(cacheMap.getFilePath("c").equals(cacheMap.getFilePath("d")));
		assertEquals(cacheMap.getFilePath("c") + ".part", cacheMap.makePartialPath("c"));

		AudioCacheMap merged = new AudioCacheMap(4, null);
		merged.setStatus("c", CacheStatus.ERROR);
		// mergeFrom keeps an entry the target already has (c stays ERROR) and adds the ones it
		// lacks (d, QUEUED).
		merged.mergeFrom(cacheMap);
		assertEquals(CacheStatus.ERROR, merged.getItem("c").status);
		assertEquals(CacheStatus.QUEUED, merged.getItem("d").status);

		// An unknown url gives a default item, READY and not downloaded, and does not add it to
		// the map.
		CacheItem unknown = cacheMap.getItem("unknown");
		assertEquals(CacheStatus.READY, unknown.status);
		assertFalse(unknown.downloaded);
		assertFalse(cacheMap.containsItem("unknown"));
	}
}
