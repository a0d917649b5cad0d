package androidx.activity.result;

import android.app.Activity;

/** Stand-in for the shrunk result launcher: a launches the contract with its input. */
public final class d_2 {
    private final Activity activity;
    private final c.b_2 contract;
    private final int requestCode;

    public d_2(Activity activity, c.b_2 contract, int requestCode) {
        this.activity = activity;
        this.contract = contract;
        this.requestCode = requestCode;
    }

    public void a(Object input) {
        contract.launch(activity, requestCode, input);
    }
}
