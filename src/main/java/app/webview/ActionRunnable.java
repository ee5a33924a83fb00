/*
 * Runnable whose run method branches on kind. Kind 0 saves a site icon and kind 1 runs an action
 * for a thread waiting on a latch. Kind 2 returns a value to page JavaScript and kind 3 loads an
 * internal page about a URL. Any other kind offers to save credentials. The three-argument
 * constructors fix kinds 2 and 3; with the four-argument one the caller picks the kind and what
 * owner, text and value hold. Each branch casts the fields for its kind, so a mismatched kind
 * throws ClassCastException.
 */
package app.webview;

import android.app.AlertDialog;
import android.net.Uri;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tâches à exécuter plus tard, choisies par leur type.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object text;
    public final Object value;

    /**
     * Kind 2: owner holds the response, text the callback id and value the activity.
     */
    public ActionRunnable(Object response, MainActivity activity, String callbackId) {
        this(response, callbackId, activity, 2);
    }

    public ActionRunnable(Object owner, Object text, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.value = value;
    }

    /**
     * Kind 3: owner holds the activity, text the URL and value the source.
     */
    public ActionRunnable(String url, MainActivity activity, String source) {
        this(activity, url, source, 3);
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                HomeCache home = ((BrowserChromeClient) owner).activity.getHome();
                byte[] bytes = (byte[]) value;
                kotlin.jvm.internal.Intrinsics.checkNotNull(bytes);
                home.saveIcon((String) text, bytes);
                break;
            }
            case 1: {
                kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) text;
                CountDownLatch latch = (CountDownLatch) value;
                // Exécute l'action et transmet son résultat (ou son échec) au fil en attente.
                Object outcome;
                // Any Throwable is caught and wrapped in a Result failure, so countDown always runs. Without
                // the catch, an exception would leave the waiting thread blocked.
                try {
                    outcome = action.invoke();
                } catch (Throwable throwable) {
                    outcome = kotlin.ResultKt.createFailure(throwable);
                }
                ((kotlin.jvm.internal.Ref.ObjectRef) owner).element = outcome;
                latch.countDown();
                break;
            }
            case 2: {
                String callbackId = (String) text;
                Object response = owner;
                // JSON objects and arrays are passed as literals; anything else becomes a quoted
                // string. Example: response 42 with id c7 runs
                // window.djRetour&&window.djRetour("c7","42"). The && guard skips the call when
                // the page defines no djRetour.
                String valueLiteral =
                        (response instanceof JSONObject || response instanceof JSONArray)
                                ? response.toString()
                                : JSONObject.quote(response.toString());
                ((MainActivity) value).getUi().evaluateJavascript(
                        "window.djRetour&&window.djRetour("
                        + JSONObject.quote(callbackId) + ","
                        + valueLiteral + ")", null);
                break;
            }
            case 3: {
                String url = (String) text;
                String host = Uri.encode(UrlUtils.hostOf(url));
                String source = (String) value;
                String page = "v21.html?hote=" + host
                        + "&source=" + source + "&url=" + Uri.encode(url);
                ((MainActivity) owner).loadUiPage(page);
                break;
            }
            default: {
                String identifiant = (String) text;
                String motDePasse = (String) value;
                CredentialBridge bridge = (CredentialBridge) owner;
                TabState page = bridge.page;
                String host = UrlUtils.hostOf(page.url);
                // Sans hôte ou en onglet privé : rien à proposer.
                if (host.length() == 0 || page.incognito) break;
                MainActivity activity = bridge.activity;
                ArrayList<kotlin.Pair> connus = activity.getVault().findByHost(host);
                boolean dejaConnu = false;
                for (kotlin.Pair entry : connus)
                    if (kotlin.jvm.internal.Intrinsics.areEqual(entry.getFirst(), identifiant)
                            && kotlin.jvm.internal.Intrinsics.areEqual(entry.getSecond(), motDePasse)) {
                        dejaConnu = true;
                        break;
                    }
                // Identifiant et mot de passe déjà enregistrés pour cet hôte :
                // ne rien proposer.
                if (dejaConnu) break;
                // An empty identifier is shown as "—". The Save button passes bridge, host,
                // identifier and password to DialogClickListener, which writes the vault. "Not
                // now" only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.mdp_proposer,
                                identifiant.length() == 0 ? "—" : identifiant, host))
                        .setPositiveButton(R.string.enregistrer, new DialogClickListener(bridge, host, identifiant, motDePasse, 2))
                        .setNegativeButton(R.string.pas_maintenant, null)
                        .show();
                break;
            }
        }
    }
}
