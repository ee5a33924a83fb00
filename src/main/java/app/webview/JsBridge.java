/*
 * Exposes MainActivity to page JavaScript. Calls that return a value wrap their work in a task and
 * block on mainActivity.runOnMainThread, returning its result as a String. Fire-and-forget calls
 * post to the UI thread through runOnUiThread or mainHandler instead. appel is the one path that
 * runs work on the Home executor, and only for a fixed set of function names.
 */
package app.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.veldatix.viewer.MainActivity;

import app.bridge.DispatchingFunction;
import app.bridge.WebDataTask;
import app.util.IoUtils;

// Pont JavaScript exposé à la page. Les
// méthodes {@code @JavascriptInterface} s\u2019exécutent sur un thread de fond WebView et ne doivent
// jamais toucher directement l\u2019UI.
public final class JsBridge {
    /**
     * Shared by every task built here; FavorisAction reaches the data stores through this field.
     */
    public final MainActivity activity;

    public JsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public final String action(String operation, String argument) throws Throwable {
        BridgeAction action = new BridgeAction(operation, this, argument, 1);
        return (String) activity.runOnMainThread(action);
    }

    @JavascriptInterface
    public final void appel(String id, String fn, String a0, String a1) {
        MainActivity mainActivity = this.activity;
        HomeCache home = mainActivity.getHome();
        // Whitelist of fn names: any other name answers the id callback with "inconnu" through
        // mainHandler and runs nothing.
        if (!IoUtils.setOf(new String[]{"poemes", "poemeImage", "poemeChoisi", "actualites", "iconesSites", "nomad"})
                .contains(fn)) {
            mainActivity.mainHandler.post(new ActionRunnable((Object) "inconnu", mainActivity, id));
            return;
        }

        // Accepted calls run on home's executor, off the UI thread.
        BackgroundTask task = new BackgroundTask(this, id, fn, home, a0, a1);
        home.getExecutor().execute(task);
    }

    @JavascriptInterface
    public final String etat() throws Throwable {
        DispatchingFunction closure = new DispatchingFunction(8, this);
        return (String) this.activity.runOnMainThread(closure);
    }

    @JavascriptInterface
    public final String favoris(String op, String argument, String secondArgument) throws Throwable {
        FavorisAction action = new FavorisAction(this, op, argument, secondArgument);
        return (String) this.activity.runOnMainThread(action);
    }

    @JavascriptInterface
    public final void fermer() {
        DeferredTask task = new DeferredTask(1, this);
        activity.runOnUiThread(task);
    }

    @JavascriptInterface
    public final String liste(String type) throws Throwable {
        WebDataTask task = new WebDataTask(this, type, 3);
        return (String) activity.runOnMainThread(task);
    }

    @JavascriptInterface
    public final void ouvrir(String url) {
        // mailto: links go to FaviconTask kind 0, and http or https links go to kind 1; any other
        // scheme is ignored.
        boolean startsWith = url.startsWith("mailto:");
        Activity activity = this.activity;
        if (startsWith) {
            activity.runOnUiThread(new FaviconTask(this, url, 0));
            return;
        }
        // Seuls les liens web sont ouverts en dehors de mailto:.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            return;
        }
        activity.runOnUiThread(new FaviconTask(this, url, 1));
    }

    @JavascriptInterface
    public final void recherche(String texte, boolean inPrivate) {
        activity.runOnUiThread(new SearchAction(this, texte, inPrivate));
    }

    @JavascriptInterface
    public final void regler(String key, String value) throws Throwable {
        MainActivity mainActivity = this.activity;
        // Keys prefixed "site:" are handled on the main thread by a BridgeAction; all other keys
        // go straight to the settings.
        if (key.startsWith("site:")) {
            mainActivity.runOnMainThread(new BridgeAction(this, key, value));
            return;
        }

        // The ActivityCommand is posted only when settings.setSetting returns true for the key.
        if (mainActivity.getSettings().setSetting(key, value)) {
            mainActivity.mainHandler.post(new ActivityCommand(mainActivity, key, 1));
        }
    }

    @JavascriptInterface
    public final void retirer(String kind, String id) throws Throwable {
        this.activity.runOnMainThread(new BridgeAction(kind, this, id, 0));
    }
}
