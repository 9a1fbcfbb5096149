/*
 * Drives downloads end to end: the service is asked by intent or direct call, the FileDownloader
 * intents it starts are run against the local server, and the test checks cache state,
 * notifications, foreground state and the save that follows. Every test starts its own server and
 * service, and the server is stopped afterwards.
 */
package com.mr.tda;

import static com.mr.tda.AudioCacheServiceTest.BROADCAST;
import static com.mr.tda.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.mr.tda.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads through AudioCacheService from an HTTP server on this machine: a path under /missing
 * answers 404, one ending in .html answers text/html, any other answers its own path as audio.
 */
public class DownloadTest extends ServiceTest {
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void startServerAndService() throws IOException {

		// Port 0 lets the system pick a free port, which base reads back; the server runs on
		// loopback only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The body is the request path itself, so its byte count is the content length:
			// "/two.mp3" is 8 bytes.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		listen(BROADCAST + "DOWNLOADED", BROADCAST + "DOWNLOADING", BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED");
		service = start(AudioCacheService.class, new Intent("com.mr.tda.AudioCache.action.START", null, app, AudioCacheService.class));
	}

	@After
	public void stopServer() {

		server.stop(0);
	}

	/** Runs the downloads the service asked for, one after another in one downloader. */
	private void runDownloads(int count) {

		ServiceController<FileDownloader> downloader = create(FileDownloader.class, null);
		// One downloader is reused, and each intent the service started is fed to it in order with
		// start ids 1 to count.
		for (int i = 1; i <= count; i++) downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, i);
	}

	private void selectCache(String fileName) {

		service.selectCache(fileName, false);
		// The loader started by selecting is taken without being run, so the new map starts empty.
		nextStarted(AudioCacheLoader.class);
	}

	@Test
	public void downloadsLandInTheCacheAndAreSaved() throws IOException {

		selectCache("downloads.cache");
		String one = base + "/one.mp3", two = base + "/two.mp3";
		// With AUTOPLAY set, this immutable broadcast intent is expected to be sent once the first
		// download ends.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("com.mr.tda.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent("com.mr.tda.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
			.putExtra(EXTRA + "FROM_URI", one).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
		assertTrue(service.queueDownload(two));
		// queueDownload marks the item QUEUED before any downloader runs, and the service stays in
		// the foreground while work is pending.
		assertEquals(CacheStatus.QUEUED, service.getItem(two).status);
		assertFalse(shadowOf(service).isForegroundStopped());
		// What the notification shows once the service has taken each progress broadcast.
		List<String> shown = new ArrayList<>();
		IntentFilter progress = new IntentFilter("com.mr.tda.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver notificationReader = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Reads the download notification at the moment of each progress broadcast.
				Bundle extras = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification).extras;
				shown.add(extras.getCharSequence(Notification.EXTRA_TEXT) + " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(notificationReader, progress);
		runDownloads(2);
		assertEquals(one, await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(two, await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		LocalBroadcastManager.getInstance(app).unregisterReceiver(notificationReader);
		// The file holds exactly the bytes the server sent, which is the request path.
		assertArrayEquals("/two.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(service.getFilePath(two)).toPath()));
		assertTrue(service.isCached(one));
		assertEquals(CacheStatus.DOWNLOADED, service.getItem(one).status);
		assertEquals("com.mr.tda.test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Each notification shows the file's name and 8/8, because "/one.mp3" and "/two.mp3" are
		// both 8 bytes long.
		assertEquals(List.of(new File(service.getFilePath(one)).getName() + " 8/8", new File(service.getFilePath(two)).getName() + " 8/8"), shown);
		// The foreground ends only after the last download; a saver is then started, and it writes
		// the second url as cached.
		assertTrue(shadowOf(service).isForegroundStopped());
		startNext(AudioCacheSaver.class);
		await(BROADCAST + "SAVED");
		assertTrue(AudioCacheMap.load(app, "downloads.cache").isCached(two));
	}

	@Test
	public void anItemAlreadyInTheCacheIsNotFetchedAgain() throws IOException {

		String cached = base + "/cached.mp3";
		AudioCacheServiceTest.createFile(service.getFilePath(cached));
		service.setItemFlag(cached, true);
		// An item that is flagged and has its file is not fetched again: download returns true,
		// ALREADY_IN_CACHE goes out and no downloader is started.
		assertTrue(service.download(cached, false, false, null));
		assertEquals(cached, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertNull(shadowOf(app).getNextStartedService());

		assertTrue(service.queueDownload(base + "/next.mp3"));
		runDownloads(1);
		await(BROADCAST + "DOWNLOADED");
		// A later real download still ends the foreground when it finishes.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedAndStoppedFetchesEndTheirDownload() {

		String missing = base + "/missing.mp3", page = base + "/page.html", stopped = base + "/stopped.mp3";
		service.queueDownload(missing);
		service.queueDownload(page);
		runDownloads(2);
		Intent error = await(BROADCAST + "ERROR");
		assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
		// A 404 ends in ERROR with the status line as the message.
		assertEquals("HTTP 404 Not Found", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		error = await(BROADCAST + "ERROR");
		assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
		// A text/html answer is rejected: the item becomes ERROR and its partial file is removed.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheStatus.ERROR, service.getItem(page).status);
		assertFalse(new File(service.getPartialPath(page)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		service.queueDownload(stopped);
		Intent intent = nextStarted(FileDownloader.class);
		// Destroying the downloader before it handles the intent makes the download end CANCELLED
		// with no file written.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create().destroy();
		downloader.get().onHandleIntent(intent);
		await("the download to be cancelled", () -> service.getItem(stopped).status == CacheStatus.CANCELLED);
		assertFalse(new File(service.getFilePath(stopped)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void withoutAConnectionNothingIsDownloaded() {

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Clearing the active network and broadcasting the change makes ConnectivityChecker report
		// no connection; the finally block restores both so later tests are online again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		try {
			await("the connection to go", () -> !ConnectivityChecker.isConnected());
			// Offline, download refuses with false and starts nothing.
			assertFalse(service.download(base + "/offline.mp3", false, false, null));
			assertNull(shadowOf(app).getNextStartedService());
		} finally {
			shadowOf(connectivity).setActiveNetworkInfo(network);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			await("the connection to come back", ConnectivityChecker::isConnected);
		}
	}

	@Test
	public void aDownloadForAnEarlierCacheFileIsRecordedInThatFile() throws IOException {

		selectCache("earlier.cache");
		String url = base + "/earlier.mp3";
		service.queueDownload(url);
		Intent download = nextStarted(FileDownloader.class);
		// The download was queued under earlier.cache, but another cache is selected before it
		// runs.
		selectCache("later.cache");
		create(FileDownloader.class, download).startCommand(0, 1);
		// When the download ends the service starts another service, which is picked up as soon as
		// it appears.
		await("the download to end", () -> shadowOf(app).peekNextStartedService() != null);
		// AudioCacheUpdater writes the result into earlier.cache, while the current later.cache
		// map never gets the url.
		startNext(AudioCacheUpdater.class);
		assertEquals(url, await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(AudioCacheMap.load(app, "earlier.cache").isCached(url));
		assertFalse(service.containsItem(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
