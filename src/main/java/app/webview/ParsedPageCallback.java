/*
 * Turns the JSON string returned by the extraction script into a PageData for the given URL and
 * always passes the outcome, a page or null, to the stored callback.
 */
package app.webview;

import android.webkit.ValueCallback;

import com.veldatix.viewer.MainActivity;

import org.json.JSONArray;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Décode le JSON d'extraction et transmet la page au callback, ou null en cas d'échec. */
public final class ParsedPageCallback implements ValueCallback<String> {
    public final Function1 callback;
    public final String url;
    public final TabState tab;
    public ParsedPageCallback(MainActivity activity, Function1 callback, String url, TabState tab) {
        this.callback = callback;
        this.url = url;
        this.tab = tab;
    }
    @Override
    public final void onReceiveValue(String json) {
        String url = this.url;
        PageData page;
        try {
            // Uses the same bracket wrapping as other evaluateJavascript results to unwrap the JS
            // string literal before passing it and the URL to PageData.parse. Any failure leaves page
            // null.
            page = PageData.parse(new JSONArray("[" + json + "]").getString(0), url);
        } catch (Throwable e) {
            page = null;
        }
        if (page != null) {
            // extraction sans titre : on prend l'étiquette de l'onglet, à défaut le nom d'hôte
            if (StringsKt.isBlank(page.title)) {
                String label = tab.getLabel();
                // A new PageData is built with the replacement title and the same url and blocks.
                page = new PageData(StringsKt.isBlank(label) ? UrlUtils.hostOf(url) : label, page.url, page.blocks);
            }
        }
        // The callback runs even when page is null, so every callback must handle null.
        callback.invoke(page);
    }
}
