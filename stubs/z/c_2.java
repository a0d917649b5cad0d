package z;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for the shrunk compat helper: b loads a drawable. */
public final class c_2 {
    public static Drawable b(Context context, int drawableRes) {
        return context.getDrawable(drawableRes);
    }
}
