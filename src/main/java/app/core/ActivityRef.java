/*
 * Holds the activity for the download code and hands out its DownloadManager.
 */
package app.core;

import android.app.DownloadManager;
import android.content.Context;

/** Référence à l'activité pour les téléchargements. */
public final class ActivityRef {
    public final Object activity;

    public ActivityRef(Object activity) {
        this.activity = activity;
    }

    /** Le gestionnaire de téléchargements du système. */
    public DownloadManager downloadManager() {
        return (DownloadManager) ((Context) activity).getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
