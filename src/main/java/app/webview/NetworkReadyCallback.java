/*
 * Network callback that, each time a network becomes available, posts an ActivityRunnable of kind
 * 5 to the activity's main handler with an 800 ms delay.
 */
package app.webview;

import android.net.ConnectivityManager;
import android.net.Network;

import com.veldatix.viewer.MainActivity;

/**
 * Programme une tâche de l'activité 800 ms après le retour du réseau.
 */
public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    public NetworkReadyCallback(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void onAvailable(Network network) {
        // Every call posts a new task and nothing cancels an earlier one, so several networks
        // arriving close together post several tasks.
        activity.mainHandler.postDelayed(new ActivityRunnable(5, activity), 800L);
    }
}
