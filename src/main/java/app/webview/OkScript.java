/*
 * Wraps one UserScript as a successful result. Equality, hash and text form all come from the
 * wrapped script, so two OkScript values are equal exactly when their scripts are equal.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

/*
 * OkScript
 * Résultat valide portant un script utilisateur.
 */
public final class OkScript {
    public final UserScript script;

    public OkScript(UserScript script) {
        this.script = script;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkScript)) {
            return false;
        }
        OkScript okScript = (OkScript) other;
        if (Intrinsics.areEqual(this.script, okScript.script)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Throws if script is null, because the hash is taken directly from it.
        return this.script.hashCode();
    }

    @Override
    public final String toString() {
        return "Ok(script=" + this.script + ")";
    }
}
