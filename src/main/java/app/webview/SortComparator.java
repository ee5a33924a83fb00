/*
 * Orders elements by a rule chosen by kind. Kind 0 compares map entries by the size of their List
 * value, and kind 1 compares pairs by their Integer second. Kind 2 compares JSON objects by the
 * "date" string, kind 3 compares them by "id" read as a long, and any other kind compares Headline
 * dates. Kinds 0, 2 and the default pass right before left, which reverses compareValues's
 * order, while kinds 1 and 3 pass left first. Each kind casts without checking, so it must only
 * see elements of its type.
 */
package app.webview;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) { this.kind = kind; }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0: return ComparisonsKt.compareValues(
                ((List)((Map.Entry)right).getValue()).size(),
                ((List)((Map.Entry)left).getValue()).size()
            );
            case 1: return ComparisonsKt.compareValues(
                (Integer) ((Pair)left).getSecond(),
                (Integer) ((Pair)right).getSecond()
            );
            case 2: return ComparisonsKt.compareValues(
                ((JSONObject) right).optString("date"),
                ((JSONObject) left).optString("date")
            );
            case 3: return ComparisonsKt.compareValues(
                ((JSONObject) left).optLong("id"),
                ((JSONObject) right).optLong("id")
            );
            default: return ComparisonsKt.compareValues(
                ((Headline)right).date,
                ((Headline)left).date
            );
        }
    }
}
