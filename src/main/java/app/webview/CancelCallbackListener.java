/*
 * Answers false to the stored callback when the dialog is cancelled, so the pending request still
 * gets an answer. PermissionDialog attaches it, and nothing is stored in the settings.
 */
package app.webview;

import android.content.DialogInterface;

/**
 * Annulation du dialogue : réponse négative.
 */
public final class CancelCallbackListener implements DialogInterface.OnCancelListener {
    public final kotlin.jvm.functions.Function1 callback;

    public CancelCallbackListener(kotlin.jvm.functions.Function1 callback) { this.callback = callback; }

    @Override public final void onCancel(DialogInterface dialogInterface) {
        this.callback.invoke(Boolean.FALSE);
    }
}
