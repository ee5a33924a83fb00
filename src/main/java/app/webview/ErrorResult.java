/*
 * Immutable value wrapping an error message, with equality and hashing based only on the message
 * and a text form of Erreur(message=...).
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorResult {
    public final String message;

    public ErrorResult(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ErrorResult)) return false;
        ErrorResult that = (ErrorResult) other;
        return Intrinsics.areEqual(this.message, that.message);
    }

    @Override
    public int hashCode() {
        // Equal messages give equal hashes, which matches equals.
        return this.message.hashCode();
    }

    @Override
    public String toString() {
        return "Erreur(message=" + this.message + ")";
    }
}
