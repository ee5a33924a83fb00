/*
 * Thin wrapper over one SharedPreferences instance, read through invoke() and written through
 * invoke(value).
 */
package app.webview;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Reads and writes the string stored under the "d" preference key.
public final class PreferenceStore implements Function0, Function1 {
    public final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public Object invoke() {
        // Returns null, not an empty string, when nothing has been stored under d.
        return this.preferences.getString("d", null);
    }

    @Override
    public Object invoke(Object obj) {
        String value = (String) obj;
        // apply queues the disk write asynchronously, so invoke returns Unit before the value is
        // persisted, while a later invoke() call in the same process already sees the new value.
        this.preferences.edit().putString("d", value).apply();
        return Unit.INSTANCE;
    }
}
