/*
 * Runnable that sets the activity's barHeight to the stored value and lays out the bars again.
 */
package app.webview;

import com.veldatix.viewer.MainActivity;

/** Applique une nouvelle hauteur de barre si elle change et reste entre 40 et 400. */
public final class FontSizeUpdater implements Runnable {
    public final int fontSize;
    public final MainActivity ac;
    public FontSizeUpdater(int fontSize, MainActivity ac) {
        this.fontSize = fontSize;
        this.ac = ac;
    }
    @Override
    public final void run() {
        MainActivity ac = this.ac;
        int h = ac.barHeight;
        int newCeil = this.fontSize;
        if (newCeil == h) return;
        // Both bounds are inclusive: 40 and 400 are applied, while 39 and 401 are ignored, as are
        // unchanged values, which skip the layout pass.
        if (newCeil < 40 || newCeil >= 401) return;
        ac.barHeight = newCeil;
        ac.layoutBars();
    }
}
