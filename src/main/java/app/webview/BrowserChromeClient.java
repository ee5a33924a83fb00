/*
 * Feeds WebView events for one tab into that tab's TabState and into the owning activity: page
 * progress, page title, site icon and permission prompts. Progress on the tab currently shown
 * schedules one delayed lock-state and script pass on the activity's main handler. The activity's
 * pendingLock flag guards that pass, so a burst of progress events yields a single pass.
 * Geolocation and microphone requests go through a PermissionDialog run on the UI thread, and its
 * callback answers the WebView; requests for any other resource are denied at once. Icons are
 * stored per host by an ActionRunnable on the home executor, once per host and never for private
 * tabs.
 */
package app.webview;

import android.Manifest;
import android.graphics.Bitmap;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import java.io.ByteArrayOutputStream;

/**
 * WebChromeClient de l'onglet : progression, demandes de permission (position et micro via boîte
 * de dialogue, toute autre ressource refusée), titre, et capture de l'icône du site via onReceivedIcon.
 */
public final class BrowserChromeClient extends WebChromeClient {
    public final MainActivity activity;

    /** Onglet auquel appartient ce client. */
    public final TabState tab;

    public BrowserChromeClient(MainActivity activity, TabState tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        tab.progress = newProgress;
        // Seul l'onglet affiché déclenche le traitement différé ; la progression des autres onglets
        // est seulement mémorisée.
        if (tab != activity.currentTab || activity.pendingLock) return;
        // Set before posting, so later progress events within the 400 ms window return early; the
        // posted task clears it first, which lets the next event schedule another pass.
        activity.pendingLock = true;
        activity.mainHandler.postDelayed(() -> {
            activity.pendingLock = false;
            activity.updateToolbar();
            activity.modules.runScript(tab, view, view.getUrl(), null);
        }, 400);
    }

    // Géolocalisation JS : demande de position (boîte de dialogue, ex. carte)
    @Override
    public void onGeolocationPermissionsShowPrompt(String origine, GeolocationPermissions.Callback callback) {
        final String dom = UrlUtils.hostOf(origine);
        // The callback receives a boxed Boolean; the origin passed back is the one received, and
        // the final false tells WebView not to retain the decision.
        activity.runOnUiThread(new PermissionDialog(this, dom, "position", granted -> {
            callback.invoke(origine, (Boolean) granted, false);
            return null;
        }, R.string.demande_position, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        final String dom = UrlUtils.hostOf(request.getOrigin().toString());
        // On ne gère que le micro : toute autre ressource demandée (caméra, etc.) est refusée d'office.
        for (String res : request.getResources()) {
            // A single non-audio resource denies the whole request, so a request for audio plus
            // video capture is refused without showing any dialog.
            if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) { request.deny(); return; }
        }
        activity.runOnUiThread(new PermissionDialog(this, dom, "micro", granted -> {
            if ((Boolean) granted) request.grant(request.getResources());
            else request.deny();
            return null;
        }, R.string.demande_micro, Manifest.permission.RECORD_AUDIO));
    }

    // Enregistre l'icône du site (en PNG) si aucune n'est encore connue pour cet hôte.
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        // Pas sur un onglet privé : les icônes ne sont pas conservées du tout
        if (tab.incognito) return;
        if (icon == null || icon.getWidth() < 16 || icon.getHeight() < 16) return;
        final String host = UrlUtils.hostOf(view.getUrl());
        if (host.isEmpty() || activity.getHome().loadIconDataUri(host) != null) return;
        // Icône (presque) entièrement transparente : on l'ignore.
        boolean opaque = false;
        outer:
        for (int y = 0; y < icon.getHeight(); y++) {
            for (int x = 0; x < icon.getWidth(); x++) {
                // Alpha is the top byte of the ARGB int; values up to 16 count as transparent, and
                // the scan stops at the first pixel with alpha of 17 or more.
                if ((icon.getPixel(x, y) >>> 24) > 16) { opaque = true; break outer; }
            }
        }
        if (!opaque) return;
        final byte[] png;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
        png = bos.toByteArray();
        // The PNG encoding runs here on the calling thread; only storing the bytes is handed to
        // the executor.
        activity.getHome().getExecutor().execute(new ActionRunnable(this, host, png, 0));
    }

    // Le titre de la page devient le titre de l'onglet
    @Override
    public void onReceivedTitle(WebView view, String title) {
        tab.title = title != null ? title : "";
    }
}
