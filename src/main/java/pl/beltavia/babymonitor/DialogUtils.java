/*
 * Shows one- or two-button alert dialogs and turns each press into a DialogCallback value: the
 * positive button reports FIRST_BUTTON_PRESSED and the negative one SECOND_BUTTON_PRESSED.
 */
package pl.beltavia.babymonitor;

import android.app.Activity;
import android.app.AlertDialog;

public final class DialogUtils {
    public static void showMessage(Activity activity, int resId, DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(resId)
                .setPositiveButton(R.string.ok, (dialog, which) -> answer(callback, DialogCallback.FIRST_BUTTON_PRESSED))
                .show();
    }

    public static void showQuestion(Activity activity, String text, DialogCallback callback, int firstButtonResId, int secondButtonResId) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(firstButtonResId, (dialog, which) -> answer(callback, DialogCallback.FIRST_BUTTON_PRESSED))
                .setNegativeButton(secondButtonResId, (dialog, which) -> answer(callback, DialogCallback.SECOND_BUTTON_PRESSED))
                .show();
    }

    /**
     * A null callback is allowed; the press then closes the dialog and nothing is reported.
     */
    private static void answer(DialogCallback callback, int value) {
        if (callback != null) {
            callback.onCallback(value);
        }
    }
}
