package androidx.lifecycle;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Stand-in for the shrunk live data that holds a list: e observes it for as long as the owner
 * lives, d reads it, set changes it on the main thread and tells the observers.
 */
public final class LiveList {
    private Object value;
    private final ArrayList<Object[]> observers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void set(Object newValue) {
        value = newValue;
        for (Iterator<Object[]> it = observers.iterator(); it.hasNext(); ) {
            Object[] observer = it.next();
            if (((Activity) observer[0]).isDestroyed()) {
                it.remove();
            } else {
                ((Consumer<Object>) observer[1]).accept(newValue);
            }
        }
    }

    public void e(Activity owner, Consumer<Object> observer) {
        observers.add(new Object[]{owner, observer});
    }

    public Object d() {
        return value;
    }
}
