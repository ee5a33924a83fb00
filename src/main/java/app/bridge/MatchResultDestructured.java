/*
 * The group values of a MatchResult as a list of strings: entry i is group i, or "" when that
 * group took no part in the match.
 */
package app.bridge;

import java.util.AbstractList;

public final class MatchResultDestructured extends AbstractList<String> {
    public final MatchResult match;

    public MatchResultDestructured(MatchResult match) {
        this.match = match;
    }

    @Override
    public int size() {
        return this.match.matcher.groupCount() + 1;
    }

    @Override
    public String get(int index) {
        return getOrEmpty(index);
    }

    public final String getOrEmpty(int index) {
        String group = this.match.matcher.group(index);
        return group != null ? group : "";
    }
}
