/*
 * One match of a RegexMatcher in an input: keeps its own java.util.regex.Matcher, placed on that
 * match, and the whole input, so next() can search on from the end of this match.
 */
package app.bridge;

import java.util.AbstractList;
import java.util.List;
import java.util.regex.Matcher;

public final class MatchResult {
    public final Matcher matcher;
    public final CharSequence input;
    /** Groups by index, 0 being the whole match; a group that took no part in the match is null. */
    public final List<MatchGroup> groups;

    public MatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
        this.groups = new AbstractList<MatchGroup>() {
            @Override
            public int size() {
                return MatchResult.this.matcher.groupCount() + 1;
            }

            @Override
            public MatchGroup get(int index) {
                Matcher matcher = MatchResult.this.matcher;
                int start = matcher.start(index);
                return start < 0 ? null : new MatchGroup(matcher.group(index), new kotlin.ranges.IntRange(start, matcher.end(index) - 1));
            }
        };
    }

    /** Group values by index, "" for a group that took no part in the match. */
    public final MatchResultDestructured getDestructured() {
        return new MatchResultDestructured(this);
    }

    /**
     * The next match in the same input, or null. After an empty match the search starts one
     * character further on, so it cannot find the same empty match again.
     */
    public final MatchResult next() {
        int end = this.matcher.end();
        int nextIndex = end + (end == this.matcher.start() ? 1 : 0);
        if (nextIndex > this.input.length()) {
            return null;
        }
        Matcher nextMatcher = this.matcher.pattern().matcher(this.input);
        if (!nextMatcher.find(nextIndex)) {
            return null;
        }
        return new MatchResult(nextMatcher, this.input);
    }
}
