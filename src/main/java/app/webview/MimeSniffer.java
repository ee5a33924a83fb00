/*
 * Guesses an image mime type from the leading bytes of downloaded content by comparing them with
 * fixed byte signatures. The class also holds two precompiled patterns, one for link tags and one
 * for their attributes.
 */
package app.webview;

import app.bridge.RegexMatcher;

/** Déduction du type mime d'un contenu téléchargé à partir de ses octets de
 * tête (signature). */
public abstract class MimeSniffer {
    /** Motifs précompilés : balises {@code <link>} et leurs attributs. */
    public static final RegexMatcher htmlTagPattern = new RegexMatcher("<link\\b[^>]*>", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 captures the attribute name, and the value lands in group 2, 3 or 4 depending on
     * whether it is double-quoted, single-quoted or bare.
     */
    public static final RegexMatcher attributePattern = new RegexMatcher("([a-zA-Z-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /**
     * Identifie le mime déduit à partir des octets de tête (la signature).
     * Renvoie nul si rien n'est reconnu.
     */
    public static String detectMimeType(byte[] data) {
        // Inputs shorter than 8 bytes return null even where a check reads fewer bytes. WebP also
        // needs more than 12 bytes and tests bytes 8 to 11.
        if (data.length < 8) {
            return null;
        }
        int first = data[0] & 255;
        if (first == 137 && (data[1] & 255) == 80 && (data[2] & 255) == 78 && (data[3] & 255) == 71) {
            return "image/png";
        }
        if (first == 71 && (data[1] & 255) == 73 && (data[2] & 255) == 70) {
            return "image/gif";
        }
        if (first == 255 && (data[1] & 255) == 216) {
            return "image/jpeg";
        }
        if (first == 0 && (data[1] & 255) == 0 && (data[2] & 255) == 1 && (data[3] & 255) == 0) {
            return "image/x-icon";
        }
        if (data.length > 12 && (data[8] & 255) == 87 && (data[9] & 255) == 69 && (data[10] & 255) == 66 && (data[11] & 255) == 80) {
            return "image/webp";
        }
        return null;
    }
}
