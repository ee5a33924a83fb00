/*
 * Runs a search or address typed in a page on the UI thread: the text goes to MainActivity.openInput,
 * with the flag as its inPrivate argument (true opens it in a private tab).
 */
package app.webview;

/** Recherche demandée par une page, exécutée sur le fil de l'interface. */
public final class SearchAction implements Runnable {
    public final JsBridge bridge;
    public final String texte;
    public final boolean inPrivate;

    public SearchAction(JsBridge bridge, String texte, boolean inPrivate) {
        this.bridge = bridge;
        this.texte = texte;
        this.inPrivate = inPrivate;
    }

    @Override
    public final void run() {
        this.bridge.activity.openInput(this.texte, this.inPrivate);
    }
}
