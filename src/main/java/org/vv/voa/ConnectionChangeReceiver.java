package org.vv.voa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by DownloadService for ConnectivityManager.CONNECTIVITY_ACTION. It hands the network
 * state on as the broadcast MainActivity.NetworkReceiver listens for: action
 * org.vv.intent.action.NETWORK_RECEIVER with the boolean extra "network".
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean network = networkInfo != null && networkInfo.isConnected();
		Intent it = new Intent("org.vv.intent.action.NETWORK_RECEIVER");
		it.putExtra("network", network);
		context.sendBroadcast(it);
	}
}
