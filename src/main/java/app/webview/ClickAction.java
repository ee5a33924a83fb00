/*
 * View click listener that runs the wrapped Function0 on each click and discards whatever the
 * function returns.
 */
package app.webview;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickAction implements View.OnClickListener {
    public final Function0 action;

    public ClickAction(Function0 action) {
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        action.invoke();
    }
}
