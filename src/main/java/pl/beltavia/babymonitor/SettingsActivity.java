/*
 * Builds its form in code and fills it from the linked unit's settings and this phone's
 * LocalConfig. It opens only with request code 4 while parents mode has a linked unit, and
 * otherwise finishes at once. Changes are applied only when the screen is leaving: local switches
 * are saved, the trimmed name is stored and sent to the unit, and the sound is recomputed.
 */
package pl.beltavia.babymonitor;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings of the linked unit (request code 4, from parents mode): the baby's name, kept on the
 * unit, and this phone's sound and flash settings. Leaving saves them and returns a result.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String EXTRA_REQUEST_CODE = "requestCode";
    public EditText babyNameEditText;
    public CheckBox enableAudioCheckBox;
    public CheckBox audioOnNoiseCheckBox;
    public CheckBox flashOnNoiseCheckBox;
    private ParentsMode parentsMode;
    private LocalConfig config;
    private ConnectedDevice device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BabyMonitorApp.initActivity(this);
        parentsMode = BabyMonitorApp.instance.parentsMode;
        if (getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0) != 4 || parentsMode == null || parentsMode.connectedDevice == null) {
            finish();
            return;
        }
        config = BabyMonitorApp.getLocalConfig();
        // Fetched by id from the app-wide map, which gives the same object as connectedDevice, so
        // the form still has its record if the link drops while open.
        device = BabyMonitorApp.instance.getDevice(parentsMode.connectedDevice.sharedConfig.deviceId);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        babyNameEditText = new EditText(this);
        babyNameEditText.setHint(R.string.baby_name);
        babyNameEditText.setText(device.sharedConfig.babyName);
        layout.addView(babyNameEditText);
        enableAudioCheckBox = addCheckBox(layout, R.string.enable_audio, config.enableAudio);
        audioOnNoiseCheckBox = addCheckBox(layout, R.string.audio_on_noise, config.audioOnNoise);
        flashOnNoiseCheckBox = addCheckBox(layout, R.string.flash_on_noise, config.flashOnNoise);
        setContentView(layout);
        // Set only when the form was built, so an early finish returns no result.
        setResult(RESULT_OK);
    }

    private CheckBox addCheckBox(LinearLayout layout, int textId, boolean checked) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(textId);
        checkBox.setTextColor(getColor(R.color.white));
        checkBox.setChecked(checked);
        layout.addView(checkBox);
        return checkBox;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause also runs when the screen merely goes to the background; isFinishing limits
        // saving to leaving, and a null config means it finished early with no form.
        if (!isFinishing() || config == null) {
            return;
        }
        config.enableAudio = enableAudioCheckBox.isChecked();
        config.audioOnNoise = audioOnNoiseCheckBox.isChecked();
        config.flashOnNoise = flashOnNoiseCheckBox.isChecked();
        config.save();
        String babyName = babyNameEditText.getText().toString().trim();
        // Set locally before the unit confirms, so the new name is visible without waiting for
        // message 2.
        device.sharedConfig.babyName = babyName;
        parentsMode.sendDeviceConfig("babyName", babyName);
        parentsMode.resetSound();
    }
}
