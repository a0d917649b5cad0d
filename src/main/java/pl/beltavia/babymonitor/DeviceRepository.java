/*
 * A single process-wide holder of observable data; the voice command list starts empty, and
 * ParentsMode replaces it whenever a message carries a voiceCommands array.
 */
package pl.beltavia.babymonitor;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public class DeviceRepository {
    private static final DeviceRepository instance = new DeviceRepository();
    /** The linked unit's own recordings. */
    public final MutableLiveData<List<VoiceCommand>> voiceCommands = new MutableLiveData<>(new ArrayList<>());

    private DeviceRepository() {
    }

    public static DeviceRepository getInstance() {
        return instance;
    }
}
