/*
 * Runnable that sets the activity's barHeight to the stored value and lays out the bars again.
 */
package app.webview;

import com.veldatix.viewer.MainActivity;

/** Applique une nouvelle hauteur de barre si elle change et reste entre 40 et 400. */
public final class BarHeightUpdater implements Runnable {
    public final int height;
    public final MainActivity activity;
    public BarHeightUpdater(int height, MainActivity activity) {
        this.height = height;
        this.activity = activity;
    }
    @Override
    public final void run() {
        int current = activity.barHeight;
        int height = this.height;
        if (height == current) return;
        // Both bounds are inclusive: 40 and 400 are applied, while 39 and 401 are ignored, as are
        // unchanged values, which skip the layout pass.
        if (height < 40 || height >= 401) return;
        activity.barHeight = height;
        activity.layoutBars();
    }
}
