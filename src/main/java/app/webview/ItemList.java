/*
 * The list of Items that TaskRunner kind 4 returns, one per action.
 */
package app.webview;

import java.util.List;

/** Liste d'éléments, un par action. */
public final class ItemList {
    public final List items;

    public ItemList(List items) {
        this.items = items;
    }
}
