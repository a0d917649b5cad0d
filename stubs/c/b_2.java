package c;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the shrunk result contract: an Intent input starts an activity for a result, a
 * String[] input asks for those permissions.
 */
public final class b_2 {
    public void launch(Activity activity, int requestCode, Object input) {
        if (input instanceof String[]) {
            activity.requestPermissions((String[]) input, requestCode);
        } else {
            activity.startActivityForResult((Intent) input, requestCode);
        }
    }
}
