/*
 * JavaScript interface that pages call with a submitted identifier and password. proposer rejects
 * empty or oversized values and rate-limits calls, then posts ActionRunnable kind 4 to the UI
 * thread. That task checks the vault and may show the save dialog.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import com.veldatix.viewer.MainActivity;

/**
 * Pont JavaScript : propose d'enregistrer l'identifiant et le mot de passe
 * saisis dans une page.
 */
public final class CredentialBridge {
    public final MainActivity activity;
    public final TabState page;
    /**
     * Time of the last accepted call in milliseconds. It starts at 0, so the first call always
     * passes the delay check.
     */
    public long dernierEnvoi;

    public CredentialBridge(MainActivity activity, TabState page) {
        this.activity = activity;
        this.page = page;
    }

    /**
     * Called from page JavaScript off the UI thread, hence the later runOnUiThread. Null arguments
     * throw at length. Example: accepted at t=1000, a call at t=3500 is dropped (2500 < 3000) and
     * one at t=4100 is accepted.
     */
    @JavascriptInterface
    public final void proposer(String identifiant, String motDePasse) {
        // Mot de passe vide ou valeurs trop longues : rien à proposer.
        if (motDePasse.length() == 0 || motDePasse.length() > 512 || identifiant.length() > 256) return;
        // Au plus une proposition toutes les 3 s.
        long maintenant = System.currentTimeMillis();
        if (maintenant - dernierEnvoi < 3000L) return;
        dernierEnvoi = maintenant;
        ActionRunnable action = new ActionRunnable(this, identifiant, motDePasse, 4);
        this.activity.runOnUiThread(action);
    }
}
