/*
 * Helpers for user scripts: checks a stored domain and wraps a script's code before it is
 * injected into a page. Used by ScriptRepository (load) and ScriptManager (injectInto, runScript).
 */
package app.webview;

import java.util.Locale;

/** Scripts utilisateur : domaine normalisé et code prêt à injecter. */
public final class ScriptSupport {
    private ScriptSupport() {}

    /**
     * Domaine en minuscules sans point final, ou null s'il n'est pas un nom d'hôte d'au moins
     * deux étiquettes valides (ScriptRepository.idPattern).
     */
    public static String normalizeDomain(String domain) {
        if (domain == null) return null;
        String d = kotlin.text.StringsKt.trimEnd(domain.trim().toLowerCase(Locale.ROOT), '.');
        if (d.length() == 0 || d.length() > 253) return null;
        String[] labels = d.split("\\.", -1);
        if (labels.length < 2) return null;
        for (String label : labels) {
            if (!ScriptRepository.idPattern.matches(label)) return null;
        }
        return d;
    }

    /** Code du script dans une fonction isolée : une erreur du script ne touche pas la page. */
    public static String wrapScript(UserScript script) {
        return "(function(){try{\n" + script.code + "\n}catch(e){}})();";
    }
}
