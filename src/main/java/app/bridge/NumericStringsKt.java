/*
 * Parses base-10 text into an Integer or a Long, returning null instead of throwing on empty
 * input, a lone sign, any non-digit character or overflow. Both methods build the value as a
 * negative total, so the magnitude of the minimum value fits. They flip the sign at the end for
 * input without a minus. The class adds static helpers at the bottom of a chain of abstract
 * classes.
 */
package app.bridge;

public abstract class NumericStringsKt extends AbstractResult {
    public static Integer parseInt(String s) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "<this>");
        kotlin.text.CharsKt.checkRadix(10);
        int length = s.length();
        if (length != 0) {
            char firstChar = s.charAt(0);
            int firstIndex = 0;
            // limit is the most negative total allowed: -2147483647 without a minus, so
            // Integer.MAX_VALUE is the largest positive result, and Integer.MIN_VALUE with a
            // minus.
            int limit = -2147483647;
            boolean negative = false;
            // Only a first character below '0' is treated as a possible sign; a leading letter
            // falls through to the digit loop and gives null there.
            if (Character.compare(firstChar, '0') < 0) {
                if (length == 1) {
                    return null;
                }
                if (firstChar != '+') {
                    if (firstChar != '-') {
                        return null;
                    }
                    limit = Integer.MIN_VALUE;
                    firstIndex = 1;
                    negative = true;
                } else {
                    firstIndex = 1;
                }
            }
            // limitDiv starts at a fixed value. The first time total drops below it, it is
            // replaced by limit / 10 and total is checked again. A later drop below the recomputed
            // value returns null, because multiplying by 10 would pass limit.
            int limitDiv = -59652323;
            int total = 0;
            int i = firstIndex;
            while (i < length) {
                int digit = Character.digit((int) s.charAt(i), 10);
                if (digit < 0) {
                    return null;
                }
                if (total < limitDiv) {
                    if (limitDiv != -59652323) {
                        return null;
                    }
                    limitDiv = limit / 10;
                    if (total < limitDiv) {
                        return null;
                    }
                }
                int nextTotal = total * 10;
                // This tests nextTotal - digit < limit without overflowing. For "2147483648": the
                // total before the last digit is -214748364, nextTotal is -2147483640 and limit +
                // 8 is -2147483639, so the result is null. With a leading minus the limit is
                // -2147483648 and the same digits give Integer.MIN_VALUE.
                if (nextTotal < limit + digit) {
                    return null;
                }
                total = nextTotal - digit;
                i++;
            }
            // Example: "-12" runs total 0, -1, -12 and keeps -12; "12" gives the same totals and
            // is negated to 12. Negating is always in range because a positive limit excludes
            // MIN_VALUE.
            int result = negative ? total : -total;
            return Integer.valueOf(result);
        }
        return null;
    }

    /**
     * Uses the same negative-accumulation algorithm as parseInt, with long arithmetic and Long
     * limits.
     */
    public static Long parseLong(String s) {
        kotlin.text.CharsKt.checkRadix(10);
        int length = s.length();
        if (length != 0) {
            char firstChar = s.charAt(0);
            int firstIndex = 0;
            // Without a minus the largest result is Long.MAX_VALUE; Long.MIN_VALUE is reachable
            // only with a minus, which switches limit.
            long limit = -9223372036854775807L;
            boolean negative = false;
            if (Character.compare(firstChar, '0') < 0) {
                if (length == 1) {
                    return null;
                }
                if (firstChar != '+') {
                    if (firstChar != '-') {
                        return null;
                    }
                    limit = Long.MIN_VALUE;
                    firstIndex = 1;
                    negative = true;
                } else {
                    firstIndex = 1;
                }
            }
            long limitDiv = -256204778801521550L;
            long total = 0;
            int i = firstIndex;
            while (i < length) {
                int digit = Character.digit((int) s.charAt(i), 10);
                if (digit < 0) {
                    return null;
                }
                if (total < limitDiv) {
                    if (limitDiv != -256204778801521550L) {
                        return null;
                    }
                    limitDiv = limit / 10L;
                    if (total < limitDiv) {
                        return null;
                    }
                }
                long nextTotal = total * 10L;
                long digitLong = digit;
                if (nextTotal < limit + digitLong) {
                    return null;
                }
                total = nextTotal - digitLong;
                i++;
            }
            long result = negative ? total : -total;
            return Long.valueOf(result);
        }
        return null;
    }
}
