/*
 * Process-wide wrapper around one private SharedPreferences file that holds the highlight type and
 * the selected map layer. The holder class creates the single instance on first use, and get binds
 * the preferences the first time it is called. While no preferences are bound, the accessors do
 * nothing or return 0.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    public static class Holder {
        public static final SettingsStore INSTANCE = new SettingsStore();
    }

    public SharedPreferences prefs = null;

    private SettingsStore() {}

    public static SettingsStore get(Context context) {
        SettingsStore store = Holder.INSTANCE;
        // Only the first caller's context opens the file; contexts passed in later calls are
        // ignored.
        if (store.prefs == null) {
            store.prefs = context.getSharedPreferences("NxSettingsPrefs", Context.MODE_PRIVATE);
        }
        return store;
    }

    public int getHighlightType() {
        // Returns 0 when the key has never been written.
        return prefs != null ? prefs.getInt("highlight_type", 0) : 0;
    }

    public void setHighlightType(int type) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("highlight_type", type);
            // commit writes synchronously on the calling thread, so the new value is stored before
            // the method returns.
            editor.commit();
        }
    }

    public void setMapSelectedLayer(String id) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("map_selected_layer", id);
            editor.commit();
        }
    }

}
