/*
 * Thin wrapper over one SharedPreferences instance, read through a and written through b.
 */
package app.webview;

import android.content.SharedPreferences;

import com.veldatix.viewer.MainActivity;

import java.util.Set;

// Reads and writes the string stored under the "d" preference key.
public final class PreferenceStore implements x.a_2, x.l_2 {
    public final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public Object a() {
        Set entries = MainActivity.ENTRIES;
        // Returns null, not an empty string, when nothing has been stored under d.
        return this.preferences.getString("d", null);
    }

    @Override
    public Object b(Object obj) {
        String value = (String) obj;
        Set entries = MainActivity.ENTRIES;
        // apply queues the disk write asynchronously, so b returns p.e_2.c before the value is
        // persisted, while a later a call in the same process already sees the new value.
        this.preferences.edit().putString("d", value).apply();
        return p.e_2.c;
    }
}
