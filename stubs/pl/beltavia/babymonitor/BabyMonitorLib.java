package pl.beltavia.babymonitor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the JNI class of the native monitoring engine, which links this phone with the
 * baby unit and streams its video and sound. Here it keeps what each unit got from parents mode
 * (settings, talk clips) and what the parents side plays (video, sound), and answers as a unit
 * would: a settings change comes back as message 2 with the unit's new settings. Whoever plays
 * the baby unit (the README's start, a test) delivers its messages through deliver.
 */
public final class BabyMonitorLib {
    /** What one baby unit has got and reported. */
    public static final class Unit {
        public final JSONObject config = new JSONObject();
        public final ArrayList<byte[]> talkClips = new ArrayList<>();
    }

    public static final HashMap<String, Unit> units = new HashMap<>();
    public static boolean parentVideo;
    public static boolean parentAudio;
    private static MessageListener receiver;

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void parentVideoEnable(boolean on) {
        parentVideo = on;
    }

    public static void parentAudioEnable(boolean on) {
        parentAudio = on;
    }

    /** Starts (or restarts) the parents side: messages from the units go to the receiver. */
    public static void startParents(MessageListener messageReceiver) {
        receiver = messageReceiver;
    }

    public static void stopParents() {
        receiver = null;
        parentVideo = false;
        parentAudio = false;
    }

    /** The unit takes the settings it is sent and reports all its settings back. */
    public static void sendConfig(String deviceId, String configJson) {
        try {
            Unit unit = unit(deviceId);
            merge(unit.config, new JSONObject(configJson));
            deliver(2, unit.config.toString());
        } catch (JSONException e) {
            log(Log.ERROR, "BabyMonitorLib", "sendConfig: " + e);
        }
    }

    public static void sendTalk(String deviceId, byte[] clip) {
        unit(deviceId).talkClips.add(clip);
    }

    /** A message from a baby unit, handed to parents mode on the main thread. */
    public static void deliver(int processId, String json) {
        try {
            JSONObject data = new JSONObject(json);
            if (processId == 2 || processId == 3) {
                merge(unit(data.getString("deviceId")).config, data);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (receiver != null) {
                    receiver.onMessage(processId, data);
                }
            });
        } catch (JSONException e) {
            log(Log.ERROR, "BabyMonitorLib", "deliver: " + e);
        }
    }

    private static Unit unit(String deviceId) {
        return units.computeIfAbsent(deviceId, id -> new Unit());
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }
}
