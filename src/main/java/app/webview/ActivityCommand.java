/*
 * Runs a text-carrying command on the activity as a Runnable, with kind choosing the action. The
 * actions pass a message to the overlay page, apply a changed setting, show a toast, handle a
 * navigation button, rename a favorite or share text. The text serves as the message, setting key,
 * button name or favorite lookup value, depending on the kind.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import org.json.JSONObject;

public final class ActivityCommand implements Runnable {
    public final int kind;
    public final String text;
    public final MainActivity activity;

    /**
     * Kinds 0 to 4 select their own cases in run. Any other kind, such as the 5 set by the sharing
     * constructor, takes the default branch.
     */
    public ActivityCommand(MainActivity activity, String texte, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = texte;
    }

    /** Commande de partage du texte. */
    public ActivityCommand(String texte, MainActivity activity) {
        this.kind = 5;
        this.text = texte;
        this.activity = activity;
    }

    /** Exécute sur l'activité l'action choisie par {@code kind} avec le
     * texte associé. */
    @Override // java.lang.Runnable
    public final void run() {
        WebView webView;
        MainActivity activity = this.activity;
        String text = this.text;
        switch (this.kind) {
            case 0: {
                /* Transmet le message à la vue d'interface si elle est visible, sinon l'affiche. */
                if (activity.getUi().getVisibility() == View.VISIBLE) {
                    // JSONObject.quote escapes the text as a JSON string literal, which JavaScript
                    // also accepts. The window.djMessage&& guard skips the call when the page
                    // defines no such function.
                    activity.getUi().evaluateJavascript("window.djMessage&&window.djMessage(" + JSONObject.quote(text) + ")", null);
                    return;
                } else {
                    activity.showMessage(text);
                    return;
                }
            }
            case 1: {
                /* Applique un réglage modifié. */
                // Settings are applied before the key picks the follow-up, so every key, known or
                // not, reaches applyWebSettings.
                activity.applyWebSettings();
                // Each case tests the hash first and then the exact string. A key with a matching
                // hash but different text breaks out and only closes the overlay, like any other
                // unknown key.
                switch (text.hashCode()) {
                    case -1737655122:
                        if (text.equals("barreBas")) {
                            activity.layoutBars();
                            return;
                        }
                        break;
                    case 3314158:
                        if (text.equals("lang")) {
                            activity.updateToolbar();
                            activity.resetToBlank();
                            return;
                        }
                        break;
                    case 110327241:
                        if (text.equals("theme")) {
                            activity.updateToolbar();
                            // A theme change recreates the activity instead of closing the
                            // overlay, so its views are rebuilt under the reloaded configuration.
                            activity.recreate();
                            return;
                        }
                        break;
                }
                activity.resetToBlank();
                return;
            }
            case 2: {
                // Duration 0 is the short toast length.
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                /* Action de la barre de navigation. */
                TabState onglet = activity.currentTab;
                // Unknown names, and names whose hash matches but whose text differs, return
                // without doing anything.
                switch (text.hashCode()) {
                    case -1861066632:
                        if (text.equals("suivant")) {
                            if (onglet == null || (webView = onglet.webView) == null) {
                                return;
                            }
                            webView.goForward();
                            return;
                        }
                        return;
                    case -1684858151:
                        if (text.equals("protection")) {
                            activity.loadUiPage("v20.html");
                            return;
                        }
                        return;
                    case -1380321844:
                        if (text.equals("precedent")) {
                            activity.handleBack();
                            return;
                        }
                        return;
                    case -1318659040:
                        if (text.equals("onglets")) {
                            if (onglet != null && (webView = onglet.webView) != null) {
                                // A thumbnail is captured only when the tab's WebView is visible,
                                // and its result replaces the tab's thumbnail before the tab list opens.
                                if (webView.getVisibility() != View.VISIBLE) {
                                    webView = null;
                                }
                                if (webView != null) {
                                    onglet.thumbnail = MainActivity.captureThumbnail(webView, 240);
                                }
                            }
                            activity.loadUiPage("v08.html");
                            return;
                        }
                        return;
                    case -1185250696:
                        if (text.equals("images")) {
                            if (onglet == null) {
                                return;
                            }
                            // The tab is marked showImages before the reload, so the reload runs with
                            // that flag already set; a null tab skips everything, including
                            // closing the overlay.
                            onglet.showImages = true;
                            WebView pageView = onglet.webView;
                            if (pageView != null) {
                                pageView.reload();
                            }
                            activity.resetToBlank();
                            return;
                        }
                        return;
                    case -1177155660:
                        if (text.equals("accueil")) {
                            activity.showHomePage();
                            return;
                        }
                        return;
                    case -1135136593:
                        if (text.equals("adresse")) {
                            activity.loadUiPage("v07.html");
                            return;
                        }
                        return;
                    case 100241:
                        if (text.equals("eco")) {
                            activity.loadUiPage("v19.html");
                            return;
                        }
                        return;
                    case 3347807:
                        if (text.equals("menu")) {
                            activity.loadUiPage("v10.html");
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 4: {
                /* Renomme un favori. */
                // When no favorite matches the filter built from the text, no dialog appears.
                JSONObject favori = activity.getDataStore().favoritesStore.find(new JsonFilter(text, 9));
                if (favori != null) {
                    EditText editText = new EditText(activity);
                    editText.setText(favori.optString("titre"));
                    // Places the cursor after the prefilled title so that typing appends to it.
                    editText.setSelection(editText.getText().length());
                    // OK hands the activity, the original text and the edit field to
                    // BookmarkSaveListener; Cancel has no listener and only dismisses the dialog.
                    new AlertDialog.Builder(activity).setTitle(R.string.renommer).setView(editText).setPositiveButton(android.R.string.ok, new BookmarkSaveListener(activity, text, editText)).setNegativeButton(android.R.string.cancel, null).show();
                    return;
                }
                return;
            }
            default: {
                /* Partage le texte s'il n'est pas vide. */
                if (!kotlin.text.StringsKt.isBlank(text)) {
                    // Sends the text as plain text through the system chooser, titled with the
                    // share string.
                    activity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text), activity.getString(R.string.partager)));
                    return;
                }
                return;
            }
        }
    }
}
