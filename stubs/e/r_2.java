package e;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the shrunk activity base class that the app's screens extend. It hands on to
 * android.app.Activity: m registers a result callback, q gives the action bar, s is the
 * navigate-up hook.
 */
public class r_2 extends Activity {
    private final ArrayList<Consumer<Object>> resultCallbacks = new ArrayList<>();

    /** Registers a callback for results of the contract; the request code is its index. */
    public final androidx.activity.result.d_2 m(Consumer<Object> callback, c.b_2 contract) {
        resultCallbacks.add(callback);
        return new androidx.activity.result.d_2(this, contract, resultCallbacks.size() - 1);
    }

    public final Bar q() {
        return new Bar(getActionBar());
    }

    /** The navigate-up hook: true when the screen handled it. */
    public boolean s() {
        return false;
    }

    @Override
    public boolean onNavigateUp() {
        return s() || super.onNavigateUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < resultCallbacks.size()) {
            resultCallbacks.get(requestCode).accept(resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode >= 0 && requestCode < resultCallbacks.size()) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            resultCallbacks.get(requestCode).accept(granted);
        }
    }

    /** The action bar of the screen; q hides it. */
    public static final class Bar {
        private final ActionBar actionBar;

        Bar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void q() {
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }
}
