package y;

import android.content.Context;
import android.content.res.ColorStateList;

/** Stand-in for the shrunk compat helper: a checks a permission, c loads a colour state list. */
public final class e_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static ColorStateList c(Context context, int colorRes) {
        return context.getColorStateList(colorRes);
    }
}
