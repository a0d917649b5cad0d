/*
 * Mirrors one unit's shared settings: update reads them from unit messages 2 and 3, and toMap
 * turns them into the full set that ParentsMode edits and sends back.
 */
package pl.beltavia.babymonitor;

import org.json.JSONObject;

import java.util.HashMap;

/** The baby unit's settings, which both phones share. */
public class SharedConfig {
    public final String deviceId;
    public String babyName = "";
    /**
     * A new record starts with the light off, nothing playing and night vision off until the unit
     * reports.
     */
    public int lightMode = LocalConfig.LIGHT_OFF;
    public boolean playLullaby;
    public boolean playNoise;
    /** 0 when none plays, else the id of the unit's own recording that plays. */
    public int playOwnLullaby;
    public boolean nightVision;

    public SharedConfig(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Takes what the unit reports; a value it leaves out stays as it was. */
    public void update(JSONObject data) {
        babyName = data.optString("babyName", babyName);
        lightMode = data.optInt("lightMode", lightMode);
        playLullaby = data.optBoolean("playLullaby", playLullaby);
        playNoise = data.optBoolean("playNoise", playNoise);
        playOwnLullaby = data.optInt("playOwnLullaby", playOwnLullaby);
        nightVision = data.optBoolean("nightVision", nightVision);
    }

    /**
     * Builds a new map on each call, deviceId included, so callers can change it without touching
     * these fields.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceId", deviceId);
        map.put("babyName", babyName);
        map.put("lightMode", lightMode);
        map.put("playLullaby", playLullaby);
        map.put("playNoise", playNoise);
        map.put("playOwnLullaby", playOwnLullaby);
        map.put("nightVision", nightVision);
        return map;
    }
}
