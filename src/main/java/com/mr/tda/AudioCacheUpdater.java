/*
 * Marks one URL as downloaded in a named cache file. It uses the map AudioCacheService holds under
 * that name, or else reads the file, or else starts an empty map when the file is missing. It then
 * sets the item downloaded with status DOWNLOADED and writes the whole map back. Like
 * AudioCacheSaver it runs in the foreground from onCreate, and the broadcast copies every request
 * extra so receivers get KEY and the file name back.
 */
package com.mr.tda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mr.tda.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in its own cache file (AUDIO_CACHE_FILENAME) when that
 * is no longer the current one, and answers com.mr.tda.AudioCacheUpdater.broadcast.SAVED, ERROR or
 * CANCELLED with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startSavingForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mr.tda.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mr.tda.extra.KEY");
		String result = "CANCELLED";
		if (!cancelled) try
		{
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			// Using the registered map when there is one puts the change in memory too, and the
			// saved file keeps that map's other items.
			if (cacheMap == null) try
			{
				cacheMap = AudioCacheMap.load(this, fileName);
			}
			catch (FileNotFoundException e)
			{
				// A missing file is not an error: the new map holds only this item once saved.
				cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			cacheMap.setDownloaded(key, true);
			// On a registered map this may call its statusListener; a map just loaded or created
			// has none.
			cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
			cacheMap.save(this, fileName);
			result = "SAVED";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// An IllegalArgumentException here comes from a bad status name in the file, which the
			// load hit before save could run, so the file is left unchanged.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mr.tda.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
