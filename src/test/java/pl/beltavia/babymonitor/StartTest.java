/*
 * Launches the app as a user would, then plays one baby-unit message and checks the parents screen
 * before and after it. MainActivity is only built so that it fires its start intent. That intent
 * is taken from the application shadow and replayed into ParentsActivity. deliver posts the
 * message to the main looper, so the looper must be drained before the title changes.
 */
package pl.beltavia.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher, as the README's start command does, plays a baby unit
 * through the engine stand-in, and prints what the parents screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensParentsScreenAndAUnitLinks() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedActivity pops the intent MainActivity started, so ParentsActivity is built
        // with the same intent the launcher would hand it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ParentsActivity screen = Robolectric.buildActivity(ParentsActivity.class, started).setup().get();
        print("started", screen);
        assertEquals(View.VISIBLE, screen.waitingLayout.getVisibility());
        assertEquals("Baby Monitor", screen.titleTextView.getText().toString());

        // Process id 3 with deviceId "cot" stands for a unit reporting itself, and its babyName is
        // what the title should switch to.
        BabyMonitorLib.deliver(3, "{\"deviceId\":\"cot\",\"babyName\":\"Ala\",\"batteryLevel\":64,"
                + "\"localConnection\":true,\"nightVisionSupported\":true,\"lightModeSupported\":true,\"lullabySupported\":true}");
        // deliver only posts to the main looper, so until it is idled the screen still shows "Baby
        // Monitor" and the next assertion would fail.
        shadowOf(Looper.getMainLooper()).idle();
        print("a baby unit linked", screen);
        assertEquals("Ala", screen.titleTextView.getText().toString());
    }

    /**
     * The connection reads "none" whenever the connection button is hidden; only a visible button
     * lets localConnection choose local or remote.
     */
    private static void print(String when, ParentsActivity screen) {
        System.out.println("== " + when + ": title \"" + screen.titleTextView.getText() + "\", "
                + (screen.waitingLayout.getVisibility() == View.VISIBLE ? "waiting for the baby unit" : "video shown")
                + ", battery " + shown(screen.batteryLevelTextView) + ", connection "
                + (screen.connectionTypeButton.getVisibility() == View.VISIBLE ? (screen.localConnection ? "local" : "remote") : "none"));
    }

    private static String shown(TextView view) {
        // A hidden view reports "hidden" instead of whatever text it still holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }
}
