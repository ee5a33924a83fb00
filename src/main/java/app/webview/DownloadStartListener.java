/*
 * Receives WebView download requests and turns them into a DownloadTask. It rejects URLs that do
 * not start with http, guesses the file name and requests storage permission on older Android
 * versions. It then runs the task directly or after a confirmation dialog, depending on the
 * demanderOu setting, with the current page URL as the Referer.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import app.core.ActivityRef;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;
    public final WebView webView;


    public DownloadStartListener(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
    }


    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        ActivityRef ref = this.activity.getDownloads();
        Intrinsics.checkNotNull(url);
        String pageUrl = this.webView.getUrl();
        // The prefix test accepts both http and https; schemes such as data or blob end with the
        // error message.
        boolean isHttp = url.startsWith("http");
        MainActivity host = (MainActivity) ref.activity;
        if (!isHttp) {
            String msg = host.getString(R.string.erreur_ouvrir);
            host.showMessage(msg);
            return;
        }
        String nomDepuisUrl = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // Below API level 29, the write permission is requested under code 12 and the method
        // returns, so this call starts no download.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && host.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            host.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12);
            return;
        }
        DownloadTask tache = new DownloadTask(ref, url, userAgent, mimeType, contentLength, nomDepuisUrl, pageUrl);
        if (host.getSettings().getBoolean("demanderOu")) {
            new AlertDialog.Builder(host).setMessage(host.getString(R.string.telecharger_question, nomDepuisUrl, host.getSettings().getString("dossier"))).setPositiveButton(R.string.telecharger, new DownloadConfirmListener(tache)).setNegativeButton(android.R.string.cancel, null).show();
        } else {
            tache.invoke();
        }
    }
}
