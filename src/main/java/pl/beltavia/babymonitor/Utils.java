/*
 * Static helpers with no state; getDefaultPreferences works only after BabyMonitorApp.onCreate has
 * set the application instance.
 */
package pl.beltavia.babymonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

/** Small helpers: the time now in ms, a short notice, the app's default preferences. */
public final class Utils {
    /**
     * Alert times and the sound window both read the clock through here.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(BabyMonitorApp.getAppContext());
    }
}
