/*
 * Runs the parent-side monitoring screen. It binds the layout's panels and buttons, passes presses
 * to the shared ParentsMode object, and redraws the controls from the connected device's state.
 * Messages arrive through onMessage only between onResume, which registers the activity as
 * ParentsMode's messageListener, and onPause or exitParentsMode, which clear it. Most messages
 * lead to updateDeviceState, which compares the device's presence with the hasDevice field to
 * choose between a full rebuild of the screen and a lighter refresh. On non-local connections a
 * screensaver overlay fades in after an idle timer, and a countdown ring shows how much of the
 * noise window is left after an event. Toggled settings live in a LocalConfig that is saved after
 * each change.
 */
package pl.beltavia.babymonitor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Both Handler fields and the animators run on the main thread, so every field here is read and
 * written from UI callbacks only.
 */
public class ParentsActivity extends AppCompatActivity implements MessageListener {
    public static final int DEFAULT_VALUE = 0;
    public ImageButton nightVisionButton;
    public ImageButton playButton;
    public ImageButton playLullabyButton;
    public ImageButton playNoiseButton;
    public ImageButton lightButton;
    public ImageButton lightFlashButton;
    public ImageButton lightScreenButton;
    public ImageButton purchaseButton;
    public ImageButton keepScreenOnButton;
    public ImageButton imageQualityButton;
    public ImageButton voiceCommandsButton;
    public ImageButton muteButton;
    public ImageButton batteryButton;
    public ImageButton connectionTypeButton;
    public ImageButton micButton;
    public ImageButton settingsButton;
    /**
     * Non-null only while a noise countdown runs. updateMuteButton treats a running countdown like
     * enabled audio, so its presence alone switches the sound icon and level meter on.
     */
    public ValueAnimator noiseAnimator = null;
    public SoundLevelView soundLevelMeter;
    public CircularProgressIndicator audioEventProgress;
    public TextView titleTextView;
    public TextView batteryLevelTextView;
    public FrameLayout screensaverLayout;
    public TextView statusTextView;
    public TextView sleepTimeTextView;
    public TextView lastNoiseTimeTextView;
    public BufferSurfaceView bufferSurfaceView;
    public final Handler uiHandler = new Handler();
    /**
     * Holds only the pending screensaver toggle, so removeCallbacksAndMessages(null) on it cancels
     * that timer without touching other posted work.
     */
    public final Handler screensaverHandler = new Handler();
    /**
     * Flipped at the start of toggleScreensaver, before the fade runs, so during an animation it
     * already holds the target state.
     */
    public boolean screensaverShown = false;
    public FrameLayout bufferFrameLayout;
    public LinearLayout topPanel;
    public ConstraintLayout bottomPanel;
    public ConstraintLayout waitingLayout;
    public FrameLayout flashFrameLayout;
    /**
     * Flipped by taps on the video surface or the waiting layout; while true, updateControls hides
     * the panel controls.
     */
    public boolean panelsHidden = false;
    /**
     * Device presence as last recorded by updateDeviceState. A mismatch with the current presence
     * triggers the full rebuild there, so callers set it to false to force one. updateMuteButton
     * also reads it to decide whether the level meter may show.
     */
    public boolean hasDevice = false;
    /**
     * Connection type seen on the previous updateDeviceState call, used to detect switches between
     * local and remote connections.
     */
    public boolean localConnection = false;
    public LocalConfig config;

    public final ActivityResultLauncher<String[]> notificationPermissionLauncher;

