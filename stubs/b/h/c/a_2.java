package b.h.c;

import android.content.Context;
import androidx.core.content.ContextCompat;

/** Shim for the shrunk name of androidx.core.content.ContextCompat. */
public class a_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int b(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
