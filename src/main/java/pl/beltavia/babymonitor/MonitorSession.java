/*
 * Holds the alerts that ParentsMode appends in arrival order, which the events screen reads
 * backwards.
 */
package pl.beltavia.babymonitor;

import java.util.ArrayList;

/** One run of parents mode and the alerts it got, for the events screen. */
public class MonitorSession {
    /** An alert: its message (1 noise, 15 the second kind) and when it came. */
    public static final class Alert {
        public final int kind;
        public final long time;

        public Alert(int kind, long time) {
            this.kind = kind;
            this.time = time;
        }
    }

    public long baseDateTime;
    public final ArrayList<Alert> alerts = new ArrayList<>();
}
