/*
 * Runnable whose run method branches on kind. Kind 0 posts ActivityRunnable kind 0 to the
 * activity's main handler 400 ms later, at most once while pendingLock is set. Any other kind
 * calls resetToBlank on the activity of a JsBridge.
 */
package app.webview;

import com.veldatix.viewer.MainActivity;

/**
 * Tâches différées, choisies par leur type.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                TrackingWebViewClient client = (TrackingWebViewClient) this.target;
                MainActivity activity = client.activity;
                TabState current = activity.currentTab;
                // Onglet toujours courant et tâche pas encore programmée.
                if ((TabState) client.owner == current && !activity.pendingLock) {
                    activity.pendingLock = true;
                    activity.mainHandler.postDelayed(new ActivityRunnable(0, activity), 400L);
                }
                break;
            }
            default: {
                ((JsBridge) this.target).activity.resetToBlank();
                break;
            }
        }
    }
}
