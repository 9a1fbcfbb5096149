/*
 * Runs each request on the IntentService worker thread, one at a time. A request reads one cache
 * file and gives the map to AudioCacheService only if no cancel came in during the read. It then
 * reports the outcome as a local broadcast whose action ends in the result name.
 */
package com.mr.tda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME) into a new AudioCacheMap, registers it with AudioCacheService and
 * answers com.mr.tda.AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each
 * with FILENAME and the MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker, which is why it is volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mr.tda.extra.FILENAME");
		// The result stays CANCELLED when the service is stopping before or during the read. A map
		// read after a cancel is dropped rather than registered.
		String result = "CANCELLED";
		if (!cancelled) try
		{
			AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName);
			if (!cancelled)
			{
				AudioCacheService.registerCacheMap(fileName, cacheMap);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch sits before the IOException one because FileNotFoundException is a
			// subclass of IOException; a missing file is reported apart from a corrupt one.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from CacheStatus.valueOf in AudioCacheMap.load when a
			// stored status name matches no constant.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mr.tda.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mr.tda.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only passed back to the receiver, as false when the request had
		// none.
		broadcast.putExtra("com.mr.tda.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mr.tda.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
