/*
 * Computes once, when the class loads, whether the device runs below API 11.
 */
package garriRel.ContentCenter.APIVersion;

import android.os.Build;

public class AndroidVersion {

	/**
	 * True before Android 3.0 (API 11).
	 */
	public static final boolean lessThan3x = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

}
