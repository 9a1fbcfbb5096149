/*
 * A plain mutable record that AudioCacheMap creates, changes and stores field by field in its save
 * and load.
 */
package com.mr.tda;

/**
 * What the cache knows of one URL: its status, whether its file is downloaded, where the partial
 * download goes and how many bytes of it have arrived.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * A new item is READY, not downloaded, with an empty partial path and zero progress.
	 */
	public CacheStatus status = CacheStatus.READY;
	public boolean downloaded;
	public String partialPath = "";
	public int progress;

	/**
	 * The item answered for a URL the cache holds nothing on.
	 */
	public static CacheItem empty()
	{
		// A new instance on each call, so one caller's changes never affect another's.
		return new CacheItem();
	}
}
