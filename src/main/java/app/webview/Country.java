/*
 * Immutable value for a followed country: display name, ISO code and two source URLs. equals and
 * hashCode cover the same four fields, so a Country works in sets and as a map key.
 */
package app.webview;


// Pays suivi, avec ses sources d'actualités et d'éducation.
public final class Country {
    public final String nom;

    public final String iso;
    public final String actualites;

    public final String education;

    public Country(String nom, String iso, String actualites, String education) {
        this.nom = nom;
        this.iso = iso;
        this.actualites = actualites;
        this.education = education;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Country)) {
            return false;
        }

        String otherNom = ((Country) other).nom;
        if (!this.nom.equals(otherNom)) {
            return false;
        }

        if (!this.iso.equals(((Country) other).iso)) {
            return false;
        }

        if (!this.actualites.equals(((Country) other).actualites)) {
            return false;
        }

        return this.education.equals(((Country) other).education);
    }

    @Override
    public final int hashCode() {
        // All four fields must be non-null, because equals calls equals on them and hashCode
        // starts from nom.hashCode(). Each further step multiplies by 31 and folds in the next
        // field's hashCode.
        int result = this.nom.hashCode() * 31;
        int withIso = (result + this.iso.hashCode()) * 31;
        int withActualites = (withIso + this.actualites.hashCode()) * 31;
        return (withActualites + this.education.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "Pays(nom=" + this.nom + ", iso=" + this.iso + ", actualites=" + this.actualites + ", education=" + this.education + ", regionRecherche=)";
    }
}
