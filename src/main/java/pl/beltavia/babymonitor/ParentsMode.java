/*
 * Runs the parents' side of one link. The engine calls onMessage with numbered messages; it
 * updates the connected unit, the session's alerts and the voice command list, then forwards each
 * message to messageListener. Commands go back as full settings maps built from the unit's last
 * known settings, and resetSound recomputes playback after every change that can affect it.
 */
package pl.beltavia.babymonitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The parents' side of the link: it takes the baby unit's messages from the engine, keeps the
 * unit's state, and sends the parent's commands to it.
 */
public class ParentsMode implements MessageListener {
    public static final int SOFT_TRIAL_OFF = 0;
    /** An unpaid user: light, lullaby and night vision are locked and alerts are blocked. */
    public static final int SOFT_TRIAL_ON = 1;
    /** How long after an alert the sound plays with audioOnNoise, in ms. */
    public static final int NOISE_WINDOW = 5000;
    private static final int TALK_RATE = 16000;
    /**
     * One minute of 16-bit mono audio at most: 16000 samples a second times 2 bytes times 60
     * seconds gives 1,920,000 bytes.
     */
    private static final int TALK_MAX_BYTES = TALK_RATE * 2 * 60;

    public ConnectedDevice connectedDevice;
    public MessageListener messageListener;
    public final MonitorSession session = new MonitorSession();
    /**
     * -1 until the first alert; then the time in ms of the latest message 1 or 15.
     */
    public long noiseEventTime = -1;
    public int pendingMessageId;
    /**
     * Read from billing when the object is built, so the state is known before any message;
     * refresh updates it.
     */
    public int softTrialState = currentSoftTrialState();
    /** Set exactly while the parent talks to the unit. */
    public volatile AudioRecord soundRecorder;
    private ConnectedDevice talkDevice;
    private Thread talkThread;
    private ByteArrayOutputStream talkClip;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void start() {
        BabyMonitorLib.startParents(this);
    }

    public void stop() {
        finishRecording();
        handler.removeCallbacksAndMessages(null);
        BabyMonitorLib.stopParents();
    }

    public void restart() {
        BabyMonitorLib.startParents(this);
        resetSound();
    }

    /** Reads the purchase state again; a new soft-trial state is posted as message 5. */
    public void refresh() {
        int state = currentSoftTrialState();
        if (state != softTrialState) {
            softTrialState = state;
            // Posting delivers the change on the main thread after the caller returns; message 5
            // matches no case, so it only reaches messageListener.
            handler.post(() -> onMessage(5, new JSONObject()));
        }
        resetSound();
    }

    private static int currentSoftTrialState() {
        return BabyMonitorApp.getLocalConfig().isPremiumOrTrial() ? SOFT_TRIAL_OFF : SOFT_TRIAL_ON;
    }

    public boolean isSoftTrial() {
        return softTrialState == SOFT_TRIAL_ON;
    }

    @Override
    public void onMessage(int processId, JSONObject data) {
        // Message 3 reports the linked unit, 4 drops it, 1 and 15 are alerts, 2 carries settings
        // and 11 a message id; any other number only goes through the shared steps below.
        switch (processId) {
            case 3:
                // The record comes from the app-wide map, so its settings outlive an unlink and
                // relink with the same id.
                connectedDevice = BabyMonitorApp.instance.getDevice(data.optString("deviceId"));
                connectedDevice.update(data);
                break;
            case 4:
                // The recording ends before connectedDevice is cleared; the clip goes to
                // talkDevice, captured when recording began, so it still reaches the unit that was
                // linked.
                finishRecording();
                connectedDevice = null;
                resetSound();
                break;
            case 1:
            case 15:
                noiseEventTime = Utils.currentTimeMillis();
                session.alerts.add(new MonitorSession.Alert(processId, noiseEventTime));
                resetSound();
                // Example: audioOnNoise on, enableAudio off, alert at 10,000 ms: the call above
                // turns sound on at once, and this reset, run about 5,000 ms later, checks the
                // window again so the sound can end without another message.
                handler.postDelayed(this::resetSound, NOISE_WINDOW);
                break;
            case 2:
                // Settings go to the record for the id in the message; when that is the linked
                // unit it is the same object as connectedDevice, so both see the change.
                BabyMonitorApp.instance.getDevice(data.optString("deviceId")).sharedConfig.update(data);
                break;
            case 11:
                pendingMessageId = data.optInt("messageId");
                break;
        }
        // These steps run for every message; LiveData.setValue must be called on the main thread,
        // so onMessage has to run there.
        JSONArray voiceCommands = data.optJSONArray("voiceCommands");
        if (voiceCommands != null) {
            DeviceRepository.getInstance().voiceCommands.setValue(VoiceCommand.fromJson(voiceCommands));
        }
        // The listener runs last, so it sees the updated unit, alerts and voice command list.
        if (messageListener != null) {
            messageListener.onMessage(processId, data);
        }
    }

