/*
 * Two roles chosen by kind. invoke() checks an Android permission for a BrowserChromeClient and answers
 * the callback. invoke(Object) with kind 1 starts a DownloadSaveTask thread that saves a file. invoke(Object) with other
 * kinds takes a Boolean: true forwards "application/pdf" to the PermissionOrSaveAction held in owner,
 * and false deletes the file and shows a failure message.
 */
package app.webview;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import java.io.File;

/**
 * Demande d'une permission Android, et suite d'un enregistrement de fichier,
 * selon le type.
 */
public final class PermissionOrSaveAction implements kotlin.jvm.functions.Function0, kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object owner;
    public final Object name;
    public final Object target;

    public PermissionOrSaveAction(Object owner, Object name, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.name = name;
        this.target = target;
    }

    /**
     * invoke() ignores kind and always reads its fields as client, permission and callback;
     * PermissionDialog builds it with kind 0.
     */
    @Override public Object invoke() {
        BrowserChromeClient browserChrome = (BrowserChromeClient) this.owner;
        String permission = (String) this.name;
        kotlin.jvm.functions.Function1 valeur = (kotlin.jvm.functions.Function1) this.target;
        return PermissionOrSaveAction.requestPermission(browserChrome, permission, valeur);
    }

    @Override public Object invoke(Object value) {
        switch (this.kind) {
            default: {
                // value must be a non-null Boolean, or unboxing throws.
                boolean valeur = (Boolean) value;
                if (valeur) ((PermissionOrSaveAction) owner).invoke("application/pdf");
                else {
                    // Échec : supprimer le fichier et prévenir l'utilisateur.
                    ((File) name).delete();
                    MainActivity activity = (MainActivity) this.target;
                    activity.showMessage(activity.getString(R.string.enregistrement_echec));
                }
                break;
            }
            case 1: {
                // Here value is the MIME type, and the other fields hold the activity, file name
                // and file. The save runs on a new thread, off the caller's thread.
                String type = (String) value;
                MainActivity activity = (MainActivity) owner;
                File fichier = (File) target;
                String filename = (String) name;
                DownloadSaveTask saveTask = new DownloadSaveTask(activity, filename, type, fichier);
                (new Thread(saveTask)).start();
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }

    private static Object requestPermission(BrowserChromeClient client, String permission, kotlin.jvm.functions.Function1 valeur) {
        // Permission absente : la demander, et répondre non pour cette fois.
        if (client.activity.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            valeur.invoke(Boolean.TRUE);
        else {
            // Request code 11 is passed with the request. The answer given now stays false even if
            // the user then grants the permission.
            client.activity.requestPermissions(new String[]{permission}, 11);
            valeur.invoke(Boolean.FALSE);
        }
        return kotlin.Unit.INSTANCE;
    }
}
