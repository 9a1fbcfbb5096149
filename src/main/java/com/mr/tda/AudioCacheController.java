/*
 * Declares the calls a bound client makes to queue or start a download, find where a URL's file or
 * partial download lives, and ask whether it is cached. The same interface lets it change an
 * item's flag, status and progress, all keyed by the URL string.
 */
package com.mr.tda;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call on it.
 */
public interface AudioCacheController
{
	boolean queueDownload(String url);

	boolean download(String from, boolean overwriteCache, boolean autoplay, PendingIntent autoplayPendingIntent);

	String getCacheDirectory();

	void setItemFlag(String from, boolean flag);

	boolean deleteItem(String from);

	void setStatus(String uri, CacheItem.CacheStatus status);

	void setStatusWithProgress(String uri, int bytes, CacheItem.CacheStatus status);

	void setProgress2(String uri, int bytes);

	String getPartialPath(String uri);

	String getFilePath(String uri);

	boolean isCached(String uri);

	boolean containsItem(String uri);

	CacheItem getItem(String uri);
}
