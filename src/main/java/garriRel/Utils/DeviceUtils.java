/*
 * Returns the device id held by APIManager's shared instance.
 */
package garriRel.Utils;

import garriRel.Networking.APIManager;

public class DeviceUtils {

	public static String getDeviceID() {
		return APIManager.getInstance().getId();
	}
}
