/*
 * Dialog button handler that branches on kind. Kinds 0 and 1 answer a site permission dialog: they
 * store "Autorisé" or "Bloqué" for (host, source), then run the request or answer false. Any other
 * kind saves a credential in the SecureVault array under the vault's lock. For kinds 0 and 1,
 * username holds the permission source; otherwise it holds the login. payload is the request, the
 * callback or the password.
 */
package app.webview;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Réponses aux boîtes de dialogue : autoriser ou refuser un accès, enregistrer
 * un identifiant.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final String host;
    public final String username;
    public final Object payload;

    public DialogClickListener(Object owner, String host, String username, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.host = host;
        this.username = username;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Any failure, JSON errors from the vault included, propagates unchanged through rethrow.
        try {
            switch (this.kind) {
                case 0: {
                    BrowserChromeClient browserChrome = (BrowserChromeClient) this.owner;
                    String hote = this.host;
                    String source = this.username;
                    PermissionOrSaveAction autoriser = (PermissionOrSaveAction) this.payload;
                    // The choice is stored before the request runs, so later requests for the same
                    // host and source skip the dialog in PermissionDialog.
                    browserChrome.activity.getSettings().putSiteSetting(hote, source, "Autorisé");
                    autoriser.invoke();
                    break;
                }
                case 1: {
                    BrowserChromeClient browserChrome = (BrowserChromeClient) this.owner;
                    String hote = this.host;
                    String source = this.username;
                    kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.payload;
                    browserChrome.activity.getSettings().putSiteSetting(hote, source, "Bloqué");
                    callback.invoke(Boolean.FALSE);
                    break;
                }
                default: {
                    // Met à jour l'entrée (hôte, identifiant) existante, sinon en ajoute une.
                    CredentialBridge bridge = (CredentialBridge) this.owner;
                    String hote = this.host;
                    String identifiant = this.username;
                    String mdp = (String) this.payload;
                    SecureVault vault = bridge.activity.getVault();
                    // Load, modify and save happen under one lock on the vault. Without it, two
                    // saves could both load the old array and one of the writes would be lost.
                    synchronized (vault) {
                        JSONArray table = vault.loadArray();
                        int index = 0;
                        while (index < table.length()) {
                            JSONObject entry = table.getJSONObject(index);
                            // Matches on host and identifier only; optString gives "" for a
                            // missing key. Example: a stored entry for a.fr and bob saved again
                            // with a new password keeps its id and gets a new "chiffre".
                            if ((kotlin.jvm.internal.Intrinsics.areEqual(entry.optString("hote"), hote)
                                    && kotlin.jvm.internal.Intrinsics.areEqual(entry.optString("identifiant"), identifiant))) {
                                // Seul le secret chiffré est remplacé.
                                entry.put("chiffre", SecureVault.encrypt(mdp));
                                vault.saveArray(table);
                                return;
                            }
                            index++;
                        }
                        JSONObject entry = new JSONObject();
                        long now = System.currentTimeMillis();
                        // The id is the current time in base 36, e.g. 1000 gives "rs". Two entries
                        // added in the same millisecond get the same id.
                        String id = Long.toString(now, 36);
                        table.put(entry.put("id", id).put("hote", hote).put("identifiant", identifiant).put("chiffre", SecureVault.encrypt(mdp)));
                        vault.saveArray(table);
                    }
                    break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
