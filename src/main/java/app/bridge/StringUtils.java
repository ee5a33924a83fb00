/*
 * String helpers shared by the bridge and web view classes.
 */
package app.bridge;

/** Outils de chaînes. */
public final class StringUtils {
    private StringUtils() {}

    /** Les [n] premiers caractères de [s] (tout [s] s'il est plus court). */
    public static String take(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    /** Vrai si [s] est null, vide ou fait seulement de blancs. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }
}
