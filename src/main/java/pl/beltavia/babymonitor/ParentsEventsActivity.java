/*
 * Builds a one-off text list of the current session's alerts in a scroll view, with no layout
 * file. The list is made once in onCreate and does not update while the screen stays open.
 */
package pl.beltavia.babymonitor;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;

/** The alerts of the current session, newest first. */
public class ParentsEventsActivity extends AppCompatActivity {
    public TextView eventsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BabyMonitorApp.initActivity(this);
        ParentsMode parentsMode = BabyMonitorApp.instance.parentsMode;
        // Without parents mode there is no session, so an empty list is used and the no-events
        // text shows.
        ArrayList<MonitorSession.Alert> alerts = parentsMode != null ? parentsMode.session.alerts : new ArrayList<>();
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
        StringBuilder lines = new StringBuilder();
        // Walking from the end puts the newest alert first; each line is the local time, two
        // spaces and the label, and any kind other than 1 gets the alert label.
        for (int i = alerts.size() - 1; i >= 0; i--) {
            MonitorSession.Alert alert = alerts.get(i);
            lines.append(timeFormat.format(new Date(alert.time))).append("  ")
                    .append(getString(alert.kind == 1 ? R.string.event_noise : R.string.event_alert)).append('\n');
        }
        eventsTextView = new TextView(this);
        eventsTextView.setPadding(32, 32, 32, 32);
        eventsTextView.setTextColor(getColor(R.color.white));
        eventsTextView.setText(alerts.isEmpty() ? getString(R.string.no_events) : lines.toString().trim());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(eventsTextView);
        setContentView(scrollView);
    }
}
