/*
 * One entry of an ItemList, holding the reference taken from its Action.
 */
package app.webview;

/** Élément d'une ItemList. */
public final class Item {
    public final Object ref;

    public Item(Object ref) {
        this.ref = ref;
    }
}
