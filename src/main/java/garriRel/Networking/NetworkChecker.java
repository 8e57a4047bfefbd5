/*
 * Lazily created singleton that reports whether the device has an active, connected network,
 * asking Android's ConnectivityManager through the application context.
 */
package garriRel.Networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import garriRel.Helper.UniversalGetter;

public class NetworkChecker {
	private static NetworkChecker instance = null;

	public static synchronized NetworkChecker getInstance() {
		if (instance == null)
			instance = new NetworkChecker();
		return instance;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) UniversalGetter.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the manager gives null, and that case reads as disconnected.
		return info != null && info.isConnected();
	}
}
