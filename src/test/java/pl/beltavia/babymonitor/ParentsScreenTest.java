/*
 * Robolectric tests that open the parents screen the way the launcher does, drive it with messages
 * fed through BabyMonitorLib.deliver, and check views, saved preferences, the settings the unit
 * holds and the engine's audio and video flags. Each test gets a fresh unit id, so nothing stored
 * under an id by an earlier test can match. Time moves only when a test idles the main looper,
 * which is how delayed steps such as the unlock dialog and the screensaver are reached.
 */
package pl.beltavia.babymonitor;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The parents screen, opened from the launcher, with a baby unit played through the engine. */
@RunWith(RobolectricTestRunner.class)
public class ParentsScreenTest {
    private static int units;
    /**
     * units is static, so it keeps counting across the run: unit1, unit2 and so on.
     */
    private final String unitId = "unit" + (++units);
    private ActivityController<ParentsActivity> controller;
    private ParentsActivity screen;

    @Before
    public void openFromLauncher() {
        // MainActivity switches to parents mode and starts ParentsActivity; that Intent is taken
        // from the shadow application and used to build the screen under test.
        Robolectric.buildActivity(MainActivity.class).setup();
        controller = Robolectric.buildActivity(ParentsActivity.class, nextStarted()).setup();
        screen = controller.get();
    }

