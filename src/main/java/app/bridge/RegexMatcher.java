package app.bridge;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Wraps a compiled java.util.regex.Pattern and offers whole-string matching, a findAll that hands
 * a WebDataTask starting at index 0 to generateSequence, and a toString that gives the pattern source.
 */
public final class RegexMatcher implements Serializable {
    public final Pattern pattern;

    public RegexMatcher(Pattern pattern) {
        this.pattern = pattern;
    }

    public static kotlin.sequences.Sequence findAll(RegexMatcher matcher, String input) {
        if (input.length() < 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Start index out of bounds: ");
            sb.append(0);
            sb.append(", input length: ");
            sb.append(input.length());
            throw new IndexOutOfBoundsException(sb.toString());
        }
        // The search starts at index 0, so the whole input is scanned; the bounds check above
        // never fires for index 0.
        WebDataTask task = new WebDataTask(matcher, input, 0);
        return kotlin.sequences.SequencesKt.<MatchResult>generateSequence(task, new NextMatchFunction());
    }

    public final boolean matches(String input) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(input, "input");
        // Matcher.matches needs the entire input to match, so pattern "a+" accepts "aaa" but
        // rejects "aab".
        return this.pattern.matcher(input).matches();
    }

    public String toString() {
        String text = this.pattern.toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        return text;
    }

    public RegexMatcher(String pattern) {
        // An invalid pattern makes Pattern.compile throw PatternSyntaxException, so no instance is
        // built.
        Pattern compiled = Pattern.compile(pattern);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(compiled, "compile(...)");
        this.pattern = compiled;
    }

    public RegexMatcher(String pattern, int flags) {
        Pattern compiled = Pattern.compile(pattern, ProfileInstallerCallback.ensureUnicodeCase(flags));
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(compiled, "compile(...)");
        this.pattern = compiled;
    }
}
