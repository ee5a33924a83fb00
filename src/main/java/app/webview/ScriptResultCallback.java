/*
 * Handles evaluateJavascript results in two ways, chosen by kind. With 0 it decodes the extracted
 * article, stores it with the current URL on the activity and loads the v17.html interface page.
 * With any other kind the result is the page's answer to a back action.
 */
package app.webview;

import android.webkit.ValueCallback;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Résultats d'evaluateJavascript : article extrait (kind 0) ou retour arrière (autres valeurs). */
public final class ScriptResultCallback implements ValueCallback<String> {
    public final int kind;
    public final MainActivity activity;
    public ScriptResultCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void onReceiveValue(String result) {
        MainActivity activity = this.activity;
        int kind = this.kind;
        switch (kind) {
            case 0: {
                // evaluateJavascript rend le JSON sous forme de littéral JS : on le ré-emballe pour le décoder.
                JSONObject article;
                try {
                    // Wrapping the result in brackets lets JSONArray parse the quoted JS string,
                    // and getString(0) returns the inner JSON text, which is then parsed again. A
                    // result that is not a JSON object ends up in the catch as null.
                    article = new JSONObject(new JSONArray("[" + result + "]").getString(0));
                } catch (Throwable e) {
                    article = null;
                }
                JSONArray paragraphes = article == null ? null : article.optJSONArray("paragraphes");
                // A missing or empty paragraphes array shows the nothing-to-read message and
                // leaves articleJson unchanged.
                if (paragraphes == null || paragraphes.length() == 0) {
                    activity.showMessage(activity.getString(R.string.rien_a_lire));
                    return;
                }
                TabState tab = activity.currentTab;
                String url;
                // With no tab or no URL, the article is stored with an empty url.
                if (tab == null || (url = tab.url) == null) {
                    url = "";
                }
                try {
                    // articleJson is set before v17.html is loaded.
                    activity.articleJson = article.put("url", url);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                activity.loadUiPage("v17.html");
                break;
            }
            default: {
                // la page n'a pas traité le retour : retour normal
                if (!"true".equals(result)) activity.goBackOrExit();
                break;
            }
        }
    }
}