    @After
    public void unpaid() {
        // Each test ends unpaid, whatever it set.
        Billing.setPurchasedForTest(false);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    /**
     * Single quotes become double quotes, so tests write JSON without escapes; idling then runs
     * everything posted to the main looper.
     */
    private void deliver(int processId, String json) {
        BabyMonitorLib.deliver(processId, json.replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs just the alert, not the flash and countdown animations after it. */
    private static void alert(int processId) {
        BabyMonitorLib.deliver(processId, "{}");
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void link(String state) {
        // Sends message 3 for this test's unit with every feature supported; state holds extra
        // pairs, each starting with a comma, placed inside the object.
        deliver(3, "{'deviceId':'" + unitId + "','nightVisionSupported':true,'lightModeSupported':true,'lullabySupported':true" + state + "}");
    }

    /**
     * refresh sees the new purchase state and posts message 5; later(0) runs it so the screen
     * updates.
     */
    private void pay() {
        Billing.setPurchasedForTest(true);
        screen.parentsMode.refresh();
        later(0);
    }

    /**
     * The settings JSON the engine holds for this unit, which shows what the screen sent.
     */
    private JSONObject unit() {
        return BabyMonitorLib.units.get(unitId).config;
    }

    /**
     * Icons are compared by the drawable resource they were created from.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void linkShowsTheUnitAndAnUnpaidUserGetsTheUnlockMessage() {
        // resourceId 100 is the HD stream, so the quality button shows HD; the missing
        // localConnection stays false, which gives the remote-link icon.
        link(",'babyName':'Ala','batteryLevel':50,'resourceId':100,'nightVision':true");
        assertEquals(View.GONE, screen.waitingLayout.getVisibility());
        assertEquals("Ala", screen.titleTextView.getText().toString());
        assertEquals("50%", screen.batteryLevelTextView.getText().toString());
        assertEquals(R.drawable.ic_connection_remote, icon(screen.connectionTypeButton));
        assertEquals(R.drawable.ic_night_vision_on, icon(screen.nightVisionButton));
        assertEquals(R.drawable.ic_action_image_quality_hd, icon(screen.imageQualityButton));
        assertTrue(BabyMonitorLib.parentVideo);
        // The unlock message for an unpaid user comes after a delay, so the clock moves one
        // second.
        later(1000);
        assertEquals(screen.getString(R.string.unlock_register_short), dialogText());
    }

    @Test
    public void batteryBandsPickTheirIcons() {
        // Pairs of reported level and expected icon; a level above 100, such as 120, shows the
        // charging icon.
        int[][] levels = {{5, R.drawable.ic_battery_0}, {50, R.drawable.ic_battery_3}, {97, R.drawable.ic_battery_6},
                {100, R.drawable.ic_battery_full}, {120, R.drawable.ic_battery_charging}};
        for (int[] level : levels) {
            link(",'batteryLevel':" + level[0]);
            assertEquals(level[1], icon(screen.batteryButton));
        }
        // Link messages change only the keys they carry, so batteryCharging is set while the level
        // returns to 5.
        link(",'batteryLevel':5,'batteryCharging':true");
        assertEquals(R.drawable.ic_battery_charging, icon(screen.batteryButton));
    }

    @Test
    public void unlinkGoesBackToWaitingWithTheGenericTitle() {
        link(",'babyName':'Ala'");
        deliver(4, "{}");
        assertEquals(View.VISIBLE, screen.waitingLayout.getVisibility());
        assertEquals(screen.getString(R.string.parents_mode_title), screen.titleTextView.getText().toString());
        // A second unlink with no unit linked keeps the waiting screen.
        deliver(4, "{}");
        assertEquals(View.VISIBLE, screen.waitingLayout.getVisibility());
    }

    @Test
    public void alertsFlashOnlyWhenNotBlockedAndAreKeptForTheEventsScreen() {
        // With enableAudio off and audioOnNoise on, sound plays only inside an alert's window, so
        // parentAudio shows the alert opened it.
        screen.config.audioOnNoise = true;
        screen.config.enableAudio = false;
        link(",'localConnection':true");
        later(2000);
        // While unpaid the alert is blocked, with no flash and no animator, yet it is still
        // recorded, which is why the session holds two alerts at the end.
        alert(1);
        assertEquals(View.GONE, screen.flashFrameLayout.getVisibility());
        assertNull(screen.noiseAnimator);
        pay();
        alert(15);
        assertEquals(View.VISIBLE, screen.flashFrameLayout.getVisibility());
        assertTrue(screen.noiseAnimator != null);
        assertTrue(BabyMonitorLib.parentAudio);
        assertEquals(2, screen.parentsMode.session.alerts.size());
    }

    @Test
    public void alertDismissesTheScreensaver() {
        pay();
        link("");
        // 21 seconds without input brings the screensaver on a remote link, and a missing
        // localConnection counts as remote.
        later(21000);
        assertTrue(screen.screensaverShown);
        deliver(1, "{}");
        assertFalse(screen.screensaverShown);
        assertEquals(View.GONE, screen.screensaverLayout.getVisibility());
    }

    @Test
    public void unitSettingsChangeLightLullabyAndTitle() {
        link(",'babyName':'Ala'");
        // Message 2 changes settings without a new link message; lightMode 3 is LIGHT_FLASH and
        // the title follows the new name.
        deliver(2, "{'deviceId':'" + unitId + "','babyName':'Ola','lightMode':3,'playNoise':true}");
        assertEquals(R.drawable.ic_light_flash, icon(screen.lightButton));
        assertEquals(R.drawable.ic_play_noise, icon(screen.playButton));
        assertEquals("Ola", screen.titleTextView.getText().toString());
    }

    @Test
    public void qualityNoticesShowTheirTextAndOthersNothing() {
        link("");
        // text_id 0, 2 and 3 each map to a quality notice, while 1 shows no toast.
        int[][] notices = {{0, R.string.connection_low_transfer}, {2, R.string.switched_to_hd}, {3, R.string.switched_to_sd}};
        for (int[] notice : notices) {
            deliver(16, "{'text_id':" + notice[0] + "}");
            assertEquals(screen.getString(notice[1]), ShadowToast.getTextOfLatestToast());
        }
        // From here the count includes only new toasts.
        ShadowToast.reset();
        deliver(16, "{'text_id':1}");
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void messageForTheParentShowsAgainOnResume() {
        link("");
        // The message id is a string resource id, so the dialog shows that string; ParentsMode
        // keeps it as pendingMessageId, and pause then resume shows it again.
        deliver(11, "{'messageId':" + R.string.keep_screen_on_not_very_long + "}");
        assertEquals(screen.getString(R.string.keep_screen_on_not_very_long), dialogText());
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertEquals(screen.getString(R.string.keep_screen_on_not_very_long), dialogText());
    }

    @Test
    public void payingEndsTheSoftTrialAndUnlocksTheControls() {
        link("");
        // While unpaid, a locked control shows the locked-function dialog instead of its menu.
        screen.lightButton.performClick();
        assertEquals(screen.getString(R.string.dialog_locked_function), dialogText());
        // With enableAudio off no sound plays after paying, so the level meter stays hidden.
        screen.config.enableAudio = false;
        pay();
        assertFalse(screen.parentsMode.isSoftTrial());
        assertEquals(View.INVISIBLE, screen.soundLevelMeter.getVisibility());
        screen.lightButton.performClick();
        assertEquals(View.VISIBLE, screen.lightFlashButton.getVisibility());
    }

    @Test
    public void tapsOnVideoOrWaitingScreenToggleThePanels() {
        screen.waitingLayout.performClick();
        assertEquals(View.INVISIBLE, screen.topPanel.getVisibility());
        link("");
        screen.bufferSurfaceView.performClick();
        assertEquals(View.VISIBLE, screen.bottomPanel.getVisibility());
    }

    @Test
    public void muteIsSavedAndStopsTheVoiceCommandAndSound() throws Exception {
        // The unit reports recording 2 playing, so muting must send playOwnLullaby 0 as well as
        // turn the parent's audio off.
        link(",'playOwnLullaby':2");
        screen.muteButton.performClick();
        later(0);
        assertTrue(Utils.getDefaultPreferences().getBoolean("muteSoundEnabled", false));
        assertEquals(0, unit().getInt("playOwnLullaby"));
        assertFalse(BabyMonitorLib.parentAudio);
        assertEquals(R.drawable.ic_sound_off, icon(screen.muteButton));
    }

    @Test
    public void pushToTalkSendsTheClipToTheUnit() {
        link("");
        // Pressing starts recording and releasing sends the clip; recordSound reads at least once,
        // so even this 10 ms press gives a non-empty clip.
        screen.micButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(R.drawable.ic_mic_talking, icon(screen.micButton));
        screen.micButton.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(screen.parentsMode.soundRecorder);
        assertEquals(R.drawable.ic_mic, icon(screen.micButton));
        assertTrue(BabyMonitorLib.units.get(unitId).talkClips.get(0).length > 0);
    }

    @Test
    public void lightMenuSwitchesTheUnitsLight() throws Exception {
        pay();
        link("");
        screen.lightButton.performClick();
        // Flash in the light menu sends lightMode 3; later(0) runs the posted work before the
        // checks.
        screen.lightFlashButton.performClick();
        later(0);
        assertEquals(LocalConfig.LIGHT_FLASH, unit().getInt("lightMode"));
        assertEquals(R.drawable.ic_light_flash, icon(screen.lightButton));
        // Choosing the screen light keeps the unit at flash for a while: at 200 ms the unit still
        // has flash and the flash frame shows, and screen mode arrives by 500 ms.
        screen.lightScreenButton.performClick();
        assertEquals(screen.getString(R.string.enabled), ShadowToast.getTextOfLatestToast());
        later(200);
        assertEquals(View.VISIBLE, screen.flashFrameLayout.getVisibility());
        assertEquals(LocalConfig.LIGHT_FLASH, unit().getInt("lightMode"));
        later(300);
        assertEquals(LocalConfig.LIGHT_SCREEN, unit().getInt("lightMode"));
    }

    @Test
    public void nightVisionTogglesOnTheUnit() throws Exception {
        pay();
        link("");
        // Each tap sends the opposite of the local nightVision, so the second tap sends false only
        // once the first change has reached sharedConfig, which later(0) allows.
        screen.nightVisionButton.performClick();
        later(0);
        assertTrue(unit().getBoolean("nightVision"));
        screen.nightVisionButton.performClick();
        later(0);
        assertFalse(unit().getBoolean("nightVision"));
    }

    @Test
    public void lullabyMenuPlaysAndStopsOnTheUnit() throws Exception {
        pay();
        // One recording is reported yet three slots exist; the empty ones stay hidden, as
        // playOwn1Button shows.
        link(",'voiceCommands':[{'id':7,'name':'Mum'}]");
        assertEquals(3, screen.voiceCommandButtons.size());
        screen.playButton.performClick();
        screen.playLullabyButton.performClick();
        later(0);
        assertTrue(unit().getBoolean("playLullaby"));
        assertEquals(R.drawable.ic_play_lullaby, icon(screen.playButton));
        // Choosing the song while it plays stops it.
        screen.playButton.performClick();
        screen.playLullabyButton.performClick();
        later(0);
        assertFalse(unit().getBoolean("playLullaby"));
        screen.playButton.performClick();
        assertEquals("Mum", ((android.widget.TextView) screen.findViewById(R.id.playOwn0TextView)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.playOwn1Button).getVisibility());
        screen.findViewById(R.id.playOwn0Button).performClick();
        later(0);
        // Tapping the slot sends recording 7's id, and the play button takes the own-recording
        // icon.
        assertEquals(7, unit().getInt("playOwnLullaby"));
        assertEquals(R.drawable.ic_play_own, icon(screen.playButton));
    }

    @Test
    public void keepScreenOnIsSavedAndSetsTheWindowFlag() {
        // The window flag and the saved preference change together; a second tap clears the flag.
        screen.keepScreenOnButton.performClick();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(Utils.getDefaultPreferences().getBoolean("keepParentScreenOn", false));
        assertEquals(R.drawable.ic_keep_screen_on, icon(screen.keepScreenOnButton));
        screen.keepScreenOnButton.performClick();
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void sdHdButtonShowsOnARemoteLinkAndDisablesOnATap() {
        link(",'localConnection':true");
        assertEquals(View.GONE, screen.imageQualityButton.getVisibility());
        link(",'localConnection':false");
        assertEquals(View.VISIBLE, screen.imageQualityButton.getVisibility());
        screen.imageQualityButton.performClick();
        assertFalse(screen.imageQualityButton.isEnabled());
    }

    @Test
    public void screensaverComesOnlyOnARemoteLinkAndPausesTheVideo() {
        link(",'localConnection':true");
        // On a local link 21 seconds pass with no screensaver; on a remote one the same wait shows
        // it and stops the video, and a tap brings the video back within 500 ms.
        later(21000);
        assertFalse(screen.screensaverShown);
        link(",'localConnection':false");
        later(21000);
        assertTrue(screen.screensaverShown);
        assertFalse(BabyMonitorLib.parentVideo);
        screen.screensaverLayout.performClick();
        later(500);
        assertFalse(screen.screensaverShown);
        assertTrue(BabyMonitorLib.parentVideo);
        assertEquals(View.GONE, screen.screensaverLayout.getVisibility());
    }

    @Test
    public void eventsScreenListsTheSessionsAlertsNewestFirst() {
        link("");
        // Noise (1) comes before the alert (15), so the newest-first list starts with the alert
        // label.
        deliver(1, "{}");
        deliver(15, "{}");
        screen.findViewById(R.id.eventsImageButton).performClick();
        ParentsEventsActivity events = Robolectric.buildActivity(ParentsEventsActivity.class, nextStarted()).setup().get();
        String[] lines = events.eventsTextView.getText().toString().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(events.getString(R.string.event_alert)));
        assertTrue(lines[1].endsWith(events.getString(R.string.event_noise)));
    }

    /**
     * Opens settings from the screen, edits the form, finishes it so onPause saves, and hands
     * RESULT_OK back to the screen as the system would.
     */
    private void changeSettings(String babyName, boolean flashOnNoise) {
        screen.settingsButton.performClick();
        Intent request = nextStarted();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request).setup();
        settings.get().babyNameEditText.setText(babyName);
        settings.get().flashOnNoiseCheckBox.setChecked(flashOnNoise);
        settings.get().finish();
        settings.pause().stop().destroy();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        later(0);
    }

    @Test
    public void settingsChangeNameAndFlashOnNoise() throws Exception {
        link(",'babyName':'Ala'");
        changeSettings("Ola", true);
        assertEquals("Ola", screen.titleTextView.getText().toString());
        assertEquals("Ola", unit().getString("babyName"));
        assertEquals(R.drawable.ic_keep_screen_on, icon(screen.keepScreenOnButton));
        // An empty name brings back the generic title.
        changeSettings("", false);
        assertEquals(screen.getString(R.string.parents_mode_title), screen.titleTextView.getText().toString());
        screen.settingsButton.performClick();
        Intent request = nextStarted();
        // Unlinks while settings are open and the screen is paused; the result arriving after that
        // must leave the waiting screen on resume.
        controller.pause();
        deliver(4, "{}");
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(View.VISIBLE, screen.waitingLayout.getVisibility());
    }

    @Test
    public void backAsksFirstAndOkLeavesParentsMode() {
        link("");
        screen.onBackPressed();
        // The negative button keeps parents mode; the positive one finishes the screen, clears
        // parentsMode and stops the video.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        later(0);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(0);
        assertTrue(screen.isFinishing());
        assertNull(BabyMonitorApp.instance.parentsMode);
        assertFalse(BabyMonitorLib.parentVideo);
    }

    @Test
    public void closeButtonLeavesTheScreen() {
        screen.findViewById(R.id.closeButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationPermissionIsAskedUnlessTheUserSaidNo() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // commit writes at once, so the next screen built reads the user's refusal.
        Utils.getDefaultPreferences().edit().putBoolean("do_not_ask_for_notification", true).commit();
        ParentsActivity again = Robolectric.buildActivity(ParentsActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void pausedScreenGetsNoMessagesAndResumeRebuildsIt() {
        // While paused a link message leaves the views as they were; resume brings them up to date
        // with the link made meanwhile.
        controller.pause();
        link(",'babyName':'Ala'");
        assertEquals(View.VISIBLE, screen.waitingLayout.getVisibility());
        controller.resume();
        assertEquals(View.GONE, screen.waitingLayout.getVisibility());
        assertEquals("Ala", screen.titleTextView.getText().toString());
    }
}
