/*
 * Persists a cache map held in memory. On the worker thread it looks up the map AudioCacheService
 * holds under the requested file name, writes it with AudioCacheMap.save, and broadcasts the
 * outcome. onCreate puts the service in the foreground through startSavingForeground, which
 * AudioCacheUpdater calls as well.
 */
package com.mr.tda;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and answers
 * com.mr.tda.AudioCacheSaver.broadcast.SAVED, ERROR or CANCELLED, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Set on the main thread by onDestroy and read by the worker.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService has to call startForeground itself.
	 */
	static void startSavingForeground(Service service)
	{
		// Called from onCreate, so each service instance enters the foreground once, before its
		// first request is handled.
		service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startSavingForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mr.tda.extra.FILENAME");
		// The lookup comes before the cancel check. With no map the result is ERROR, unless the
		// service is already stopping, in which case it is CANCELLED.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String result = "CANCELLED";
		if (!cancelled)
		{
			result = "ERROR";
			if (cacheMap != null) try
			{
				cacheMap.save(this, fileName);
				// An IOException leaves result at ERROR, which was set before the try; the
				// exception itself goes nowhere else.
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
		}
		Intent broadcast = new Intent("com.mr.tda.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mr.tda.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
