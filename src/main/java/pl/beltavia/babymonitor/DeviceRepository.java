package pl.beltavia.babymonitor;

import androidx.lifecycle.LiveList;

import java.util.ArrayList;

public class DeviceRepository {
    private static final DeviceRepository instance = new DeviceRepository();
    /** The linked unit's own recordings, a List of VoiceCommand. */
    public final LiveList voiceCommands = new LiveList();

    private DeviceRepository() {
        voiceCommands.set(new ArrayList<VoiceCommand>());
    }

    public static DeviceRepository getInstance() {
        return instance;
    }
}
