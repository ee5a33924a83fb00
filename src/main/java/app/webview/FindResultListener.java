/*
 * Receives find-in-page results from a WebView and shows the current match position and the total
 * in the activity's counter view.
 */
package app.webview;

import android.webkit.WebView;
import android.widget.TextView;

import com.veldatix.viewer.MainActivity;

/** Écouteur des résultats de recherche : met à jour le compteur « n/total ». */
public final class FindResultListener implements WebView.FindListener {
    public final MainActivity activity;
    public FindResultListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onFindResultReceived(int index, int total, boolean done) {
        TextView trouverCompte = activity.trouverCompte;
        // index is zero-based, so the first of 5 matches shows 1/5; with no match the counter
        // shows 0/0.
        trouverCompte.setText(total == 0 ? "0/0" : (index + 1) + "/" + total);
    }
}
