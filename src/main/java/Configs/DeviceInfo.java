package Configs;

import android.util.DisplayMetrics;

import garriRel.Helper.UniversalGetter;

public class DeviceInfo {

    /**
     * @return the size in dp of px pixels on this device's screen
     */
    public static float convertPixelsToDp(float px) {
        DisplayMetrics metrics = UniversalGetter.getContext().getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }
}
