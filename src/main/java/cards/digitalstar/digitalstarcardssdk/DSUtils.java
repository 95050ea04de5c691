/*
 * Supplies device and SDK identifiers: the Android secure-settings ANDROID_ID as the device ID,
 * and a fixed SDK version string.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.content.Context;
import android.provider.Settings;

public class DSUtils {
    public static String generateDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionCode() {
        return "2.04.18";
    }
}
