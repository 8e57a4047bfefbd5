package team.vc.nqnews;

import android.provider.Settings;

/**
 * The app as the tests start it: on a device, which always has an ANDROID_ID before any app
 * starts. Robolectric's System table does not hand moved names on to the Secure table as a device
 * does, so the id is in both.
 */
public class TestVNPApplication extends VNPApplication {

    public static final String DEVICE_ID = "9774d56d682e549c";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Settings.System.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        super.onCreate();
    }
}
