/*
 * Switches the app into parents mode, which stops any earlier link, then starts the parents screen
 * and finishes itself so Back does not return here.
 */
package pl.beltavia.babymonitor;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: puts the app into parents mode and opens the parents screen. */
public class MainActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BabyMonitorApp.instance.setMode(BabyMonitorApp.MODE_PARENTS);
        startActivity(new Intent(this, ParentsActivity.class));
        finish();
    }
}
