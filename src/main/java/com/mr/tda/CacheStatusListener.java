/*
 * Called by AudioCacheMap.setStatus with the URL and new status, under the map's lock.
 */
package com.mr.tda;

public interface CacheStatusListener
{
	void onStatusChanged(String file, CacheItem.CacheStatus status);
}
