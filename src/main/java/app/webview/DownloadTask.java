/*
 * Turns a WebView download into a system DownloadManager request and, when enqueueing succeeds,
 * records it in the downloads store and tells the user. DownloadStartListener builds the task and
 * either runs it directly or hands it to DownloadConfirmListener for a confirmation dialog. The
 * host reference supplies the activity, used for settings, strings and messages, and also the
 * download manager that receives the request.
 */
package app.webview;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.Unit;
import app.core.ActivityRef;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** Tâche de téléchargement lancée depuis WebView. Met en file le
 * téléchargement auprès du DownloadManager système, puis l'enregistre dans
 * la collection de téléchargements. */
public final class DownloadTask implements Function0 {
    public final ActivityRef host;
    public final String url;
    public final String userAgent;
    public final String mimeType;
    public final long fileSize;
    public final String fileName;
    /**
     * Page URL sent as the Referer header; null skips that header, as a null userAgent skips
     * User-Agent.
     */
    public final String referer;

    public DownloadTask(ActivityRef host, String url, String userAgent, String mimeType, long fileSize, String fileName, String referer) {
        this.host = host;
        this.url = url;
        this.userAgent = userAgent;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.referer = referer;
    }

    @Override
    public final Object invoke() {
        try {
            long id;
            String nom = this.fileName;
            // The name is required because it becomes both the notification title and the last
            // part of the destination path.
            Intrinsics.checkNotNull(nom);
            ActivityRef activityRef = this.host;
            MainActivity ctx = (MainActivity) activityRef.activity;
            String sousDossier = ctx.getSettings().getString("dossier");
            // Any folder setting that starts with "Documents" saves under the public Documents
            // directory and is recorded as Documents/VISIONNEUSE; every other value uses Download.
            boolean versDocuments = sousDossier.startsWith("Documents");
            String typeDossier = versDocuments ? Environment.DIRECTORY_DOCUMENTS : Environment.DIRECTORY_DOWNLOADS;
            // Wi-Fi seul : les fichiers de taille inconnue ou de plus de 10 Mio attendent un réseau non facturé.
            boolean wifiOnly = ctx.getSettings().getBoolean("wifiSeul") && (this.fileSize < 0 || this.fileSize > 10485760);
            DownloadManager.Request nouvelleRequete = new DownloadManager.Request(Uri.parse(this.url)).setTitle(nom).setMimeType(this.mimeType).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalPublicDir(typeDossier, "VISIONNEUSE/".concat(nom));
            // One flag blocks both metered and roaming networks. With the setting on, a 20 MiB
            // file or one of unknown size waits, while a 5 MiB file starts at once.
            nouvelleRequete.setAllowedOverMetered(!wifiOnly).setAllowedOverRoaming(!wifiOnly);
            // Forwarding the WebView's cookies for this URL lets the download reach content that
            // needs the browsing session.
            String cookie = CookieManager.getInstance().getCookie(this.url);
            if (cookie != null) {
                nouvelleRequete.addRequestHeader("Cookie", cookie);
            }
            if (this.userAgent != null) {
                nouvelleRequete.addRequestHeader("User-Agent", this.userAgent);
            }
            if (this.referer != null) {
                nouvelleRequete.addRequestHeader("Referer", this.referer);
            }
            Object result;
            // Any throwable from enqueue is kept as a Failure instead of propagating, so a
            // rejected request ends in the error message below.
            try {
                result = activityRef.downloadManager().enqueue(nouvelleRequete);
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            if (!(result instanceof Result.Failure)) {
                id = ((Number) result).longValue();
                DataStores dataStore = ctx.getDataStore();
                // The record keeps the returned id under dm, the file name, the mime type or an
                // empty string, the folder recorded above and the enqueue time in milliseconds.
                JSONObject record = new JSONObject()
                        .put("dm", id)
                        .put("nom", nom)
                        .put("type", this.mimeType != null ? this.mimeType : "")
                        .put("dossier", (versDocuments ? "Documents" : "Download") + "/VISIONNEUSE")
                        .put("date", System.currentTimeMillis());
                dataStore.downloadsStore.add(record);
                String msg = ctx.getString(wifiOnly ? R.string.telechargement_wifi : R.string.telechargement_lance, nom);
                ctx.showMessage(msg);
            } else {
                String msg = ctx.getString(R.string.erreur_ouvrir);
                ctx.showMessage(msg);
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // A JSONException from building the record is rethrown unchecked; sneakyThrow returns
            // a RuntimeException only so the call can follow throw.
            throw sneakyThrow(e);
        }
    }

    /** Relance l'exception telle quelle sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
