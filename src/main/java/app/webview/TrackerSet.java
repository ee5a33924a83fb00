/*
 * Answers whether a host or one of its parent domains appears in a sorted table of 64-bit name
 * hashes. containsDomain hashes each candidate name and looks the hash up by binary search in the
 * buffer. On a miss it retries on the text after a dot until one of the dot checks stops it.
 */
package app.webview;

import java.nio.LongBuffer;
import java.util.Locale;

import kotlin.text.Charsets;

/** Ensemble trié de hachages de domaines (FNV-1a 64 bits), interrogé par
 * recherche dichotomique. */
public final class TrackerSet {
    /** Ensemble vide. */
    public static final TrackerSet EMPTY;

    /**
     * Must be sorted ascending as signed longs from index 0 to limit, or the binary search can
     * miss entries.
     */
    public final LongBuffer hashes;

    static {
        LongBuffer noHashes = LongBuffer.wrap(new long[0]);
        // With limit 0, hi starts at -1, so every lookup on EMPTY misses and returns false.
        EMPTY = new TrackerSet(noHashes);
    }

    public TrackerSet(LongBuffer hashes) {
        this.hashes = hashes;
    }

    /** Vrai si l'hôte ou l'un de ses domaines parents (hors domaine de
     * premier niveau seul) figure dans l'ensemble. */
    public final boolean containsDomain(String hote) {
        String domaine = kotlin.text.StringsKt.trimEnd(hote.toLowerCase(Locale.ROOT), '.');
        while (true) {
            String lowerCase = domaine.toLowerCase(Locale.ROOT);
            byte[] bytes = lowerCase.getBytes(Charsets.UTF_8);
            long hash = -3750763034362895579L;
            int length = bytes.length;
            for (int i = 0; i < length; i++) {
                // Each byte is masked to 0..255 before the XOR, and the multiply wraps on
                // overflow, which the fixed-width hash relies on.
                hash = (bytes[i] & 255) ^ hash;
                hash *= 1099511628211L;
            }
            LongBuffer table = this.hashes;
            int lo = 0;
            int hi = table.limit() - 1;
            while (true) {
                if (lo > hi) {
                    break;
                }
                // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
                int mid = (lo + hi) >>> 1;
                long entry = table.get(mid);
                if (entry < hash) {
                    lo = mid + 1;
                } else if (entry > hash) {
                    hi = mid - 1;
                } else {
                    return true;
                }
            }
            int dot = kotlin.text.StringsKt.indexOf(domaine, '.', 0, false);
            if (dot < 0) {
                return false;
            }
            if (kotlin.text.StringsKt.indexOf(domaine, '.', dot + 1, false) < 0) {
                return false;
            }
            domaine = domaine.substring(dot + 1);
        }
    }
}
