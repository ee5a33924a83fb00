/*
 * WebView client of the toolbar, the UI page and each tab. It serves the app's ui/ pages from the
 * assets at https://appassets.androidplatform.net/assets/. For a tab it blocks the hosts of the
 * tracker list and, while images are "À la demande" and the tab does not show them, the images; it keeps
 * the tab's url and title, counts what it blocked and adds each page to the history.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.webkit.WebViewAssetLoader;
import com.veldatix.viewer.MainActivity;
import java.io.ByteArrayInputStream;
import java.util.Locale;
import kotlin.jvm.functions.Function0;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /** The tab this client serves, or the action run when the renderer of a UI view is gone. */
    public final Object owner;
    public final WebViewAssetLoader assets;
    /** Sends the identifier and password of a submitted login form on the tab's "DJMdp" channel, once per page. */
    static final String PROPOSER_LOGIN = "if(!window.djMdpEcoute){window.djMdpEcoute=1;document.addEventListener('submit',function(e){"
            + "var f=e.target,p=f.querySelector('input[type=password]');if(!p||!p.value)return;"
            + "var i=f.querySelector('input[type=email],input[type=text]'),id=i?i.value:'';"
            + "if(typeof DJMdp.proposer=='function')DJMdp.proposer(id,p.value);"
            + "else DJMdp.postMessage(JSON.stringify({identifiant:id,motDePasse:p.value}));},true);}";

    public TrackingWebViewClient(MainActivity activity, Object owner) {
        this.activity = activity;
        this.owner = owner;
        this.assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(activity)).build();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        WebResourceResponse page = assets.shouldInterceptRequest(uri);
        if (page != null || !(owner instanceof TabState)) return page;
        TabState tab = (TabState) owner;
        SiteOptions options = activity.webPrefs;
        String site = UrlUtils.hostOf(tab.url);
        JSONObject siteJson = activity.getSettings().getSiteJson(site);
        String host = UrlUtils.hostOf(uri.toString());
        MediaTypes lists = activity.trackers;
        if (options.blockerEnabled && siteJson.optBoolean("protection", true) && lists != null
                && !host.equals(site) && lists.traqueurs.containsDomain(host)) {
            tab.blockedTrackers++;
            return blocked("bloques");
        }
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (!tab.showImages && !request.isForMainFrame() && "À la demande".equals(siteJson.optString("images", options.imageMode))) {
            for (String extension : MediaTypes.IMAGE_EXTENSIONS) {
                if (path.endsWith(extension)) {
                    tab.hiddenImages++;
                    return blocked("images");
                }
            }
        }
        return null;
    }

    /** Counts one more blocked request under key and answers it with an empty body. */
    private WebResourceResponse blocked(String key) {
        Settings counter = activity.getCounter();
        synchronized (counter) {
            JSONObject data = (JSONObject) counter.data;
            try {
                data.put(key, data.optLong(key) + 1);
            } catch (JSONException ignored) {
            }
        }
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A link followed in a tab to a host of the phishing list is warned of, as in loadUrlInTab.
        if (owner instanceof TabState) return activity.warnOfPhishing(url, (TabState) owner);
        // A web link followed from the toolbar or a UI page opens in the current tab.
        if (!url.startsWith("http") || url.startsWith("https://appassets.androidplatform.net/")) return false;
        activity.loadUrlInTab(url, activity.currentTab);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!(owner instanceof TabState)) return;
        TabState tab = (TabState) owner;
        tab.url = url;
        tab.blockedTrackers = 0;
        tab.hiddenImages = 0;
        activity.deferredLaunch = false;
        new DeferredTask(0, this).run();
        if (tab == activity.currentTab) activity.updateToolbar();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!(owner instanceof TabState)) return;
        TabState tab = (TabState) owner;
        tab.title = view.getTitle() == null ? "" : view.getTitle();
        if (!tab.incognito && url.startsWith("http")) {
            view.evaluateJavascript(PROPOSER_LOGIN, null);
            try {
                activity.getDataStore().historyStore.add(new JSONObject().put("url", url).put("titre", tab.title)
                        .put("date", System.currentTimeMillis()));
            } catch (JSONException ignored) {
            }
        }
        if (tab == activity.currentTab) activity.updateToolbar();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The page is loaded again when a network comes back.
        if (owner instanceof TabState && request.isForMainFrame()) activity.deferredLaunch = true;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (!(owner instanceof Function0)) return super.onRenderProcessGone(view, detail);
        ((Function0) owner).invoke();
        return true;
    }
}
