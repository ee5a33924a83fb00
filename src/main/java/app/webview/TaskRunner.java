/*
 * Bundles small activity callbacks chosen by kind. The no-argument invoke runs one action or
 * returns a value for each kind, and the one-argument invoke starts a page summary. For a summary
 * it picks the provider from the stored fournisseur preference, publishes a state object on the
 * activity and shows resume.html. When a provider exists, it then runs SummaryTask on a new
 * thread.
 */
package app.webview;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.veldatix.viewer.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import app.core.ActivityRef;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class TaskRunner implements Function0, Function1 {
    /**
     * Selects the branch in invoke(). Kinds 0, 1, 2, 4 and 5 have their own cases, and every other
     * value, including 3, reaches the default.
     */
    public final int kind;
    public final MainActivity activity;

    public TaskRunner(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public Object invoke() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                activity.resetToBlank();
                return Unit.INSTANCE;
            }
            case 1: {
                /* Occurrence suivante de la recherche dans l'onglet actif. */
                TabState onglet = activity.currentTab;
                WebView webView;
                if (onglet != null && (webView = onglet.webView) != null) {
                    // Searches forward; nothing happens when there is no tab or the tab has no
                    // WebView.
                    webView.findNext(true);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                activity.hideFindBar();
                return Unit.INSTANCE;
            }
            case 4: {
                // Wraps the activity in two ActivityRef layers and builds one Action from the
                // outer one. It returns an ItemList with one Item per action, which here means
                // exactly one.
                ArrayList<Action> list = new ArrayList<>();
                ActivityRef wrapper = new ActivityRef(new ActivityRef(activity));
                list.add(new Action(wrapper));
                ArrayList items = new ArrayList<>();
                for (Action action : list) {
                    items.add(new Item(action.ref));
                }
                return new ItemList(items);
            }
            case 5: {
                // Returns the eco setting boxed as a Boolean, since invoke returns Object.
                return activity.getSettings().getBoolean("eco");
            }
            default: {
                return activity.hasAccount();
            }
        }
    }

    /** Lance le résumé de la page reçue, ou affiche la configuration si
     * aucun fournisseur n'est choisi. */
    @Override
    public Object invoke(Object obj) {
        try {
            MainActivity activity = this.activity;
            PageData page = (PageData) obj;
            // A null page returns Unit.INSTANCE without showing anything.
            if (page != null) {
                String providerId = ((SharedPreferences) activity.getAiStore().prefs).getString("fournisseur", "");
                Provider choix = LlmClient.INSTANCE.findProvider(providerId != null ? providerId : "");
                JSONObject summary = new JSONObject().put("titre", page.title).put("url", page.url).put("fournisseur", choix != null ? choix.name : "");
                if (choix == null) {
                    // Here put changes summary itself, so the published state is the summary
                    // object with etat set to config.
                    activity.summaryState = summary.put("etat", "config");
                    activity.loadUiPage("resume.html");
                } else {
                    // The state is a copy parsed from summary's text, so setting etat to cours on
                    // it leaves summary, which goes to SummaryTask, without that key.
                    activity.summaryState = new JSONObject(summary.toString()).put("etat", "cours");
                    activity.loadUiPage("resume.html");
                    String language = activity.getLanguage();
                    new Thread(new SummaryTask(choix, activity, language, page, summary)).start();
                }
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Relance l'exception telle quelle sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
