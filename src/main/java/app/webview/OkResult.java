/*
 * Immutable value wrapping a success text, with equality and hashing based only on that text and a
 * text form of Ok(texte=...).
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class OkResult {
    public final String text;

    public OkResult(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OkResult)) return false;
        OkResult that = (OkResult) other;
        return Intrinsics.areEqual(this.text, that.text);
    }

    @Override
    public int hashCode() {
        // Equal texts give equal hashes, which matches equals.
        return this.text.hashCode();
    }

    @Override
    public String toString() {
        return "Ok(texte=" + this.text + ")";
    }
}
