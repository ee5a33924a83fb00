/*
 * The text captured by one group of a MatchResult and its index range in the input.
 */
package app.bridge;

public final class MatchGroup {
    public final String value;
    public final kotlin.ranges.IntRange range;

    public MatchGroup(String value, kotlin.ranges.IntRange range) {
        this.value = value;
        this.range = range;
    }
}