    /**
     * Both launchers are registered in the constructor because registerForActivityResult must be
     * called before the activity is started.
     */
    public ParentsActivity() {
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Looks the device up again by the id of the current one, so the screen picks up the
            // entry as left by the settings screen. With no current device it stays null.
            ConnectedDevice device = parentsMode.connectedDevice == null ? null : BabyMonitorApp.instance.getDevice(parentsMode.connectedDevice.sharedConfig.deviceId);
            parentsMode.connectedDevice = device;

            // force is true so the full rebuild runs even though device presence did not change.
            updateDeviceState(parentsMode.connectedDevice, true, false);
            // The settings screen may have changed flashOnNoise, which shares the screen-on flag.
            getWindow().setFlags(config.keepParentScreenOn || config.flashOnNoise ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            updateKeepScreenOnButton();
        });
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
        });
    }

    public long lastEventTime = 0;
    public ParentsMode parentsMode;

    /**
     * Static route to the platform back behaviour, bypassing the confirmation dialog in the
     * onBackPressed override.
     */
    public static void superOnBackPressed(ParentsActivity activity) {
        activity.callSuperOnBackPressed();
    }

    /**
     * Example with a 5000 window: an event 1200 ms ago gives noiseStart 1200. The ring is set to
     * 3800, and the animator runs from 1200 to 5000 over 3800 ms, so the ring falls from 3800 to 0
     * just as the window closes.
     */
    public final void startNoiseAnimator() {
        // A noiseEventTime of -1 means no noise event is pending. Otherwise the difference from
        // the current time is measured against a 5000 window.
        final int noiseStart = (int) (parentsMode.noiseEventTime == -1 ? -1
                : (Utils.currentTimeMillis() - parentsMode.noiseEventTime));
        // No pending event, or the window has already passed: any running countdown is stopped and
        // nothing new starts.
        if (noiseStart == -1 || noiseStart > ParentsMode.NOISE_WINDOW) {
            if (noiseAnimator != null) {
                noiseAnimator.cancel();
                noiseAnimator = null;
            }
            return;
        }

        audioEventProgress.setProgress(ParentsMode.NOISE_WINDOW - noiseStart);
        audioEventProgress.setMax(ParentsMode.NOISE_WINDOW);
        // The old animator is cancelled before the field is reassigned. Cancelling fires its end
        // listener, which nulls the field, so the new animator must only be stored after that.
        if (noiseAnimator != null) {
            noiseAnimator.cancel();
        }
        noiseAnimator = ValueAnimator.ofInt(noiseStart, ParentsMode.NOISE_WINDOW);
        // The duration equals the remaining milliseconds, so the animated value advances one unit
        // per millisecond.
        noiseAnimator.setDuration(ParentsMode.NOISE_WINDOW - noiseStart);
        noiseAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            audioEventProgress.setProgress(ParentsMode.NOISE_WINDOW - value);
        });
        // onAnimationEnd runs both on natural finish and on cancel. It clears the field so
        // updateMuteButton no longer counts the countdown as audio.
        noiseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                noiseAnimator = null;
                updateMuteButton();
            }
        });
        noiseAnimator.start();
        // Refreshes the icon at once, now that noiseAnimator is non-null.
        updateMuteButton();
    }

    /**
     * When withPlayOwnButton is false, the slot's views are hidden and nothing is added, so
     * voiceCommandButtons holds only enabled slots. An index past the end of the list yields a
     * button with a null command.
     */
    public final void addVoiceCommandButton(List<VoiceCommand> list, int idx, int buttonId, int textId, boolean withPlayOwnButton) {
        if (!withPlayOwnButton) {
            findViewById(buttonId).setVisibility(View.GONE);
            findViewById(textId).setVisibility(View.GONE);
            return;
        }

        VoiceCommand cmd = idx < list.size() ? list.get(idx) : null;
        voiceCommandButtons.add(new VoiceCommandButton(this, cmd, buttonId, textId));
    }

    /**
     * On a local connection no timer is set and a shown screensaver is dismissed. Otherwise
     * earlier posts are dropped and a toggle is posted 20 s from now, so each call restarts the
     * full idle period.
     */
    public final void resetScreensaverTimer() {
        screensaverHandler.removeCallbacksAndMessages(null);

        if (parentsMode.connectedDevice != null && parentsMode.connectedDevice.localConnection) {
            if (screensaverShown) {
                toggleScreensaver();
            }
        } else {
            screensaverHandler.postDelayed(() -> toggleScreensaver(), 20 * 1000);
        }
    }

    /**
     * Cancels the pending timer and stops any running fade. The listener is detached first so
     * clearing the animation cannot run its end handler, which would switch parent video or hide
     * the layout. Neither screensaverShown nor visibility is changed here.
     */
    public final void hideScreensaver() {
        screensaverHandler.removeCallbacksAndMessages(null);

        if (screensaverLayout.getAnimation() != null) {
            screensaverLayout.getAnimation().setAnimationListener(null);
        }
        screensaverLayout.clearAnimation();
    }

    /**
     * Fading in uses 1000 ms with deceleration; fading out uses 333 ms with acceleration.
     */
    public final void toggleScreensaver() {
        Animation fade;

        screensaverShown = !screensaverShown;
        if (screensaverShown) {
            fade = new AlphaAnimation(0, 1);
            fade.setInterpolator(new DecelerateInterpolator());
            fade.setStartOffset(0);
            // The layout must be visible before its fade-in starts, or the animation would not be
            // drawn.
            screensaverLayout.setVisibility(View.VISIBLE);
        } else {
            fade = new AlphaAnimation(1, 0);
            fade.setInterpolator(new AccelerateInterpolator());
            // The video surface is made visible before the overlay fades out, so the picture is
            // there underneath as the overlay disappears.
            bufferSurfaceView.setVisibility(View.VISIBLE);
        }
        fade.setDuration(screensaverShown ? 1000 : 333);

        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Parent video turns off only after the overlay has fully covered it, and turns
                // back on once the fade-out has finished, when the overlay is hidden.
                if (screensaverShown) {
                    BabyMonitorLib.parentVideoEnable(false);
                } else {
                    BabyMonitorLib.parentVideoEnable(true);
                    screensaverLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        screensaverLayout.startAnimation(fade);
    }

    /**
     * Rebuilt by setVoiceCommands. With the flags passed there, it ends up holding only the three
     * playOwn slots.
     */
    public final ArrayList<VoiceCommandButton> voiceCommandButtons = new ArrayList<>();
    public boolean lullabyActive = false;
    public boolean lightActive = false;
    public boolean voiceCommandsOpen = false;

    /**
     * Binds every view and listener, applies the keep-screen-on setting, loads voice commands and
     * draws the initial device state. On Android 13 and later it may ask for notification
     * permission.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BabyMonitorLib.log(Log.DEBUG, "ParentsActivity", "onCreate");
        BabyMonitorApp.initActivity(this);

        parentsMode = BabyMonitorApp.instance.parentsMode;
        // Without a parents session the activity finishes before setContentView. Finishing inside
        // onCreate skips onStart and onResume, and every other method assumes parentsMode is
        // non-null.
        if (parentsMode == null) {
            BabyMonitorLib.log(Log.ERROR, "ParentsActivity", "onCreate: parentsMode is null!");
            finish();
            return;
        }
        config = BabyMonitorApp.getLocalConfig();

        setContentView(R.layout.activity_parents);

        getSupportActionBar().hide();

        titleTextView = findViewById(R.id.titleTextView);

        bufferFrameLayout = findViewById(R.id.bufferFrameLayout);
        topPanel = findViewById(R.id.topPanel);
        bottomPanel = findViewById(R.id.bottomPanel);
        waitingLayout = findViewById(R.id.waitingConstraintLayout);
        waitingLayout.setOnClickListener(click -> {
            panelsHidden = !panelsHidden;
            updatePanelsVisibility(this);
        });

        flashFrameLayout = findViewById(R.id.flashFrameLayout);
        bufferSurfaceView = findViewById(R.id.bufferSurfaceView);

        // Keeps the video surface behind the window, so the panels, flash layer and screensaver
        // draw over it.
        bufferSurfaceView.setZOrderOnTop(false);
        bufferSurfaceView.setOnClickListener(click -> {
            panelsHidden = !panelsHidden;
            updatePanelsVisibility(this);
        });

        sleepTimeTextView = findViewById(R.id.sleepTimeTextView);
        lastNoiseTimeTextView = findViewById(R.id.lastNoiseTimeTextView);
        soundLevelMeter = findViewById(R.id.soundLevelMeter);

        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(click -> finish());

        audioEventProgress = findViewById(R.id.audioOnEventProgress);
        audioEventProgress.setVisibility(View.GONE);

        muteButton = findViewById(R.id.muteButton);
        // Turning mute on stops any voice command, resets sound, restarts the countdown for a
        // recent event and disables audio. Turning it off only stops the countdown and leaves
        // enableAudio as it is.
        muteButton.setOnClickListener(imageButton -> {
            config.muteSoundEnabled = !config.muteSoundEnabled;
            if (config.muteSoundEnabled) {
                parentsMode.stopVoiceCommand();
                parentsMode.resetSound();
                startNoiseAnimator();
                config.enableAudio = false;
            } else {
                if (noiseAnimator != null) {
                    noiseAnimator.cancel();
                    noiseAnimator = null;
                }
            }
            config.save();
            updateMuteButton();
        });
        updateMuteButton();

        micButton = findViewById(R.id.micButton);

        // Push to talk: recording runs while the finger is down. CANCEL is handled like UP so a
        // gesture taken over by a parent view still ends the recording. Returning true consumes
        // every event, so the button receives the whole gesture and no click fires.
        micButton.setOnTouchListener((btn, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    btn.setPressed(true);
                    parentsMode.recordSound(parentsMode.connectedDevice);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    btn.setPressed(false);
                    parentsMode.finishRecording();
                    break;
                }
            }
            // Runs after each event so the icon follows whether ParentsMode holds a sound
            // recorder.
            updateMicButton();
            return true;
        });

        updateMicButton();

        connectionTypeButton = findViewById(R.id.connectionTypeImageButton);
        batteryButton = findViewById(R.id.batteryImageButton);
        batteryLevelTextView = findViewById(R.id.batteryLevelTextView);

        findViewById(R.id.eventsImageButton).setOnClickListener(click -> {
            Intent intent = new Intent(this, ParentsEventsActivity.class);
            startActivity(intent);
        });

        settingsButton = findViewById(R.id.settingsImageButton);

        settingsButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            // The result returns to the activityLauncher callback set up in the constructor, which
            // re-reads the device and the screen-on flag.
            intent.putExtra(SettingsActivity.EXTRA_REQUEST_CODE, 4);
            activityLauncher.launch(intent);
        });

        lightButton = findViewById(R.id.lightButton);
        lightButton.setOnClickListener(click -> {
            // During a soft trial the function is locked behind a message. Otherwise the press
            // opens or closes the flash/screen sub-menu.
            if (!parentsMode.isSoftTrial()) {
                setLightActive(!lightActive, true);
            } else {
                DialogUtils.showMessage(this, R.string.dialog_locked_function, null);
            }
        });

        lightFlashButton = findViewById(R.id.lightFlashButton);
        lightFlashButton.setOnClickListener(click -> {
            if (!parentsMode.isSoftTrial()) {
                setLightActive(false, true);
                // The sub-menu closes before the flash mode is sent to the device.
                parentsMode.switchDeviceLightMode(LocalConfig.LIGHT_FLASH);
            } else {
                DialogUtils.showMessage(this, R.string.dialog_locked_function, null);
            }
        });

        lightScreenButton = findViewById(R.id.lightScreenButton);
        lightScreenButton.setOnClickListener(click -> {
            Toast.makeText(this, getString(R.string.enabled), Toast.LENGTH_SHORT).show();

            // The sub-menu closes first, the local flash layer appears 200 ms later, and the mode
            // is sent after 500 ms.
            setLightActive(false, true);

            new Handler().postDelayed(() -> {
                flashFrameLayout.setVisibility(View.VISIBLE);
            }, 200);

            new Handler().postDelayed(() -> {
                parentsMode.switchDeviceLightMode(LocalConfig.LIGHT_SCREEN);
            }, 500);

        });

        nightVisionButton = findViewById(R.id.nightVisionButton);
        nightVisionButton.setOnClickListener(view -> {
            if (!parentsMode.isSoftTrial()) {
                parentsMode.toggleDeviceNightVision();
            } else {
                DialogUtils.showMessage(this, R.string.dialog_locked_function, null);
            }
        });

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(click -> {
            if (!parentsMode.isSoftTrial()) {
                setLullabyActive(!lullabyActive, true);
            } else {
                DialogUtils.showMessage(this, R.string.dialog_locked_function, null);
            }
        });

        playLullabyButton = findViewById(R.id.playLullabyButton);
        playLullabyButton.setOnClickListener(button -> {

            // Sends the chosen sound, then closes the sound sub-menu and the voice command buttons
            // with it.
            parentsMode.switchDeviceLullaby(LocalConfig.LULLABY_SONG);
            setLullabyActive(false, true);
        });

        playNoiseButton = findViewById(R.id.playNoiseButton);
        playNoiseButton.setOnClickListener(button -> {

            parentsMode.switchDeviceLullaby(LocalConfig.LULLABY_NOISE);
            setLullabyActive(false, true);
        });

        keepScreenOnButton = findViewById(R.id.keepScreenOnButton);

        keepScreenOnButton.setOnClickListener(button -> {
            // The screen-on flag is cleared only when flashOnNoise is also off, because both
            // settings keep the screen on.
            config.keepParentScreenOn = !config.keepParentScreenOn;

            if (config.keepParentScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                DialogUtils.showMessage(
                        this, R.string.keep_screen_on_not_very_long, null);
            } else if (!config.flashOnNoise) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            config.save();
            updateKeepScreenOnButton();
        });

        purchaseButton = findViewById(R.id.purchaseButton);
        imageQualityButton = findViewById(R.id.imageQualityButton);
        // The press only disables the button; updateDeviceState enables it again on its next run.
        imageQualityButton.setOnClickListener(button -> {
            button.setEnabled(false);
        });

        voiceCommandsButton = findViewById(R.id.voiceCommandsButton);

        statusTextView = findViewById(R.id.statusTextView);

        screensaverLayout = findViewById(R.id.screensaverFrameLayout);
        screensaverLayout.setVisibility(screensaverShown ? View.VISIBLE : View.GONE);
        // A tap on the overlay starts the fade-out and re-enables parent video when it ends.
        screensaverLayout.setOnClickListener(v -> toggleScreensaver());

        if (config.flashOnNoise || config.keepParentScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        updateKeepScreenOnButton();

        // The observer follows later changes while the activity is started. The direct call below
        // fills the buttons immediately from the current value.
        DeviceRepository.getInstance().voiceCommands.observe(this, voiceCommands -> {
            setVoiceCommands(voiceCommands);
        });
        setVoiceCommands(DeviceRepository.getInstance().voiceCommands.getValue());

        voiceCommandsButton.setVisibility(View.GONE);
        hasDevice = parentsMode.connectedDevice == null;
        // hasDevice was just set to the opposite of the device's presence, so the comparison
        // inside updateDeviceState differs and the full rebuild runs.
        updateDeviceState(parentsMode.connectedDevice, false, false);

        parentsMode.refresh();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is skipped when the preference is set, or when the permission is already
            // granted.
            if (!Utils.getDefaultPreferences().getBoolean("do_not_ask_for_notification", false)) {
                // ask for permissions
                int perm = ContextCompat.checkSelfPermission(BabyMonitorApp.getAppContext()
                        , Manifest.permission.POST_NOTIFICATIONS);

                if (perm != PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionLauncher.launch(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS});
                }
            }
        }
    }

    /**
     * The icon and tint show "on" when either keepParentScreenOn or flashOnNoise holds the screen
     * on.
     */
    public final void updateKeepScreenOnButton() {
        keepScreenOnButton.setImageResource(config.keepParentScreenOn || config.flashOnNoise ? R.drawable.ic_keep_screen_on : R.drawable.ic_keep_screen_on_off);
        ColorStateList tint = ContextCompat.getColorStateList(this, config.keepParentScreenOn || config.flashOnNoise ? R.color.keepScreenOnTint : R.color.white);
        keepScreenOnButton.setImageTintList(tint);
    }

    /**
     * lightActive means the flash/screen sub-menu is open. Both sub-buttons fade in the same
     * direction, and INVISIBLE rather than GONE keeps their layout space. updateLightButton then
     * redraws the main icon for the new state.
     */
    public final void setLightActive(boolean val, boolean animate) {
        lightActive = val;

        if (animate) {
            Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    lightActive ? R.anim.fade_in : R.anim.fade_out);

            Animation animationFadeLightScreenIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    !lightActive ? R.anim.fade_out : R.anim.fade_in);

            lightFlashButton.startAnimation(animationFadeIn);
            lightScreenButton.startAnimation(animationFadeLightScreenIn);
        }

        lightFlashButton.setVisibility(lightActive ? View.VISIBLE : View.INVISIBLE);
        lightScreenButton.setVisibility(lightActive ? View.VISIBLE : View.INVISIBLE);
        updateLightButton();
    }

    /**
     * lullabyActive means the sound sub-menu is open. The lullaby, noise and voice command buttons
     * all follow it, and the main play icon is redrawn at the end.
     */
    public final void setLullabyActive(boolean val, boolean animate) {
        lullabyActive = val;

        if (animate) {
            Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    lullabyActive ? R.anim.fade_in : R.anim.fade_out);

            Animation animationFadeSoundIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    lullabyActive ? R.anim.fade_in : R.anim.fade_out);

            playLullabyButton.startAnimation(animationFadeIn);
            playNoiseButton.startAnimation(animationFadeSoundIn);
        }

        playLullabyButton.setVisibility(lullabyActive ? View.VISIBLE : View.INVISIBLE);
        playNoiseButton.setVisibility(lullabyActive ? View.VISIBLE : View.INVISIBLE);

        for (VoiceCommandButton voiceCommandButton : voiceCommandButtons) {
            voiceCommandButton.setVisible(lullabyActive, animate);
        }

        updateLullabyButton();
    }

    /**
     * Applies panelsHidden to both panels. Through updateControls it also closes both sub-menus.
     */
    public static void updatePanelsVisibility(ParentsActivity activity) {
        activity.topPanel.setVisibility(activity.panelsHidden ? View.INVISIBLE : View.VISIBLE);
        activity.bottomPanel.setVisibility(activity.panelsHidden ? View.INVISIBLE : View.VISIBLE);
        activity.updateControls(activity.parentsMode.connectedDevice);
    }

    /**
     * Each control is removed when panels are hidden, no device is connected, or the device lacks
     * the feature. Every call ends by closing the sound and light sub-menus without animation.
     */
    public final void updateControls(final ConnectedDevice device) {
        boolean hasDevice = device != null;

        keepScreenOnButton.setVisibility(panelsHidden ? View.GONE : View.VISIBLE);
        // Here only enableAudio counts. updateMuteButton also shows the meter while the noise
        // countdown runs.
        soundLevelMeter.setVisibility(panelsHidden || !hasDevice || !config.enableAudio ? View.INVISIBLE : View.VISIBLE);
        nightVisionButton.setVisibility(panelsHidden || !hasDevice || !device.isNightVisionSupported() ? View.GONE : View.VISIBLE);
        lightButton.setVisibility(panelsHidden || !hasDevice || !device.isLightModeSupported() ? View.GONE : View.VISIBLE);

        playButton.setVisibility(panelsHidden || !hasDevice || !device.isLullabySupported() ? View.GONE : View.VISIBLE);
        voiceCommandsButton.setVisibility(View.GONE);
        // With no device, the connection is treated as not local.
        boolean isLocalConnection = hasDevice ? device.localConnection : false;
        imageQualityButton.setVisibility(panelsHidden ? View.GONE : (config.isSdHdButtonVisible(hasDevice, isLocalConnection) ? View.VISIBLE : View.GONE));

        // With panels hidden or no device, the voice command list is collapsed and its buttons
        // hidden without animation.
        if (panelsHidden || !hasDevice) {
            voiceCommandsOpen = false;
            voiceCommandsButton.setImageResource(R.drawable.ic_action_unfold_more);

            for (VoiceCommandButton voiceCommandButton : voiceCommandButtons) {
                voiceCommandButton.setVisible(false, false);
            }
        }

        setLullabyActive(false, false);
        setLightActive(false, false);
    }

    private void updatePurchaseState(final ConnectedDevice device) {
        purchaseButton.setVisibility(View.GONE);
    }

    /**
     * The first block runs only when device presence changed or force is set. It rebuilds
     * visibility, screensaver state and mic/mute availability. When wasStopped is set without such
     * a change, only the controls are refreshed and ParentsMode restarts. The block after it runs
     * on every call with a device, tracking local/remote switches and refreshing the quality,
     * connection and battery indicators. Presence is recorded last.
     */
    public final void updateDeviceState(final ConnectedDevice device, boolean force, boolean wasStopped) {
        boolean deviceConnected = device != null;

        if (hasDevice != deviceConnected || force) {
            bufferFrameLayout.setVisibility(deviceConnected ? View.VISIBLE : View.GONE);
            settingsButton.setVisibility(deviceConnected ? View.VISIBLE : View.GONE);
            connectionTypeButton.setVisibility(deviceConnected ? View.VISIBLE : View.GONE);
            batteryButton.setVisibility(deviceConnected ? View.VISIBLE : View.GONE);
            batteryLevelTextView.setVisibility(deviceConnected ? View.VISIBLE : View.GONE);
            updateControls(device);
            updatePurchaseState(device);

            boolean isLocalConnection = deviceConnected ? device.localConnection : false;
            imageQualityButton.setEnabled(true);
            imageQualityButton.setVisibility(panelsHidden ? View.GONE : (config.isSdHdButtonVisible(deviceConnected, isLocalConnection) ? View.VISIBLE : View.GONE));

            waitingLayout.setVisibility(deviceConnected ? View.GONE : View.VISIBLE);
            // A rebuild always removes the overlay at once, without a fade, and resets the flag.
            // The timer is then restarted or cancelled below.
            screensaverLayout.setVisibility(View.GONE);
            screensaverShown = false;

            if (deviceConnected) {
                resetScreensaverTimer();
            } else {
                hideScreensaver();
            }

            lightFlashButton.setVisibility(View.INVISIBLE);
            lightScreenButton.setVisibility(View.INVISIBLE);

            playNoiseButton.setVisibility(View.INVISIBLE);
            playLullabyButton.setVisibility(View.INVISIBLE);

            if (deviceConnected) {
                bufferSurfaceView.setVisibility(View.VISIBLE);
                // Parent video is re-enabled, since a shown screensaver may have switched it off.
                BabyMonitorLib.parentVideoEnable(true);

                nightVisionButton.setImageResource(parentsMode.connectedDevice.sharedConfig.nightVision ? R.drawable.ic_night_vision_on : R.drawable.ic_night_vision_off);
                // A resourceId of 100 shows the HD icon; any other value shows SD.
                imageQualityButton.setImageResource(parentsMode.connectedDevice.resourceId == 100 ? R.drawable.ic_action_image_quality_hd : R.drawable.ic_action_image_quality_sd);
            }

            updateTitle();

            // disable mic
            micButton.setEnabled(deviceConnected);
            muteButton.setEnabled(deviceConnected);

            // Without a device the icons are drawn grey with SRC_IN; a null filter restores their
            // own colours.
            if (deviceConnected) {
                micButton.getDrawable().setColorFilter(null);
                muteButton.getDrawable().setColorFilter(null);
            } else {
                micButton.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                muteButton.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }

            // Runs whenever the full block runs with a device and no premium or trial, including
            // each onResume, since onResume forces a rebuild. The message appears one second
            // later.
            if (deviceConnected && !config.isPremiumOrTrial()) {
                new Handler().postDelayed(() -> {
                    DialogUtils.showMessage(
                            ParentsActivity.this, R.string.unlock_register_short, null);
                    updatePurchaseState(device);
                }, 1000);
            }
        } else if (wasStopped) {
            updateControls(device);
            parentsMode.restart();
        }

        if (deviceConnected) {
            // Switching from remote to local dismisses the screensaver and cancels its timer,
            // because local connections never show it.
            if (device.localConnection && !localConnection) {
                if (screensaverShown) {
                    toggleScreensaver();
                }
                screensaverHandler.removeCallbacksAndMessages(null);
            }

            // Switching from local to remote starts the idle timer again.
            if (!device.localConnection && localConnection) {
                resetScreensaverTimer();
            }

            localConnection = device.localConnection;

            imageQualityButton.setImageResource(device.resourceId == 100 ? R.drawable.ic_action_image_quality_hd : R.drawable.ic_action_image_quality_sd);
            imageQualityButton.setEnabled(true);
            imageQualityButton.setVisibility(panelsHidden ? View.GONE : (config.isSdHdButtonVisible(deviceConnected, device.localConnection) ? View.VISIBLE : View.GONE));

            connectionTypeButton.setImageResource(device.localConnection ? R.drawable.ic_connection_local : R.drawable.ic_connection_remote);

            int batteryIcon;
            if (device.batteryCharging) {
                batteryIcon = R.drawable.ic_battery_charging;
            } else {
                // The battery level is split into buckets of 14. Examples: 50 gives 3, so
                // ic_battery_3; 98 and 100 give 7, so full; 0 to 13 give ic_battery_0. A level of
                // 112 or more gives 8 and falls to the charging icon.
                switch (device.batteryLevel / 14) {
                    case 0:
                        batteryIcon = R.drawable.ic_battery_0;
                        break;
                    case 1:
                        batteryIcon = R.drawable.ic_battery_1;
                        break;
                    case 2:
                        batteryIcon = R.drawable.ic_battery_2;
                        break;
                    case 3:
                        batteryIcon = R.drawable.ic_battery_3;
                        break;
                    case 4:
                        batteryIcon = R.drawable.ic_battery_4;
                        break;
                    case 5:
                        batteryIcon = R.drawable.ic_battery_5;
                        break;
                    case 6:
                        batteryIcon = R.drawable.ic_battery_6;
                        break;
                    case 7:
                        batteryIcon = R.drawable.ic_battery_full;
                        break;
                    default:
                        batteryIcon = R.drawable.ic_battery_charging;
                        break;
                }
            }

            batteryButton.setImageResource(batteryIcon);
            // The text shows the raw level, whatever icon bucket was chosen.
            batteryLevelTextView.setText(device.batteryLevel + "%");
        } else {
            // Resetting to non-local means the next connection over a local link takes the
            // remote-to-local branch above.
            localConnection = false;
        }

        hasDevice = deviceConnected;
    }

    /**
     * When the sub-menu is open and a light mode is enabled, none of the three branches match and
     * the icon stays as it was.
     */
    public final void updateLightButton() {
        if (parentsMode.connectedDevice == null) {
            return;
        }

        // LIGHT_OFF counts as off. LIGHT_FLASH and LIGHT_SCREEN pick their own icons, and any other
        // enabled mode keeps the default.
        boolean enabled = parentsMode.connectedDevice.sharedConfig.lightMode != LocalConfig.LIGHT_OFF;

        if (!enabled && !lightActive) {
            lightButton.setImageResource(R.drawable.ic_light_off);
            lightButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_round_button_semitransparent));
        }

        if (enabled && !lightActive) {
            int lightIcon = R.drawable.ic_light_off;
            switch (parentsMode.connectedDevice.sharedConfig.lightMode) {
                case LocalConfig.LIGHT_FLASH:
                    lightIcon = R.drawable.ic_light_flash;
                    break;
                case LocalConfig.LIGHT_SCREEN:
                    lightIcon = R.drawable.ic_light_screen;
                    break;
            }
            lightButton.setImageResource(lightIcon);
            lightButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_round_button_semitransparent_color));
        }

        if (!enabled && lightActive) {
            lightButton.setImageResource(R.drawable.ic_menu_open);
            lightButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_round_button_semitransparent));
        }
    }

    public final void updateMicButton() {
        // The talking icon shows while ParentsMode holds a sound recorder, that is, between the
        // mic press and its release.
        boolean engaged = parentsMode.soundRecorder != null;
        micButton.setImageResource(engaged ? R.drawable.ic_mic_talking : R.drawable.ic_mic);
    }

    public final void updateMuteButton() {
        // A running noise countdown counts as audio on, so the icon and meter stay on until it
        // ends. The meter also needs a device.
        muteButton.setImageResource((config.enableAudio || noiseAnimator != null) ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
        soundLevelMeter.setVisibility(hasDevice && (config.enableAudio || noiseAnimator != null) ? View.VISIBLE : View.INVISIBLE);
    }

    public final void updateLullabyButton() {
        if (parentsMode.connectedDevice == null) {
            return;
        }
        // Any of the three playback settings counts as enabled. The icon follows a fixed priority:
        // lullaby, then noise, then own recording.
        boolean enabled = parentsMode.connectedDevice.sharedConfig.playLullaby || parentsMode.connectedDevice.sharedConfig.playNoise || parentsMode.connectedDevice.sharedConfig.playOwnLullaby != 0;

        if (!enabled && !lullabyActive) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_round_button_semitransparent));
        }

        if (enabled && !lullabyActive) {
            int playButtonIcon = R.drawable.ic_play;
            if (parentsMode.connectedDevice.sharedConfig.playLullaby) {
                playButtonIcon = R.drawable.ic_play_lullaby;
            } else if (parentsMode.connectedDevice.sharedConfig.playNoise) {
                playButtonIcon = R.drawable.ic_play_noise;
            } else if (parentsMode.connectedDevice.sharedConfig.playOwnLullaby != 0) {
                playButtonIcon = R.drawable.ic_play_own;
            }

            playButton.setImageResource(playButtonIcon);
            playButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_round_button_semitransparent_color));
        }

        // As with the light button, an open menu with enabled playback matches no branch and
        // leaves the icon unchanged.
        if (!enabled && lullabyActive) {
            playButton.setImageResource(R.drawable.ic_menu_open);
            playButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_round_button_semitransparent));
        }
    }

    public final void updateTitle() {
        final ConnectedDevice device = parentsMode.connectedDevice;
        // An empty baby name, or no device, falls back to the default title.
        titleTextView.setText(device != null && !device.sharedConfig.babyName.isEmpty() ? device.sharedConfig.babyName : getString(R.string.parents_mode_title));
    }

    /**
     * Returns early while the flash layer is visible, so a running flash is not restarted. The
     * layer shown by the light-screen button blocks this in the same way.
     */
    public final void flashScreen() {
        if (flashFrameLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        flashFrameLayout.setVisibility(View.VISIBLE);
        Animation fade = new AlphaAnimation(0, 1);
        fade.setDuration(50);
        fade.setStartOffset(0);
        // Each pass takes 50 ms. With 4 repeats in REVERSE mode, the pass count is five: 0→1, 1→0,
        // 0→1, 1→0, 0→1, about 250 ms in all, before the layer is hidden. With INFINITE, the end
        // listener does not fire by itself and the layer stays visible and flashing.
        fade.setRepeatMode(Animation.REVERSE);
        fade.setRepeatCount(config.flashOnNoise ? Animation.INFINITE : 4);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flashFrameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        flashFrameLayout.startAnimation(fade);
    }

    @Override
    public final void onMessage(int processId, JSONObject data) {
        // Ids 3 and 4 always refresh the device with wasStopped set. Id 5 does the same unless the
        // soft-trial state blocks it, and ids 1 and 15 are handled identically.
        switch (processId) {
            case 3:
            case 4:
                updateDeviceState(parentsMode.connectedDevice, false, true);
                break;
            case 5:
                if (!config.isSoftTrialMessageBlocked(parentsMode.softTrialState)) {
                    updateDeviceState(parentsMode.connectedDevice, false, true);
                }
                break;
            case 1:
                if (!config.isSoftTrialMessageBlocked(parentsMode.softTrialState)) {
                    // If the overlay is up, the forced rebuild removes it and restarts the idle
                    // timer; otherwise only the timer restarts. The countdown starts only if
                    // ParentsMode's noiseEventTime falls inside the window.
                    if (screensaverShown) {
                        hasDevice = false; // trigger to refresh
                        updateDeviceState(parentsMode.connectedDevice, true, false);
                    } else {
                        resetScreensaverTimer();
                    }

                    flashScreen();
                    if (config.audioOnNoise && !config.enableAudio) {
                        startNoiseAnimator();
                    }
                }
                break;
            case 15:
                if (!config.isSoftTrialMessageBlocked(parentsMode.softTrialState)) {
                    if (screensaverShown) {
                        hasDevice = false; // trigger to refresh
                        updateDeviceState(parentsMode.connectedDevice, true, false);
                    } else {
                        resetScreensaverTimer();
                    }
                    flashScreen();
                    if (config.audioOnNoise && !config.enableAudio) {
                        startNoiseAnimator();
                    }
                }
                break;
            case 2:
                updateLightButton();
                updateLullabyButton();
                updateTitle();
                break;
            case 16: {
                // A missing text_id reads as 0 and so shows the low-transfer toast. Ids other than
                // 0, 2 and 3 show nothing.
                int res = data.optInt("text_id", 0);
                int resId = -1;
                switch (res) {
                    case 2:
                        resId = R.string.switched_to_hd;
                        break;
                    case 3:
                        resId = R.string.switched_to_sd;
                        break;
                    case 0:
                        resId = R.string.connection_low_transfer;
                        break;
                }
                if (resId != -1) {
                    Utils.showToast(this, getString(resId));
                }
                break;
            }
            case 11:
                // Shows the message whose id ParentsMode holds as pending; the callback ignores
                // which button was pressed.
                DialogUtils.showMessage(this, parentsMode.pendingMessageId, new DialogCallback() {
                    @Override
                    public void onCallback(int value) {
                    }
                });
                break;
        }
    }

    /**
     * The listener is detached first so no message updates the screen during teardown. Then the
     * screensaver and posted UI work are cancelled, the app is switched to mode 0, and the
     * activity finishes.
     */
    public static void exitParentsMode(ParentsActivity activity) {
        activity.parentsMode.messageListener = null;
        activity.hideScreensaver();
        activity.uiHandler.removeCallbacksAndMessages(null);
        BabyMonitorApp.instance.setMode(0);
        activity.finish();
    }

    public final ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Back never leaves directly: the confirmation's first button exits parents mode, and the
     * second one keeps the screen.
     */
    @Override
    public final void onBackPressed() {
        parentsMode.refresh();
        DialogUtils.showQuestion(
                ParentsActivity.this
                , getString(R.string.stop_parents_mode_question)
                , new DialogCallback() {
                    @Override
                    public void onCallback(int value) {
                        switch (value) {
                            case DialogCallback.FIRST_BUTTON_PRESSED:
                                exitParentsMode(ParentsActivity.this);

                                break;
                            case DialogCallback.SECOND_BUTTON_PRESSED:
                                break;
                        }
                    }
                }
                , R.string.ok, R.string.cancel);
    }

    /**
     * Up navigation goes through the same confirmation as Back.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Rebuilds the button list from scratch and collapses the list. The voiceCommandsButton
     * listener is set again on each call, replacing the previous one.
     */
    public final void setVoiceCommands(List<VoiceCommand> voiceCommands) {
        voiceCommandsOpen = false;
        voiceCommandsButton.setImageResource(R.drawable.ic_action_unfold_more);
        voiceCommandButtons.clear();

        addVoiceCommandButton(voiceCommands, 0, R.id.voiceCommand0Button, R.id.voiceCommand0TextView, false);
        addVoiceCommandButton(voiceCommands, 1, R.id.voiceCommand1Button, R.id.voiceCommand1TextView, false);
        addVoiceCommandButton(voiceCommands, 2, R.id.voiceCommand2Button, R.id.voiceCommand2TextView, false);
        addVoiceCommandButton(voiceCommands, 3, R.id.voiceCommand3Button, R.id.voiceCommand3TextView, false);
        addVoiceCommandButton(voiceCommands, 4, R.id.voiceCommand4Button, R.id.voiceCommand4TextView, false);
        addVoiceCommandButton(voiceCommands, 5, R.id.voiceCommand5Button, R.id.voiceCommand5TextView, false);
        addVoiceCommandButton(voiceCommands, 6, R.id.voiceCommand6Button, R.id.voiceCommand6TextView, false);
        addVoiceCommandButton(voiceCommands, 7, R.id.voiceCommand7Button, R.id.voiceCommand7TextView, false);
        addVoiceCommandButton(voiceCommands, 0, R.id.playOwn0Button, R.id.playOwn0TextView, true);
        addVoiceCommandButton(voiceCommands, 1, R.id.playOwn1Button, R.id.playOwn1TextView, true);
        addVoiceCommandButton(voiceCommands, 2, R.id.playOwn2Button, R.id.playOwn2TextView, true);

        // The open flag only picks the arrow icon. The buttons' visibility is taken from
        // lullabyActive.
        voiceCommandsButton.setOnClickListener(view -> {
            voiceCommandsOpen = !voiceCommandsOpen;
            voiceCommandsButton.setImageResource(voiceCommandsOpen ? R.drawable.ic_action_unfold_less : R.drawable.ic_action_unfold_more);

            for (VoiceCommandButton voiceCommandButton : voiceCommandButtons) {
                voiceCommandButton.setVisible(lullabyActive, true);
            }
        });
    }

    /**
     * With the listener cleared, messages that arrive while paused update nothing. onResume
     * redraws the screen from the current state.
     */
    @Override
    public final void onPause() {
        super.onPause();
        BabyMonitorLib.log(Log.DEBUG, "ParentsActivity", "onPause");
        parentsMode.messageListener = null;
        uiHandler.removeCallbacksAndMessages(null);

        hideScreensaver();
        screensaverLayout.clearAnimation();
    }

    /**
     * hasDevice is reset so the forced rebuild runs. The listener is registered after that, so
     * incoming messages meet a fully drawn screen.
     */
    @Override
    public final void onResume() {
        super.onResume();
        BabyMonitorLib.log(Log.DEBUG, "ParentsActivity", "onResume");

        hasDevice = false; // to enforce update
        updateDeviceState(parentsMode.connectedDevice, true, false);

        parentsMode.messageListener = this;

        final MonitorSession session = parentsMode.session;
        if (session != null) {
            // Each resume resets the session's baseDateTime to 0 when a session exists.
            session.baseDateTime = 0;
        }

        uiHandler.postDelayed(() -> {

        }, 100);

        // With audio off, a countdown resumes for an event that happened while paused, starting
        // from the time already spent.
        if (!config.enableAudio) {
            startNoiseAnimator();
        }

        // The pending message is shown again on every resume for as long as its id stays non-zero.
        if (parentsMode.pendingMessageId != 0) {
            DialogUtils.showMessage(this, parentsMode.pendingMessageId, new DialogCallback() {
                @Override
                public void onCallback(int value) {
                }
            });
        }
    }

    @Override
    public final void onDestroy() {
        // Only logs; the handlers and the listener are released in onPause and exitParentsMode.
        super.onDestroy();
        BabyMonitorLib.log(Log.DEBUG, "ParentsActivity", "onDestroy");
    }

    /**
     * Lets the static superOnBackPressed reach the superclass behaviour, which only an instance
     * method can call through super.
     */
    private void callSuperOnBackPressed() {
        super.onBackPressed();
    }
}
