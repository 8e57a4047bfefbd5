package garriRel.Helper;

import android.content.Context;

/**
 * Gives the library the application's context, which the app hands in at its start.
 */
public class UniversalGetter {
	private static Context context = null;

	public static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	public static Context getContext() {
		return context;
	}
}
