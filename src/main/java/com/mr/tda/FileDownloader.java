/*
 * Handles each request on the worker thread. It opens FROM_URI, rejects non-2xx responses and
 * listed MIME types, and streams the body into TO_PATH plus PARTIAL_SUFFIX. That file is renamed
 * to TO_PATH only when the read finishes without a cancel. onDestroy sets the cancelled flag,
 * which is polled between reads. Every outcome except success deletes the partial file, and each
 * answer carries a copy of the request's extras.
 */
package com.mr.tda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download after another. Every broadcast it answers
 * with, com.mr.tda.FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED, carries the extras it was started with.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread while the worker reads it in the copy loop.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private Intent answer(Intent request, String name)
	{
		// Copying the request's extras lets receivers match each answer to its request by FROM_URI
		// or TO_PATH.
		return new Intent("com.mr.tda.FileDownloader.broadcast." + name).putExtras(request);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String toPath = request.getStringExtra("com.mr.tda.extra.TO_PATH");
		File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
		// Sent before connecting, so even a malformed URL, which throws MalformedURLException (an
		// IOException), is seen as DOWNLOADING then ERROR.
		broadcast(answer(request, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(request.getStringExtra("com.mr.tda.extra.FROM_URI")).openConnection();
			String accept = request.getStringExtra("com.mr.tda.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Codes 200 to 299 pass. A 404, for example, fails with the message "HTTP 404"
			// followed by the server's reason phrase.
			if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.mr.tda.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is compared, trimmed and lower-cased, so list
			// entries must be lower case. "Audio/MPEG; charset=x" is checked as "audio/mpeg".
			if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the length is unknown or too big for an int, so
			// TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long bytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
			{
				byte[] buffer = new byte[65536];
				// Checking cancelled before each read stops the copy within one buffer of a
				// cancel; read returning -1 ends the body. Each 64 KiB buffer read sends one
				// PROGRESS broadcast, so how many arrive depends on chunk sizes.
				for (int count; !cancelled && (count = in.read(buffer)) >= 0; )
				{
					out.write(buffer, 0, count);
					bytes += count;
					broadcast(answer(request, "PROGRESS").putExtra("com.mr.tda.extra.PROGRESS_BYTES", bytes).putExtra("com.mr.tda.extra.TOTAL_BYTES", total));
				}
			}
			// Both streams are closed by now, so the partial file can be deleted or renamed.
			if (cancelled)
			{
				partial.delete();
				broadcast(answer(request, "CANCELLED"));
			}
			else if (partial.renameTo(new File(toPath)))
			{
				broadcast(answer(request, "DOWNLOADED"));
			}
			else
			{
				// A failed rename goes to the catch below, which deletes the partial file.
				throw new IOException("Unable to move " + partial + " to " + toPath);
			}
		}
		catch (IOException e)
		{
			partial.delete();
			// ERROR_MESSAGE may be null for an exception without a message.
			broadcast(answer(request, "ERROR").putExtra("com.mr.tda.extra.ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
