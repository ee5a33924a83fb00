/*
 * Holds the AI summary settings: provider, model, custom address and the encrypted key, all in the
 * "ia" SharedPreferences that MainActivity assigns to prefs.
 */
package app.ai;

import android.content.SharedPreferences;

import app.webview.LlmClient;
import app.webview.Provider;
import app.webview.SecureVault;

import org.json.JSONObject;

/** Réglages du résumé par IA : fournisseur, modèle, adresse et clé chiffrée. */
public final class AiStore {
    /** Préférences "ia", affectées par MainActivity. */
    public SharedPreferences prefs;

    /**
     * Enregistre les réglages envoyés par la page ia.html et rend le message à afficher. Une clé
     * vide laisse la clé enregistrée en place ; une clé fournie est chiffrée avant d'être stockée.
     */
    public String applyAiSetting(JSONObject form) throws Exception {
        String id = form.optString("fournisseur");
        Provider provider = LlmClient.INSTANCE.findProvider(id);
        if (provider == null) return "Choisissez un fournisseur";
        String adresse = form.optString("adresse").trim();
        if (adresse.length() > 0 && !LlmClient.INSTANCE.isHttpsUrl(adresse)) return "Adresse refus\u00e9e : https obligatoire";
        SharedPreferences.Editor editor = prefs.edit()
                .putString("fournisseur", provider.id)
                .putString("modele", form.optString("modele").trim())
                .putString("adresse", adresse);
        String cle = form.optString("cle").trim();
        if (cle.length() > 0) editor.putString("cle", SecureVault.encrypt(cle));
        editor.apply();
        return "R\u00e9glages enregistr\u00e9s";
    }
}
