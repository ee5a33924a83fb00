/*
 * Wraps a SortComparator and returns its result unless that result is 0.
 */
package app.webview;

import java.util.Comparator;

import org.json.JSONObject;

import kotlin.comparisons.ComparisonsKt;

// Départage les égalités du comparateur principal par id décroissant.
public final class TieBreakComparator implements Comparator {
    public final SortComparator primary;

    public TieBreakComparator(SortComparator primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object first, Object second) {
        int prim = this.primary.compare(first, second);
        if (prim != 0) return prim;

        // Ties are broken by "id" read with optLong, passing second before first. The wrapper
        // therefore only suits primaries that sort JSONObject elements, such as kinds 2 and 3.
        return ComparisonsKt.compareValues(
            ((JSONObject) second).optLong("id"),
            ((JSONObject) first).optLong("id")
        );
    }
}
