/*
 * Keeps the last reported state of one baby unit: link type, video resource, battery, supported
 * features and its shared settings. Each update copies only the keys present in the message and
 * keeps the old value for the rest, so a partial message never resets a field.
 */
package pl.beltavia.babymonitor;

import org.json.JSONObject;

/** A baby unit as it last reported itself (message 3). */
public class ConnectedDevice {
    public final SharedConfig sharedConfig;
    public boolean localConnection;
    /** 100 is the HD stream. */
    public int resourceId;
    public int batteryLevel;
    public boolean batteryCharging;
    private boolean nightVisionSupported;
    private boolean lightModeSupported;
    private boolean lullabySupported;

    public ConnectedDevice(String deviceId) {
        sharedConfig = new SharedConfig(deviceId);
    }

    /**
     * The same message also goes to sharedConfig, so one message 3 refreshes both the unit's
     * status and its settings.
     */
    public void update(JSONObject data) {
        localConnection = data.optBoolean("localConnection", localConnection);
        resourceId = data.optInt("resourceId", resourceId);
        batteryLevel = data.optInt("batteryLevel", batteryLevel);
        batteryCharging = data.optBoolean("batteryCharging", batteryCharging);
        nightVisionSupported = data.optBoolean("nightVisionSupported", nightVisionSupported);
        lightModeSupported = data.optBoolean("lightModeSupported", lightModeSupported);
        lullabySupported = data.optBoolean("lullabySupported", lullabySupported);
        sharedConfig.update(data);
    }

    public boolean isNightVisionSupported() {
        return nightVisionSupported;
    }

    public boolean isLightModeSupported() {
        return lightModeSupported;
    }

    public boolean isLullabySupported() {
        return lullabySupported;
    }
}
