/*
 * Holds the process-wide state: the application object, at most one parents-mode link, this
 * phone's settings loaded on first use, and one device record per baby-unit id. onCreate stores
 * the instance, so the static getters work only once the application has been created.
 */
package pl.beltavia.babymonitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;

public class BabyMonitorApp extends Application {
    public static final int MODE_PARENTS = 2;
    public static BabyMonitorApp instance;
    public ParentsMode parentsMode;
    private LocalConfig localConfig;
    /**
     * Keyed by device id; getDevice creates an entry the first time an id is asked for, so later
     * messages about that unit update the same object.
     */
    private final HashMap<String, ConnectedDevice> devices = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** 0 leaves parents mode and stops its link; MODE_PARENTS starts a new one. */
    public void setMode(int mode) {
        // Stopping first means at most one link runs; calling with MODE_PARENTS while a link runs
        // replaces it with a fresh one.
        if (parentsMode != null) {
            parentsMode.stop();
            parentsMode = null;
        }
        if (mode == MODE_PARENTS) {
            parentsMode = new ParentsMode();
            parentsMode.start();
        }
    }

    /** The baby unit this phone keeps under that id. */
    public ConnectedDevice getDevice(String deviceId) {
        return devices.computeIfAbsent(deviceId, ConnectedDevice::new);
    }

    /** The volume keys act on the stream that plays the monitor's sound. */
    public static void initActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public static LocalConfig getLocalConfig() {
        if (instance.localConfig == null) {
            instance.localConfig = new LocalConfig();
        }
        return instance.localConfig;
    }

    public static Context getAppContext() {
        return instance;
    }
}
