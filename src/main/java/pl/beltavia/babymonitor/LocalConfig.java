/*
 * Loads this phone's sound, screen and flash switches from the default preferences when
 * constructed, and writes them back only when save is called, so changed fields live only in
 * memory until then. Defaults give audio on and every other switch off. The helpers decide what
 * the parents screen may show from billing state and link type.
 */
package pl.beltavia.babymonitor;

import android.content.SharedPreferences;

/** This phone's settings, kept in the app's default preferences. */
public class LocalConfig {
    /**
     * Light modes, as stored in SharedConfig.lightMode, where LIGHT_OFF is also the default.
     */
    public static final int LIGHT_OFF = 1;
    public static final int LIGHT_SCREEN = 2;
    public static final int LIGHT_FLASH = 3;
    public static final int LULLABY_SONG = 1;
    public static final int LULLABY_NOISE = 2;

    public boolean muteSoundEnabled;
    public boolean enableAudio;
    public boolean keepParentScreenOn;
    public boolean flashOnNoise;
    public boolean audioOnNoise;

    public LocalConfig() {
        SharedPreferences preferences = Utils.getDefaultPreferences();
        muteSoundEnabled = preferences.getBoolean("muteSoundEnabled", false);
        enableAudio = preferences.getBoolean("enableAudio", true);
        keepParentScreenOn = preferences.getBoolean("keepParentScreenOn", false);
        flashOnNoise = preferences.getBoolean("flashOnNoise", false);
        audioOnNoise = preferences.getBoolean("audioOnNoise", false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after save already sees the new values.
     */
    public void save() {
        Utils.getDefaultPreferences().edit()
                .putBoolean("muteSoundEnabled", muteSoundEnabled)
                .putBoolean("enableAudio", enableAudio)
                .putBoolean("keepParentScreenOn", keepParentScreenOn)
                .putBoolean("flashOnNoise", flashOnNoise)
                .putBoolean("audioOnNoise", audioOnNoise)
                .apply();
    }

    /** The quality changes only on a remote link, so the SD/HD button shows only there. */
    public boolean isSdHdButtonVisible(boolean hasDevice, boolean localConnection) {
        return hasDevice && !localConnection;
    }

    public boolean isPremiumOrTrial() {
        return Billing.isPurchasedOrTrial();
    }

    /** An unpaid user's alerts are blocked while the soft trial, read from billing, is on. */
    public boolean isSoftTrialMessageBlocked(int softTrialState) {
        return softTrialState == ParentsMode.SOFT_TRIAL_ON;
    }
}
