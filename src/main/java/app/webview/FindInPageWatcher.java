/*
 * Runs a find-in-page search on the current tab's WebView each time the watched text changes, and
 * does nothing when there is no current tab or no WebView.
 */
package app.webview;

import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;

import com.veldatix.viewer.MainActivity;

public final class FindInPageWatcher implements TextWatcher {
    public final MainActivity activity;

    public FindInPageWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        TabState activeTab = this.activity.currentTab;
        if (activeTab != null) {
            WebView webView = activeTab.webView;
            if (webView != null) {
                // findAllAsync returns at once and reports its matches later through the WebView's
                // find listener.
                webView.findAllAsync(String.valueOf(editable));
            }
        }
    }

    /**
     * Both of these callbacks stay empty because the search only needs the text after the edit.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
