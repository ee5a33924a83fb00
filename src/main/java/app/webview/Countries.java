/*
 * Fixed table of seven followed countries with their news and education sites, plus two lookups
 * over it. findByIso matches the code ignoring case and returns null when nothing matches.
 * findByName needs an exact name and never returns null, falling back to the table's first entry.
 */
package app.webview;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

// Table des pays suivis.
public abstract class Countries {
    public static final List<Country> COUNTRIES = CollectionsKt.listOf(new Country[]{new Country("Togo", "tg", "https://www.republicoftogo.com",
            "https://education.gouv.tg"),
            new Country("S\u00e9n\u00e9gal", "sn", "https://www.aps.sn", "https://www.education.sn"),
            new Country("Guin\u00e9e", "gn", "https://www.guineenews.org", "https://www.gouvernement.gov.gn"),
            new Country("C\u00f4te d'Ivoire", "ci", "https://www.aip.ci", "https://www.education.gouv.ci"),
            new Country("Burkina Faso", "bf", "https://www.aib.media", "https://www.sig.gov.bf"),
            new Country("B\u00e9nin", "bj", "https://www.gouv.bj/actualites", "https://www.enseignementsecondaire.gouv.bj"),
            new Country("RDC", "cd", "https://www.radiookapi.net", "https://www.primature.gouv.cd")});

    /**
     * Linear scan in table order; "SN" and "sn" both find the Sénégal entry.
     */
    public static Country findByIso(String code) {
        List<Country> list = COUNTRIES;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object nextCountry = iterator.next();
            if (((Country) nextCountry).iso.equalsIgnoreCase(code)) {
                return (Country) nextCountry;
            }
        }
        return null;
    }

    // Pays portant ce nom, sinon le premier de la table.
    public static Country findByName(String name) {
        List<Country> list = COUNTRIES;
        Iterator<Country> iterator = list.iterator();

        Object element;
        // The do-while advances until a name equals the argument or the iterator runs out; in the
        // second case element is left null.
        do {
            if (!iterator.hasNext()) {
                element = null;
                break;
            } else {
                element = iterator.next();
            }
        } while (!((Country) element).nom.equals(name));

        Country found = (Country) element;
        // Example: findByName("togo") fails the case-sensitive match and still returns the first
        // entry, Togo; an unknown name also returns Togo.
        found = found == null ? list.get(0) : found;

        return found;
    }
}
