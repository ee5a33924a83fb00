/*
 * One action built by TaskRunner kind 4 around the activity reference it acts on.
 */
package app.webview;

/** Action rattachée à une référence d'activité. */
public final class Action {
    public final Object ref;

    public Action(Object ref) {
        this.ref = ref;
    }
}
