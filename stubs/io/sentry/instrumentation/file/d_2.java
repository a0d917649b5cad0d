package io.sentry.instrumentation.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import pl.beltavia.babymonitor.BabyMonitorApp;

/**
 * Stand-in for the shrunk utility class: U is the time now in ms, e0 shows a short notice, I gives
 * the app's default preferences.
 */
public final class d_2 {
    public static long U() {
        return System.currentTimeMillis();
    }

    public static void e0(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static SharedPreferences I() {
        return PreferenceManager.getDefaultSharedPreferences(BabyMonitorApp.getAppContext());
    }
}
