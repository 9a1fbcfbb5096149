/*
 * Runs an Android service that keeps a map of cached audio downloads for one cache file at a time.
 * It starts worker services to download, load and save, and updates the map and a foreground
 * progress notification from their broadcasts. Requests arrive through onStartCommand or through
 * the public controller methods once the service is bound. Both paths end in download, deleteItem,
 * startLoading or startSaving, which pass work to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater by Intent. The four inner receivers handle the workers'
 * replies: they update the current map, re-broadcast an AudioCache event, and adjust the pending
 * URL set, the active download count and the loading, saving and pending file names. Loads wait
 * for any save in flight, and when the last tracked download ends the map is saved if it changed
 * and the service leaves the foreground.
 */
package com.mr.tda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mr.tda.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each controller query or update goes to whichever AudioCacheMap is current in cacheMap. While
 * that field is null, as after onDestroy, each one returns an empty result or does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Static registry from cache file name to its in-memory map, shared by every instance of the
	 * service. It is created lazily as a ConcurrentHashMap, so it stays null until the first
	 * registration and every lookup has to allow for that.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Count of downloads started with a foreground notification. Each accepted download adds one,
	 * the receivers take one away and clamp at zero, and reaching zero triggers a save and leaves
	 * the foreground.
	 */
	private int activeDownloads;
	/**
	 * Wall-clock milliseconds; together with lastChangeTime it decides whether the map needs
	 * saving, which is only when the last status change is newer than the last confirmed save.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Name of the cache file whose map is current. Downloads are tagged with it so the receivers
	 * can tell whether a later broadcast belongs to the current cache.
	 */
	String currentFileName = "";
	/**
	 * An empty or null value means no load is running; it is cleared when the loader reports back,
	 * when the loader receiver is registered and in onDestroy.
	 */
	private String loadingFileName;
	/**
	 * An empty or null value means no save is running; while it is set, startLoading defers new
	 * loads.
	 */
	private String savingFileName;
	/**
	 * File whose load was deferred because a save was in flight; empty when nothing is waiting.
	 */
	private String pendingFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URLs with a download in flight, used to drop duplicate requests. The set is made on first
	 * use and reset to null each time it empties.
	 */
	private Set<String> pendingUrls;
	/**
	 * Optional extra listener that receives each status change after the local broadcast has been
	 * sent.
	 */
	private CacheStatusListener listener;

	/**
	 * Set in onCreate. Every broadcast and receiver registration in this class goes through this
	 * in-process manager, so none of these events leave the app.
	 */
	android.support.v4.content.LocalBroadcastManager broadcaster;

	private void addPendingUrl(String url)
	{
		if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<String>();
		pendingUrls.add(url);
	}

	/**
	 * Adds or replaces the registry entry for filename, or removes it when cacheMap is null. A
	 * null or empty name is ignored, so no map is registered without a name.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps == null) return;
		if (cacheMap != null)
		{
			cacheMaps.put(filename, cacheMap);
		}
		else
		{
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before the first registration, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
	}

	/**
	 * Stores true under the key "notfound_" plus the file name in this service's private
	 * preferences, for example "notfound_books" for "books". apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return;
		SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sharedPrefs == null) return;
		SharedPreferences.Editor edit = sharedPrefs.edit();
		if (edit == null) return;
		edit.putBoolean(("notfound_" + fileName), true);
		edit.apply();
	}

	/**
	 * Initial size passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Counts one more active download, then promotes the service to the foreground under the same
	 * notification id that the progress updates later replace.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Does nothing for an empty name or for the file already loading. For example, while "a" is
	 * saving, startLoading("b") only stores "b" as pending; the saver's reply for "a" clears
	 * savingFileName and calls this again, and that second call starts the loader.
	 */
	final void startLoading(String filename)
	{
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) return;
		// A load requested while a save is in flight waits for that save to finish.
		if (savingFileName != null && savingFileName.length() > 0)
		{
			pendingFileName = filename;
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mr.tda.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);
		// When this call starts the deferred file, the wait is over and the pending name is
		// cleared.
		if (filename.equals(pendingFileName)) pendingFileName = "";
	}

	/**
	 * Does nothing for an empty name, a null map, or a name already being saved. The intent
	 * carries only the file name, so the map is registered under that name first to make it
	 * reachable through getCacheMap. ContextCompat starts it as a foreground service on Android O
	 * and later.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cacheMap);
		intent.putExtra("com.mr.tda.extra.FILENAME", filename);
		savingFileName = filename;
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * For example, a change at 1000 ms after a save confirmed at 900 ms gives true; a SAVED reply
	 * stamped at 1200 ms makes it false again until the next change.
	 */
	private boolean hasChangedSinceSave()
	{
		return (this.lastChangeTime > this.lastSaveTime);
	}

	/**
	 * Saves the current map under currentFileName only when something changed since the last
	 * confirmed save.
	 */
	private void saveIfChanged()
	{
		if (!hasChangedSinceSave()) return;
		startSaving(currentFileName, cacheMap);
	}

	/**
	 * Turns the map's file-deletion reports into a DELETED broadcast on success, or into an ERROR
	 * broadcast with a localized message naming the path on failure.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
	{
		@Override
		public final void onFileDeleted(String url, String filePath, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(url, filePath);
			}
			else
			{
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Starting map, so the service has one before any cache is selected; its status listener is
	 * attached in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * Attached to the current map. Each status change stamps lastChangeTime, which is what lets
	 * saveIfChanged and ONLY_IF_CHANGED saves go ahead; it then broadcasts the status name and
	 * file and passes the change to the optional listener.
	 */
	private CacheStatusListener broadcastListener = new CacheStatusListener()
	{
		@Override
		public final void onStatusChanged(String file, CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mr.tda.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mr.tda.extra.STATUS", status.name());
			intent.putExtra("com.mr.tda.extra.FILE", file);
			broadcaster.sendBroadcast(intent);
			if (listener != null)
			{
				listener.onStatusChanged(file, status);
			}
		}
	};

	final void broadcastErrorMessage(String uri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mr.tda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mr.tda.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mr.tda.extra.FILE", uri);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * ERROR broadcast with an empty FILE and no message, used when the failure comes without text.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mr.tda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mr.tda.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * LOADED and CANCELLED carry the cache file name under FILENAME, while the download-related
	 * broadcasts below carry FROM_URI and TO_PATH.
	 */
	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mr.tda.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mr.tda.extra.FILENAME", file);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mr.tda.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mr.tda.extra.FILENAME", file);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mr.tda.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mr.tda.extra.FROM_URI", fromUri);
		intent.putExtra("com.mr.tda.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mr.tda.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mr.tda.extra.FROM_URI", fromUri);
		intent.putExtra("com.mr.tda.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sent when download finds the file already on disk and no overwrite was asked for.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mr.tda.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mr.tda.extra.FROM_URI", fromUri);
		intent.putExtra("com.mr.tda.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Makes fileName the current cache. If no map is registered under it, a fresh map becomes
	 * current, is registered and the loader is started; the loader's LOADED reply for this same
	 * name calls back here with clear set. If a map is registered, it takes this service's
	 * listeners. When clear is set and it is a different object, it first takes in the entries of
	 * the map being replaced. currentFileName is updated in both cases.
	 */
	final void selectCache(String fileName, boolean clear)
	{
		AudioCacheMap newCacheMap = getCacheMap(fileName);
		if (newCacheMap == null)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			cacheMap.statusListener = broadcastListener;
			registerCacheMap(fileName, cacheMap);
			startLoading(fileName);
		}
		else
		{
			newCacheMap.cacheMapListener = mapListener;
			newCacheMap.statusListener = broadcastListener;
			if (clear && cacheMap != null && newCacheMap != cacheMap)
			{
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Saves the current map under the given name, which need not be currentFileName.
	 */
	final void saveCache(String fileName)
	{
		startSaving(fileName, cacheMap);
	}

	/**
	 * Listens for every FileDownloader broadcast; the receiver itself filters by cache file name
	 * and URL.
	 */
	private FileDownloaderReceiver addDownloaderReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mr.tda.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mr.tda.FileDownloader.broadcast.DOWNLOADING");
		filter.addAction("com.mr.tda.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.mr.tda.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mr.tda.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		FileDownloaderReceiver receiver = new FileDownloaderReceiver();
		if (receiver != null)
		{
			broadcaster.registerReceiver(receiver, filter);
		}
		return receiver;
	}

	/**
	 * Builds the notification once and reuses it, so progress updates only change text and
	 * progress on the same builder. The "audio_cache" channel it names is created in onCreate on
	 * Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private AudioCacheSaverReceiver addSaverReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mr.tda.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.mr.tda.AudioCacheSaver.broadcast.CANCELLED");
		filter.addAction("com.mr.tda.AudioCacheSaver.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		AudioCacheSaverReceiver receiver = new AudioCacheSaverReceiver();
		if (receiver != null)
		{
			broadcaster.registerReceiver(receiver, filter);
			// A newly registered saver receiver starts with no save counted as in flight.
			savingFileName = "";
		}
		return receiver;
	}

	private AudioCacheLoaderReceiver addLoaderReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mr.tda.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("com.mr.tda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction("com.mr.tda.AudioCacheLoader.broadcast.CANCELLED");
		filter.addAction("com.mr.tda.AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		AudioCacheLoaderReceiver receiver = new AudioCacheLoaderReceiver();
		if (receiver != null)
		{
			broadcaster.registerReceiver(receiver, filter);
			// Likewise, no load is counted as in flight once the loader receiver is registered.
			loadingFileName = "";
		}
		return receiver;
	}

	/**
	 * The updater reports on downloads whose cache file was not current when they finished.
	 */
	private AudioCacheUpdaterReceiver addUpdaterReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mr.tda.AudioCacheUpdater.broadcast.SAVED");
		filter.addAction("com.mr.tda.AudioCacheUpdater.broadcast.CANCELLED");
		filter.addAction("com.mr.tda.AudioCacheUpdater.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		AudioCacheUpdaterReceiver receiver = new AudioCacheUpdaterReceiver();
		if (receiver != null)
		{
			broadcaster.registerReceiver(receiver, filter);
		}
		return receiver;
	}

	// Methods
	public final boolean queueDownload(String url)
	{
		// Queues url with no overwrite, no autoplay and no autoplay intent.
		return download(url, false, false, null);
	}

	final boolean isPending(String uri)
	{
		// True only while uri is tracked as an in-flight download.
		return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
	}

	/**
	 * Returns true when the URL is already in flight, when it is cached and its file exists
	 * (status set to READY and ALREADY_IN_CACHE sent), or when a new download starts. Returns
	 * false for a missing map, an empty URL or no connectivity. With overwriteCache the on-disk
	 * check is skipped; a cached entry whose file is gone also falls through to a fresh download.
	 */
	public final boolean download(String from, boolean overwriteCache, boolean autoplay, PendingIntent autoplayPendingIntent)
	{
		if (isPending(from)) return true;
		if (cacheMap == null || from == null || from.length() <= 0) return false;
		if (!overwriteCache) if (cacheMap.isCached(from))
		{
			String path = cacheMap.getFilePath(from);
			File file = new File(path);
			if (file.exists())
			{
				cacheMap.setStatus(from, CacheStatus.READY);
				broadcastAlreadyInCache(from, path);
				return true;
			}
		}
		// An offline request fails before any state changes, so the item keeps its earlier status.
		if (!ConnectivityChecker.isConnected()) return false;
		cacheMap.setStatus(from, CacheStatus.QUEUED);
		// Creates the cache directory and records the partial path before the downloader is
		// started.
		File audioCacheDirectory = new File(cacheMap.getDirectory());
		audioCacheDirectory.mkdirs();
		String partialPath = cacheMap.makePartialPath(from);
		cacheMap.setPartialPath(from, partialPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mr.tda.extra.FROM_URI", from);
		intent.putExtra("com.mr.tda.extra.TO_PATH", cacheMap.getFilePath(from));
		intent.putExtra("com.mr.tda.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mr.tda.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache that is current now. If another cache becomes current
		// before it finishes, FileDownloaderReceiver passes the result to AudioCacheUpdater.
		intent.putExtra("com.mr.tda.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.mr.tda.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayPendingIntent != null) intent.putExtra("com.mr.tda.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
		intent.putExtra("com.mr.tda.extra.OVERWRITE", overwriteCache);
		// Lists text/html as a response type the downloader should not accept.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mr.tda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// Each accepted download adds to activeDownloads through startForegroundNotification; the
		// receivers take it away again when the URL leaves pendingUrls.
		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder.setContentText("").build();
		startForegroundNotification(notification);
		startService(intent);
		addPendingUrl(from);
		return true;
	}

	public final String getCacheDirectory()
	{
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}

	public final void setItemFlag(String from, boolean flag)
	{
		if (cacheMap == null) return;
		cacheMap.setDownloaded(from, flag);
	}

	public final boolean deleteItem(final String from)
	{
		// Returns false without deleting when the map is missing, the URL is empty, the device is
		// offline or the URL is not cached. Returns true otherwise, including when the item has no
		// file path.
		if (cacheMap == null || from == null || from.length() <= 0 || !ConnectivityChecker.isConnected() || !cacheMap.isCached(from)) return false;
		final String path = cacheMap.getFilePath(from);
		if (path == null || path.length() <= 0) return true;
		File file = new File(path);
		// An existing file is deleted on a background FileDeleteTask whose callback resets the
		// item or broadcasts an error. A file already gone is reset at once, with no DELETED
		// broadcast.
		if (file.exists())
		{
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public final void onComplete(boolean success)
				{
					if (success)
					{
						cacheMap.setDownloaded(from, false);
						cacheMap.setStatus(from, CacheStatus.READY);
						broadcastDeleted(from, path);
					}
					else
					{
						broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			task.execute(path);
		}
		else
		{
			cacheMap.setDownloaded(from, false);
			cacheMap.setStatus(from, CacheStatus.READY);
		}
		return true;
	}

	public final void setStatus(String uri, CacheItem.CacheStatus status)
	{
		if (cacheMap == null) return;
		cacheMap.setStatus(uri, status);
	}

	public final void setStatusWithProgress(String uri, int bytes, CacheItem.CacheStatus status)
	{
		if (cacheMap == null) return;
		cacheMap.setStatusWithProgress(uri, bytes, status);
	}

	public final void setProgress2(String uri, int bytes)
	{
		if (cacheMap == null) return;
		// Records a byte count for uri in the current map.
		cacheMap.setProgress(uri, bytes);
	}

	public final String getPartialPath(String uri)
	{
		return (cacheMap != null) ? cacheMap.getPartialPath(uri) : "";
	}

	public final String getFilePath(String uri)
	{
		return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
	}

	public final boolean isCached(String uri)
	{
		return (cacheMap != null) && cacheMap.isCached(uri);
	}

	public final boolean containsItem(String uri)
	{
		return (cacheMap != null) && cacheMap.containsItem(uri);
	}

	public final CacheItem getItem(String uri)
	{
		// Gives CacheItem.empty() instead of null when no map is set.
		return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
	}

	// Overrides
	@Override
	public IBinder onBind(Intent paramIntent)
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the broadcaster before anything can broadcast, and creates the low-importance,
	 * silent "audio_cache" channel on Android O and later. It then replaces a missing or EMPTY map
	 * with a fresh one, attaches the status listener and registers each receiver once.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		cacheMap.statusListener = broadcastListener;
		if (downloaderReceiver == null) downloaderReceiver = addDownloaderReceiver();
		if (saverReceiver == null) saverReceiver = addSaverReceiver();
		if (loaderReceiver == null) loaderReceiver = addLoaderReceiver();
		if (updaterReceiver == null) updaterReceiver = addUpdaterReceiver();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no worker reply changes the map during shutdown.
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.cacheMapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Handles the request named by the intent action; START only brings the service up. Every path
	 * returns START_NOT_STICKY, so the system does not recreate the service with a null intent
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent paramIntent, int flags, int startId)
	{
		String argument;
		String action = paramIntent.getAction();
		if (action.equals("com.mr.tda.AudioCache.action.START")) return Service.START_NOT_STICKY;
		if (action.equals("com.mr.tda.AudioCache.action.SAVE_CACHE"))
		{
			argument = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
			// With no FILENAME extra, the current cache name is used. ONLY_IF_CHANGED skips the
			// save unless a change is newer than the last save.
			if ((argument == null || argument.length() == 0) && currentFileName != null && currentFileName.length() > 0) argument = currentFileName;
			if (!paramIntent.getBooleanExtra("com.mr.tda.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) saveCache(argument);
		}
		else if (action.equals("com.mr.tda.AudioCache.action.LOAD_CACHE"))
		{
			argument = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
			// Falls back to the current cache name the same way; startLoading still ignores a name
			// that is empty or already loading.
			if ((argument == null || argument.length() == 0) && currentFileName != null && currentFileName.length() > 0) argument = currentFileName;
			startLoading(argument);
		}
		else if (action.equals("com.mr.tda.AudioCache.action.DOWNLOAD"))
		{
			argument = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
			boolean overwriteCache = paramIntent.getBooleanExtra("com.mr.tda.extra.OVERWRITE", false);
			boolean autoplay = paramIntent.getBooleanExtra("com.mr.tda.extra.AUTOPLAY", false);
			PendingIntent autoplayPendingIntent = paramIntent.getParcelableExtra("com.mr.tda.extra.AUTOPLAY_INTENT");
			// The same checks and results as a direct call to download apply; the return value is
			// dropped here.
			download(argument, overwriteCache, autoplay, autoplayPendingIntent);
		}
		else if (action.equals("com.mr.tda.AudioCache.action.DELETE"))
		{
			argument = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
			deleteItem(argument);
		}
		else if (action.equals("com.mr.tda.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent paramIntent)
	{
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	/**
	 * Handles the loader's replies. Only replies for the file being loaded, or merge requests,
	 * change state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent paramIntent)
		{
			String action = paramIntent.getAction();
			if ("com.mr.tda.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0) return;
				boolean mergeAndDelete = paramIntent.getBooleanExtra("com.mr.tda.extra.MERGE_AND_DELETE", false);
				// Merge request: the loaded file's entries are folded into the current cache
				// instead of replacing it.
				if (mergeAndDelete)
				{
					boolean wasMarked = false;
					// Only a file other than the current one is merged. Its registered map takes
					// in the current map's entries, becomes current and is registered under
					// currentFileName, so later lookups by the current name find the merged map.
					if (fileName.length() > 0 && !fileName.equals(currentFileName))
					{
						AudioCacheMap aCache = getCacheMap(fileName);
						if (aCache != null)
						{
							if (aCache != null)
							{
								aCache.cacheMapListener = mapListener;
								aCache.statusListener = broadcastListener;
								if (aCache != cacheMap && cacheMap != null)
								{
									aCache.mergeFrom(cacheMap);
								}
								cacheMap = aCache;
								registerCacheMap(currentFileName, cacheMap);
							}
							// The merged source file in app-private storage is deleted in the
							// background with an empty callback. Its name is then flagged as not
							// found in preferences and dropped from the registry.
							File file = getFileStreamPath(fileName);
							String filePath = file.getAbsolutePath();
							if (file.exists())
							{
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public final void onComplete(boolean success)
									{
									}
								});
								deleteTask.execute(filePath);
							}
							markNotFound(AudioCacheService.this, fileName);
							if (fileName.length() > 0 && cacheMaps != null)
							{
								cacheMaps.remove(fileName);
							}
							wasMarked = true;
						}
					}
					// Stamping lastChangeTime makes the next saveIfChanged write the merged map.
					if (wasMarked)
					{
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				}
				else if (fileName.equals(currentFileName))
				{
					// The load of the current file finished: selectCache with clear takes the
					// registered map, first adding the entries the placeholder map collected in
					// the meantime. It then clears the pending and loading names.
					selectCache(fileName, true);
					if (fileName.equals(pendingFileName)) pendingFileName = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFileName = "";
				}
				else if (fileName.equals(loadingFileName))
				{
					// A load of another file finished: it is announced and the loading state
					// cleared, while the current map stays as it is.
					broadcastLoaded(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.mr.tda.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
				// Cancels and errors are reported only for the file being loaded; late replies for
				// other files are ignored.
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				broadcastCancelled(fileName);
				loadingFileName = "";
			}
			else if ("com.mr.tda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
				boolean mergeAndDelete = paramIntent.getBooleanExtra("com.mr.tda.extra.MERGE_AND_DELETE", false);
				// For a merge request, a missing file is only flagged in preferences and the load
				// state is left alone.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName == null || !fileName.equals(loadingFileName)) return;
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.mr.tda.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
				boolean mergeAndDelete = paramIntent.getBooleanExtra("com.mr.tda.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are dropped without a broadcast.
				if (mergeAndDelete) return;
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				broadcastError();
				loadingFileName = "";
			}
		}
	}

	/**
	 * Every reply for the file being saved clears savingFileName and starts any load that
	 * startLoading deferred. Only SAVED moves lastSaveTime forward, so after a cancel or error the
	 * map still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent paramIntent)
		{
			String action = paramIntent.getAction();
			if ("com.mr.tda.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
				// Replies for a name other than the one being saved are ignored.
				if (fileName == null || !fileName.equals(savingFileName)) return;
				lastSaveTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction("com.mr.tda.AudioCache.broadcast.SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mr.tda.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					startLoading(pendingFileName);
					pendingFileName = "";
				}
			}
			else if ("com.mr.tda.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastCancelled(fileName);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					startLoading(pendingFileName);
					pendingFileName = "";
				}
			}
			else if ("com.mr.tda.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = paramIntent.getStringExtra("com.mr.tda.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					startLoading(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results for downloads whose cache was not current. Only URLs still tracked as
	 * pending count down activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent paramIntent)
		{
			String action = paramIntent.getAction();
			if ("com.mr.tda.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = paramIntent.getStringExtra("com.mr.tda.extra.KEY");
				if (key == null || key.length() <= 0) return;
				String path = paramIntent.getStringExtra("com.mr.tda.extra.PATH");

				boolean autoplay = paramIntent.getBooleanExtra("com.mr.tda.extra.AUTOPLAY", false);
				if (autoplay)
				{
					PendingIntent autoplayPendingIntent = paramIntent.getParcelableExtra("com.mr.tda.extra.AUTOPLAY_INTENT");
					if (autoplayPendingIntent != null)
					{
						try
						{
							autoplayPendingIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}

				// A URL that is not pending still gets a DOWNLOADED broadcast but leaves the count
				// unchanged.
				if (isPending(key))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					// For example, with two downloads the first end goes 2 to 1 and keeps the
					// foreground; the second goes 1 to 0, saves if changed and removes the
					// notification.
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return;
				}
				else
				{
					broadcastDownloaded(key, path);
				}
			}
			else if ("com.mr.tda.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = paramIntent.getStringExtra("com.mr.tda.extra.KEY");
				if (key == null || key.length() <= 0) return;
				// Cancels and errors for untracked URLs change nothing.
				if (!isPending(key)) return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty())
					{
						pendingUrls = null;
					}
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}
			else if ("com.mr.tda.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = paramIntent.getStringExtra("com.mr.tda.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (!isPending(key)) return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty())
					{
						pendingUrls = null;
					}
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Handles the downloader's broadcasts. Each branch ignores a URL unless it belongs to the
	 * current cache file or the current map already holds it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent paramIntent)
		{
			boolean currentFile;
			String action = paramIntent.getAction();
			String audioCacheFilename = paramIntent.getStringExtra("com.mr.tda.extra.AUDIO_CACHE_FILENAME");
			// True only when the broadcast's cache name equals currentFileName. A download started
			// under "a" that reports after "b" became current gives false.
			boolean isCurrentCache = !(audioCacheFilename == null || !audioCacheFilename.equals(currentFileName));
			if ("com.mr.tda.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (!isCurrentCache && !cacheMap.containsItem(key)) return; // current cache file, or current cache mapping contains item
				String toPath = paramIntent.getStringExtra("com.mr.tda.extra.TO_PATH");
				cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
				// Adding the URL here also tracks downloads that were not started through
				// download.
				addPendingUrl(key);
				Intent intent = new Intent();
				intent.setAction("com.mr.tda.AudioCache.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mr.tda.extra.FROM_URI", key);
				intent.putExtra("com.mr.tda.extra.TO_PATH", toPath);
				broadcaster.sendBroadcast(intent);
			}
			if ("com.mr.tda.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// Updates the current map only when the result belongs to it; a result for another
				// cache is still sent on to the updater below.
				if (isCurrentCache || cacheMap.containsItem(key))
				{
					String toPath = paramIntent.getStringExtra("com.mr.tda.extra.TO_PATH");
					cacheMap.setDownloaded(key, true);
					cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
					boolean autoplay = paramIntent.getBooleanExtra("com.mr.tda.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayPendingIntent = paramIntent.getParcelableExtra("com.mr.tda.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null)
						{
							try
							{
								autoplayPendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Counts down when the download belongs to the current cache or is pending. A
					// download for another cache that is not pending does not change the count.
					boolean isPending = !(!isCurrentCache && !isPending(key));
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					broadcastDownloaded(key, toPath);
					if (isPending)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Result for a different cache file: it goes to AudioCacheUpdater with all the
				// original extras plus the cache name, KEY and PATH, and all three must be
				// non-empty. The updater's reply reaches AudioCacheUpdaterReceiver.
				if (!isCurrentCache)
				{
					// not the current cache file: invoke updater
					String fromUri = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
					String toPath = paramIntent.getStringExtra("com.mr.tda.extra.TO_PATH");
					if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
					{
						Intent updaterIntent = new Intent("com.mr.tda.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (paramIntent != null) updaterIntent.putExtras(paramIntent.getExtras());
						updaterIntent.putExtra("com.mr.tda.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.mr.tda.extra.KEY", fromUri);
						updaterIntent.putExtra("com.mr.tda.extra.PATH", toPath);
						android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			else if ("com.mr.tda.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (!isCurrentCache && !cacheMap.containsItem(key)) return; // current cache file, or current cache mapping contains item
				long progress = paramIntent.getLongExtra("com.mr.tda.extra.PROGRESS_BYTES", 0);
				long total = paramIntent.getLongExtra("com.mr.tda.extra.TOTAL_BYTES", 0);
				String toPath = paramIntent.getStringExtra("com.mr.tda.extra.TO_PATH");
				String truncated = "";
				if (toPath != null)
				{
					// Keeps only the last path segment, for example "/cache/a.mp3" becomes
					// "a.mp3". It tries '/' and then '\', and falls back to the whole path.
					int divider = toPath.lastIndexOf('/');
					if (divider < 0) divider = toPath.lastIndexOf('\\');
					truncated = (divider >= 0) ? toPath.substring(divider + 1) : toPath;
				}
				// Total and progress are cast to int for the notification, which replaces the
				// foreground one under the same id.
				Notification notification = getNotificationBuilder().setContentText(truncated).setProgress((int) total, (int) progress, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.mr.tda.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (!isCurrentCache && !cacheMap.containsItem(key)) return; // current cache file, or current cache mapping contains item
				// The status is set even when the count is not touched.
				cacheMap.setStatus(key, CacheStatus.CANCELLED);
				// Same counting rule as for DOWNLOADED: only downloads for the current cache or
				// pending URLs count down.
				currentFile = !(!isCurrentCache && !isPending(key));
				if (!currentFile) return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) pendingUrls = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if ("com.mr.tda.FileDownloader.broadcast.ERROR".equals(action))
			{

				String key = paramIntent.getStringExtra("com.mr.tda.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (!isCurrentCache && !cacheMap.containsItem(key)) return; // current cache file, or current cache mapping contains item
				cacheMap.setStatus(key, CacheStatus.ERROR);
				// Sends the downloader's message when there is one, and otherwise a plain ERROR
				// broadcast.
				String errorMessage = paramIntent.getStringExtra("com.mr.tda.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					broadcastErrorMessage(key, errorMessage);
				}
				else
				{
					broadcastError();
				}
				currentFile = !(!isCurrentCache && !isPending(key));
				if (!currentFile) return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) pendingUrls = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
}
