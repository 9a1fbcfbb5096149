/*
 * Keeps connectivity in a static volatile flag. onReceive rewrites it from ConnectivityManager's
 * active network on each broadcast, and isConnected reads it from any thread.
 */
package com.mr.tda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Declared in the manifest for android.net.conn.CONNECTIVITY_CHANGE: records whether the active
 * network is connected, so that it can be asked without a Context. Until it has heard a change it
 * answers connected.
 */
public class ConnectivityChecker extends BroadcastReceiver
{
	private static volatile boolean connected = true;

	static boolean isConnected()
	{
		return connected;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the answer is false; a network still connecting also gives false.
		connected = (network != null && network.isConnected());
	}
}
