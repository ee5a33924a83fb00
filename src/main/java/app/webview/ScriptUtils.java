/*
 * Helpers for script modules. They decode a hex-written EC public key in X.509 form, extract the
 * lowercased host of http and https URLs, compute a SHA-256 digest and pass its bytes to ArraysKt.joinToString,
 * and hold the catalogue of three built-in modules.
 */
package app.webview;

import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Locale;

/**
 * Modules de script : clé publique EC, hôte d'une URL http(s), empreinte
 * SHA-256 et catalogue embarqué.
 */
public abstract class ScriptUtils {
    /** Décode une clé publique EC (X.509) écrite en hexadécimal. */
    public static PublicKey parsePublicKey(String hex) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("EC");
        // Each pair of characters becomes one byte, so an odd trailing character is ignored. A
        // non-hex pair throws NumberFormatException. The byte cast wraps values above 127, e.g.
        // "ff" gives -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int idx = 0; idx < bytes.length; idx++) {
            String substring = hex.substring(idx * 2, (idx * 2) + 2);
            bytes[idx] = (byte) Integer.parseInt(substring, 16);
        }
        // Throws InvalidKeySpecException when the bytes are not a valid X.509 EC key.
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(bytes));
        return publicKey;
    }

    public static final List<ScriptModule> BUILTIN_SCRIPTS = java.util.Arrays.asList(
            new ScriptModule("sombre", "sombre.js", "Mode sombre forcé",
                    "Assombrit les pages qui n'ont pas de thème sombre"),
            new ScriptModule("nettoyage", "nettoyage.js", "Nettoyage de page",
                    "Masque bandeaux de cookies, publicités restantes et fenêtres surgissantes"),
            new ScriptModule("lecture", "lecture.js", "Lecture confortable",
                    "Texte plus grand et lignes aérées sur toutes les pages"));

    /** Hôte en minuscules sans point final pour une URL http(s), sinon "". */
    public static String httpHost(String url) {
        Object host;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (!kotlin.collections.SetsKt.setOf(new String[]{"http", "https"}).contains(scheme != null ? scheme.toLowerCase(Locale.ROOT) : null)) {
                host = "";
            } else {
                String h = uri.getHost();
                if (h == null) h = "";
                host = kotlin.text.StringsKt.trimEnd(h.toLowerCase(Locale.ROOT), '.');
            }
        } catch (Throwable throwable) {
            host = kotlin.ResultKt.createFailure(throwable);
        }
        return (String) (host instanceof kotlin.Result.Failure ? "" : host);
    }

    public static String sha256Hex(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so this lookup does not fail in practice.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(data);
            return kotlin.collections.ArraysKt.joinToString(bytes, "", "", "", -1, "...", new ActionDispatcher(10));
        } catch (Throwable throwable) { throw rethrow(throwable); }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
