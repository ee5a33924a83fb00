/*
 * Immutable value for a user script tied to a domain: an id, a name, source code, an enabled flag
 * and a flag allowing it in private tabs. Equality compares all six fields, and hashCode folds
 * them in the same order, so equal scripts hash alike.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

/*
 * UserScript
 * Script utilisateur lié à un domaine.
 */
public final class UserScript {
    /**
     * None of the four string fields is checked for null, and hashCode dereferences each one, so a
     * null value makes hashing throw.
     */
    public final String id;
    public final String domain;

    public final String name;
    public final String code;

    public final boolean enabled;

    /* le script peut aussi s'exécuter dans un onglet privé */
    public final boolean isPrivate;

    public UserScript(String id, String domain, String name, String code, boolean enabled, boolean isPrivate) {
        this.id = id;
        this.domain = domain;
        this.name = name;
        this.code = code;
        this.enabled = enabled;
        this.isPrivate = isPrivate;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserScript)) {
            return false;
        }
        UserScript userScript = (UserScript) other;
        if (!Intrinsics.areEqual(this.id, userScript.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.domain, userScript.domain)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, userScript.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.code, userScript.code)) {
            return false;
        }
        if (this.enabled != userScript.enabled) {
            return false;
        }
        if (this.isPrivate != userScript.isPrivate) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int withId = this.id.hashCode() * 31;
        int withDomain = (this.domain.hashCode() + withId) * 31;
        // Folding order is id, domain, name, code, enabled, isPrivate; each step multiplies the
        // running value by 31 before adding the next hash, and int overflow simply wraps.
        return Boolean.hashCode(this.isPrivate) + ((Boolean.hashCode(this.enabled) + (this.code.hashCode() + (this.name.hashCode() + withDomain) * 31) * 31) * 31);
    }

    @Override
    public final String toString() {
        String id = this.id;
        String domain = this.domain;
        String name = this.name;
        String code = this.code;
        // The labels reuse the JSON key names domaine, nom, actif and prive that ScriptRepository
        // writes.
        return "Script(id=" + id + ", domaine=" + domain + ", nom=" + name + ", code=" + code + ", actif=" + this.enabled + ", prive=" + this.isPrivate + ")";
    }
}
