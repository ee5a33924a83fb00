/*
 * Counts of favorites and folders removed by one FavorisAction delete or clear.
 */
package app.webview;

/** Nombre de favoris et de dossiers supprimés. */
public final class RemovalCounts {
    public final int favorites;
    public final int folders;

    public RemovalCounts(int favorites, int folders) {
        this.favorites = favorites;
        this.folders = folders;
    }
}