    /** The baby's sound plays unless muted, when audio is on or an alert is in its window. */
    public void resetSound() {
        // Example: not muted, enableAudio off, audioOnNoise on, last alert 3,000 ms ago: 3,000 <=
        // 5,000 so noise is true and sound plays if a unit is linked; a resetSound 6,000 ms after
        // the alert turns it off. Mute overrides both switches.
        LocalConfig config = BabyMonitorApp.getLocalConfig();
        boolean noise = config.audioOnNoise && noiseEventTime != -1
                && Utils.currentTimeMillis() - noiseEventTime <= NOISE_WINDOW;
        BabyMonitorLib.parentAudioEnable(connectedDevice != null && !config.muteSoundEnabled && (config.enableAudio || noise));
    }

    /** Sends the unit its settings with the given keys changed; it answers with message 2. */
    public void sendDeviceConfig(Object... keysAndValues) {
        if (connectedDevice == null) {
            return;
        }
        // toMap gives a new map of every known setting, so keys not passed keep their last
        // reported values and the local copy stays unchanged until the unit answers. Arguments
        // alternate key and value, e.g. ("lightMode", 3, "playNoise", true) sets two keys.
        Map<String, Object> config = connectedDevice.sharedConfig.toMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        BabyMonitorLib.sendConfig(connectedDevice.sharedConfig.deviceId, new JSONObject(config).toString());
    }

    /** Choosing the light mode that is on turns the light off. */
    public void switchDeviceLightMode(int mode) {
        if (connectedDevice != null) {
            // Example: with lightMode 3 (LIGHT_FLASH), choosing 3 sends LIGHT_OFF and choosing 2
            // sends 2.
            sendDeviceConfig("lightMode", connectedDevice.sharedConfig.lightMode == mode ? LocalConfig.LIGHT_OFF : mode);
        }
    }

    public void toggleDeviceNightVision() {
        sendDeviceConfig("nightVision", !connectedDevice.sharedConfig.nightVision);
    }

    /** Plays the lullaby or white noise on the unit; choosing what already plays stops it. */
    public void switchDeviceLullaby(int kind) {
        SharedConfig config = connectedDevice.sharedConfig;
        // Example: asking for the song while only noise plays gives playing false, so it sends
        // playLullaby true and playNoise false; asking for the song while it plays sends both
        // false. Any own recording stops (0) either way.
        boolean playing = kind == LocalConfig.LULLABY_SONG ? config.playLullaby : config.playNoise;
        sendDeviceConfig("playLullaby", !playing && kind == LocalConfig.LULLABY_SONG,
                "playNoise", !playing && kind == LocalConfig.LULLABY_NOISE, "playOwnLullaby", 0);
    }

    /** Plays one of the unit's own recordings; choosing the one that plays stops it. */
    public void playVoiceCommand(VoiceCommand command) {
        // The built-in lullaby and noise are turned off; picking id 7 while 7 plays sends 0,
        // otherwise 7.
        sendDeviceConfig("playLullaby", false, "playNoise", false,
                "playOwnLullaby", connectedDevice.sharedConfig.playOwnLullaby == command.id ? 0 : command.id);
    }

    public void stopVoiceCommand() {
        if (connectedDevice != null && connectedDevice.sharedConfig.playOwnLullaby != 0) {
            sendDeviceConfig("playOwnLullaby", 0);
        }
    }

    /** Starts recording the parent's voice for the unit (push-to-talk). */
    public void recordSound(ConnectedDevice device) {
        // Ignored while a recorder is set, so a second press does not open another microphone.
        if (device == null || soundRecorder != null) {
            return;
        }
        int size = AudioRecord.getMinBufferSize(TALK_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, TALK_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return;
        }
        recorder.startRecording();
        // Set only once recording has started; the field is volatile so the reading thread sees
        // finishRecording clear it.
        soundRecorder = recorder;
        talkDevice = device;
        ByteArrayOutputStream clip = talkClip = new ByteArrayOutputStream();
        talkThread = new Thread(() -> {
            byte[] buffer = new byte[size];
            int read;
            // Reads at least once, so a short press still sends what the recorder holds.
            do {
                // The loop ends when a read returns nothing or an error, when soundRecorder no
                // longer holds this recorder, or once the clip reaches TALK_MAX_BYTES.
                read = recorder.read(buffer, 0, buffer.length);
                if (read > 0) {
                    clip.write(buffer, 0, read);
                }
            } while (read > 0 && soundRecorder == recorder && clip.size() < TALK_MAX_BYTES);
        });
        talkThread.start();
    }

    /** Ends the recording and sends the clip to the unit. */
    public void finishRecording() {
        AudioRecord recorder = soundRecorder;
        if (recorder == null) {
            return;
        }
        // Clearing the field first ends the reading loop after its current read and makes a second
        // call return early.
        soundRecorder = null;
        recorder.stop();
        try {
            // Joining before release keeps the thread off a released recorder and completes the
            // clip before it is sent; after an interrupt the clip is still sent with what was
            // read.
            talkThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.release();
        BabyMonitorLib.sendTalk(talkDevice.sharedConfig.deviceId, talkClip.toByteArray());
    }
}
