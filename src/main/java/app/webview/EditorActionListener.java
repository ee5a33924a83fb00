/*
 * Editor-action handler that moves the current tab's in-page search forward to the next match.
 */
package app.webview;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldatix.viewer.MainActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        TabState currentTab = this.activity.currentTab;
        if (currentTab != null) {
            WebView webView = currentTab.webView;
            if (webView != null) {
                webView.findNext(true);
            }
        }
        // Returns true for every action id, so the event is consumed even when there is no tab or
        // WebView.
        return true;
    }
}
