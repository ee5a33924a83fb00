/*
 * Handles the result of saving a page, which is the path of the written file. If that file exists,
 * it replaces any saved-pages entry for the same URL with a new record holding the title, path,
 * size, time and thumbnail, then clears the view and confirms. Otherwise it shows a failure
 * message.
 */
package app.webview;

import android.webkit.ValueCallback;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** Fin de l'enregistrement d'une page : remplace l'entrée de même url dans les pages enregistrées. */
public final class SavedPageCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final String currentUrl;
    public final String pageTitle;
    public final String pageThumbnail;
    public SavedPageCallback(MainActivity activity, String currentUrl, String pageTitle, String pageThumbnail) {
        this.activity = activity;
        this.currentUrl = currentUrl;
        this.pageTitle = pageTitle;
        this.pageThumbnail = pageThumbnail;
    }
    @Override
    public final void onReceiveValue(String filePath) {
        MainActivity activity = this.activity;
        String currentUrl = this.currentUrl;
        String pageTitle = this.pageTitle;
        String pageThumbnail = this.pageThumbnail;
        // Success is judged only by the returned path existing on disk; a null path or a missing
        // file shows the failure message.
        if (filePath != null && new File(filePath).exists()) {
            // Entries matched by JsonFilter for this URL are removed first, so saving a page again
            // replaces its entry instead of duplicating it.
            activity.getDataStore().savedStore.removeIf(new JsonFilter(currentUrl, 10));
            try {
                // taille is the file's byte length and date is the current time in epoch
                // milliseconds; a null thumbnail is stored as an empty string.
                activity.getDataStore().savedStore.add(new JSONObject()
                        .put("url", currentUrl).put("titre", pageTitle)
                        .put("fichier", filePath).put("taille", new File(filePath).length())
                        .put("date", System.currentTimeMillis())
                        .put("vignette", pageThumbnail == null ? "" : pageThumbnail));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            activity.resetToBlank();
            activity.showMessage(activity.getString(R.string.page_enregistree, pageTitle));
        } else activity.showMessage(activity.getString(R.string.enregistrement_echec));
    }
}
