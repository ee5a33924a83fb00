/*
 * Runnable that settles a site permission request. It reads the stored answer for (host, source)
 * from the settings. "Autorisé" runs PermissionOrSaveAction at once and "Bloqué" answers false. Any
 * other value shows a dialog whose buttons store the choice through DialogClickListener and then
 * act on it; cancelling answers false and stores nothing.
 */
package app.webview;

import android.app.AlertDialog;

import com.veldatix.viewer.R;

/**
 * Autorisation d'accès par site : réponse déjà enregistrée, sinon boîte de
 * dialogue.
 */
public final class PermissionDialog implements Runnable {
    public PermissionDialog(BrowserChromeClient owner, String hote, String source, kotlin.jvm.functions.Function1 valeur, int messageRes, String permission) {
        this.owner = owner;
        this.source = source;
        this.hote = hote;
        this.valeur = valeur;
        this.messageRes = messageRes;
        this.permission = permission;
    }

    public final String permission;

    public final int messageRes;

    public final kotlin.jvm.functions.Function1 valeur;

    public final String hote;

    public final String source;

    public final BrowserChromeClient owner;

    @Override public final void run() {
        // Built up front because both the stored-allow path and the Allow button run it. It can
        // still answer false if Android has not granted the permission.
        PermissionOrSaveAction autoriser = new PermissionOrSaveAction(owner, permission, valeur, 0);
        String enregistre = owner.activity.getSettings().getSiteSetting(hote, source);
        // Exact string match. Any other stored value, including one never saved, leads to the
        // dialog.
        if (kotlin.jvm.internal.Intrinsics.areEqual(enregistre, "Autorisé"))     { autoriser.invoke(); }
        else if (kotlin.jvm.internal.Intrinsics.areEqual(enregistre, "Bloqué"))  { valeur.invoke(Boolean.FALSE); }
        else {
            new AlertDialog.Builder(owner.activity)
                    .setMessage(owner.activity.getString(messageRes, hote))
                    .setPositiveButton(R.string.autoriser,
                            new DialogClickListener(owner, hote, source, autoriser, 0))
                    .setNegativeButton(R.string.refuser,   new DialogClickListener(owner, hote, source, valeur, 1))
                    .setOnCancelListener(new CancelCallbackListener(valeur))
                    .show();
        }
    }
}
