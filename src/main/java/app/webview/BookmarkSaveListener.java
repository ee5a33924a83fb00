/*
 * Dialog button handler that updates the favorite stored under url using the dialog's text field,
 * then refreshes the interface.
 */
package app.webview;

import android.content.DialogInterface;
import android.widget.EditText;

import com.veldatix.viewer.MainActivity;

import app.bridge.DispatchingFunction;

/** Validation de l'édition d'un favori : met à jour l'entrée de cette url depuis le champ saisi. */
public final class BookmarkSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final EditText input;
    public BookmarkSaveListener(MainActivity activity, String url, EditText input) {
        this.activity = activity;
        this.url = url;
        this.input = input;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The entry keyed by url is updated with DispatchingFunction(7, input), which carries the EditText;
        // refreshUi then redraws so the edit shows.
        activity.getDataStore().favoritesStore.update(url, new DispatchingFunction(7, input));
        activity.refreshUi();
    }
}
