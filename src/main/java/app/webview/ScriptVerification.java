/*
 * Immutable result that pairs a verified ScriptModule with its script text and fingerprint. equals
 * and hashCode are structural over the three fields, so equal modules with the same text and
 * fingerprint compare equal.
 */
package app.webview;

/**
 * Résultat d'une vérification de module.
 */
public final class ScriptVerification {
    public ScriptVerification(ScriptModule module, String script, String fingerprint) {
        this.module = module;
        this.script = script;
        this.fingerprint = fingerprint;
    }

    /** Empreinte du script. */
    public final String fingerprint;

    public final String script;

    /** Le module vérifié. */
    public final ScriptModule module;

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ScriptVerification)) return false;
        ScriptVerification one = (ScriptVerification) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(module, one.module)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(script, one.script)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(fingerprint, one.fingerprint)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Dereferences module, script and fingerprint directly, so all three must be non-null when
        // hashing.
        int h = module.hashCode();
        h = h * 31 + script.hashCode();
        h = h * 31 + fingerprint.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "Verifie(module=" + module + ", script=" + script
                + ", empreinte=" + fingerprint + ")";
    }
}
