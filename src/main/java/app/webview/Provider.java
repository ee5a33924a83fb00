/*
 * Immutable value grouping a provider's id, name, address, model and format. Equality covers all
 * five fields and the hash is built from the same fields.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

/*
 * Provider
 * Fournisseur : identifiant, nom, adresse, modèle et format.
 */
public final class Provider {
    public final String id;
    public final String name;

    public final String address;

    public final String model;

    public final String format;

    public Provider(String id, String name, String address, String model, String format) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.model = model;
        this.format = format;
    }

    @Override
    public final boolean equals(Object other) {
        // Identity short-circuits; otherwise the other object must be a Provider that matches
        // field by field through Intrinsics.areEqual, which treats two nulls as equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof Provider)) {
            return false;
        }
        Provider fournisseur = (Provider) other;
        if (!Intrinsics.areEqual(this.id, fournisseur.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, fournisseur.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.address, fournisseur.address)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.model, fournisseur.model)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.format, fournisseur.format)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds id, name, address, model and format in that order, multiplying the running value
        // by 31 before each addition; any null field makes this throw.
        return this.format.hashCode() + (this.model.hashCode() + (this.address.hashCode() + (this.name.hashCode() + this.id.hashCode() * 31) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        // The labels use the French names nom, adresse and modele.
        return "Fournisseur(id=" + this.id + ", nom=" + this.name + ", adresse=" + this.address + ", modele=" + this.model + ", format=" + this.format + ")";
    }
}
