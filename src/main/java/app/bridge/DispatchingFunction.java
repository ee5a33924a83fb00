/*
 * Bundles several small callbacks in one class: kind picks which branch of invoke() or invoke(arg) runs, and
 * context is cast to whatever that branch needs. A caller must pair each kind with the matching
 * context type, or a ClassCastException follows. invoke() with kind 8 builds a JSON snapshot of
 * settings, AI configuration and the current tab's site state from a JsBridge; any other kind
 * returns an iterator over an ArrayList. invoke(arg) covers kinds 1 to 7 plus a default formatter. Every
 * exception, checked or not, leaves through sneakyThrow unchanged.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;

import app.ai.AiStore;
import app.webview.Countries;
import app.webview.DataStores;
import app.webview.JsBridge;
import app.webview.JsonFilter;
import app.webview.LlmClient;
import app.webview.Provider;
import app.webview.SecureVault;
import app.webview.Settings;
import app.webview.TabState;
import app.webview.UrlUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchingFunction implements kotlin.jvm.functions.Function1, kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch in invoke() and invoke(arg); it never changes after construction.
     */
    public final int kind;
    /**
     * Its runtime type must match kind, for example a JsBridge for kind 8 in invoke() or a
     * PermissionRequest for kind 2 in invoke(arg).
     */
    public final Object context;

    public DispatchingFunction(int kind, Object context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object invoke() {
        try {
            // Kind 8 is the only explicit case here; every other kind treats context as an
            // ArrayList.
            switch (this.kind) {
                case 8:
                    {
                        JsBridge bridge = (JsBridge) context;
                        JSONObject snapshot = new JSONObject();
                        Settings settings = bridge.activity.getSettings();
                        // "sync" defaults to false when unset, and "compteConnecte" is always
                        // written as false.
                        snapshot.put("sync", ((SharedPreferences) settings.prefs).getBoolean("sync", false))
                                .put("compteConnecte", false);
                        // Every key in the settings defaults map is written with its current
                        // boolean value, and every key in data with its string value. A setting
                        // added to either map therefore appears in this JSON with no change here.
                        for (String key : ((Map<String, Boolean>) settings.defaults).keySet()) {
                            snapshot.put(key, settings.getBoolean(key));
                        }
                        for (String key : ((Map<String, String>) settings.data).keySet()) {
                            snapshot.put(key, settings.getString(key));
                        }
                        // The text size defaults to 100 when it has never been stored.
                        snapshot.put("tailleTexte", ((SharedPreferences) settings.prefs).getInt("tailleTexte", 100));
                        TabState tab = bridge.activity.currentTab;
                        // The host comes from the tab's title and is null without a tab; it keys
                        // the per-site block built below.
                        String siteHost = UrlUtils.hostOf(tab != null ? tab.getLabel() : null);
                        snapshot.put("lang", bridge.activity.getLanguage())
                                .put("langueTelephone", Locale.getDefault().getLanguage());
                        String country = bridge.activity.getSettings().getString("pays");
                        // An empty "pays" setting falls back to the name of the first entry in
                        // Countries.COUNTRIES.
                        snapshot.put("pays", country.length() == 0 ? Countries.COUNTRIES.get(0).nom : country)
                                .put("sombre", bridge.activity.isDarkTheme())
                                .put("economiseMois", bridge.activity.getCounter().getMonthlyTotal())
                                .put("version", "1.0.0");
                        String webViewVersion;
                        {
                            PackageInfo webViewPackage;
                            // From API 26 the platform call names the WebView package. Below that,
                            // WebViewFactory.getLoadedPackageInfo() is tried, and any of its
                            // reflective failures leaves the package null.
                            if (Build.VERSION.SDK_INT >= 26) {
                                webViewPackage = WebView.getCurrentWebViewPackage();
                            } else {
                                webViewPackage = null;
                                try {
                                    webViewPackage = (PackageInfo) Class.forName("android.webkit.WebViewFactory")
                                            .getMethod("getLoadedPackageInfo").invoke(null);
                                } catch (ClassNotFoundException
                                        | IllegalAccessException
                                        | InvocationTargetException
                                        | NoSuchMethodException ignored) {
                                }
                            }
                            if (webViewPackage == null) {
                                // Fall back to the package named by WebViewUpdateService
                                try {
                                    String packageName = (String) Class.forName("android.webkit.WebViewUpdateService")
                                            .getMethod("getCurrentWebViewPackageName").invoke(null);
                                    if (packageName != null) {
                                        webViewPackage = bridge.activity.getPackageManager().getPackageInfo(packageName, 0);
                                    }
                                } catch (ClassNotFoundException
                                        | IllegalAccessException
                                        | InvocationTargetException
                                        | NoSuchMethodException
                                        | PackageManager.NameNotFoundException ignored) {
                                    // Any failure in the fallback leaves the package null, which
                                    // turns "webview" into an empty string below.
                                    webViewPackage = null;
                                }
                            }
                            // A missing package or a null versionName both end as "", so "webview"
                            // is always a string.
                            webViewVersion = webViewPackage != null ? webViewPackage.versionName : null;
                            if (webViewVersion == null) {
                                webViewVersion = "";
                            }
                            snapshot.put("webview", webViewVersion);
                        }
                        SecureVault vault = bridge.activity.getVault();
                        int passwordCount;
                        // Holds the vault's monitor during loadArray, so the count comes from one
                        // load that cannot interleave with other code synchronized on the same
                        // vault.
                        synchronized (vault) {
                            passwordCount = vault.loadArray()
                                    .length();
                        }
                        snapshot.put("nbMotsDePasse", passwordCount);
                        {
                            AiStore aiStore = bridge.activity.getAiStore();
                            JSONObject obj = new JSONObject();
                            // Each AI preference defaults to "" and a null is coerced to "" again,
                            // so these fields are always strings.
                            String provider = ((SharedPreferences) aiStore.prefs).getString("fournisseur", "");
                            obj.put("fournisseur", provider != null ? provider : "");
                            String model = ((SharedPreferences) aiStore.prefs).getString("modele", "");
                            obj.put("modele", model != null ? model : "");
                            String address = ((SharedPreferences) aiStore.prefs).getString("adresse", "");
                            obj.put("adresse", address != null ? address : "");
                            String key = ((SharedPreferences) aiStore.prefs).getString("cle", "");
                            // The stored key itself is not put in the JSON; only whether it is
                            // non-empty is reported as "cleEnregistree".
                            obj.put("cleEnregistree", !(key == null || key.length() == 0));
                            JSONObject dj = new JSONObject();
                            // Maps each provider id to its model; if two providers share an id,
                            // JSONObject.put keeps the later one.
                            for (Provider entry : LlmClient.INSTANCE.getPROVIDERS()) {
                                dj.put(entry.id, entry.model);
                            }
                            obj.put("defauts", dj);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(obj, "put(...)");
                            snapshot.put("ia", obj);
                        }
                        String currentUrl;
                        if (tab != null) {
                            currentUrl = tab.getLabel();
                            // Only a title starting with "http" counts, which covers https too;
                            // "about:blank" gives "".
                            if (currentUrl == null || !currentUrl.startsWith("http")) {
                                currentUrl = "";
                            }
                        } else {
                            currentUrl = "";
                        }
                        snapshot.put("urlCourante", currentUrl);
                        DataStores db = bridge.activity.getDataStore();
                        String favTitle = tab != null ? tab.getLabel() : null;
                        boolean isFavori = false;
                        // The page is a favourite when favoritesStore.find returns a non-null
                        // match for a JsonFilter built from the tab's title; without a title it
                        // stays false.
                        if (favTitle != null) {
                            if (db.favoritesStore.find(
                                    new JsonFilter(favTitle, 3)) != null) {
                                isFavori = true;
                            }
                        }
                        snapshot.put("favoriCourant", isFavori);
                        // The imported-favourites count defaults to 0 when unset.
                        snapshot.put("favorisImportes", ((SharedPreferences) bridge.activity.getSettings().prefs).getInt("favorisImportes", 0));
                        {
                            // A failed feature lookup counts as unsupported
                            Object multiProfile;
                            try {
                                multiProfile = androidx.webkit.WebViewFeature.isFeatureSupported("MULTI_PROFILE");
                            } catch (Throwable e) {
                                multiProfile = kotlin.ResultKt.createFailure(e);
                            }
                            // A failed lookup becomes Boolean.FALSE and is then negated. A lookup
                            // returning true gives "privePartiel" false, while false or a failure
                            // gives true.
                            snapshot.put("privePartiel", !((Boolean) (multiProfile instanceof kotlin.Result.Failure ? Boolean.FALSE : multiProfile)).booleanValue());
                        }
                        {
                            // Starts from the stored per-site JSON for this host and adds the
                            // derived fields on top of it.
                            JSONObject site = bridge.activity.getSettings().getSiteJson(siteHost);
                            site.put("hote", siteHost);
                            String url;
                            if (tab == null || (url = tab.url) == null) {
                                url = "";
                            }
                            site.put("securise", url.startsWith("https://"));
                            // Protection defaults to true when the site has no entry for it.
                            site.put("protection", bridge.activity.getSettings().getSiteJson(siteHost).optBoolean("protection", true));
                            site.put("position", bridge.activity.getSettings().getSiteSetting(siteHost, "position"));
                            site.put("micro", bridge.activity.getSettings().getSiteSetting(siteHost, "micro"));
                            // Notifications are always reported as blocked, whatever the site or
                            // settings say.
                            site.put("notifications", "Bloqué");
                            // Images fall back to the global "images" setting when the site has no
                            // own value.
                            site.put("images", bridge.activity.getSettings().getSiteJson(siteHost).optString("images", bridge.activity.getSettings().getString("images")));
                            site.put("traqueurs", tab != null ? tab.blockedTrackers : 0);
                            site.put("economise", tab != null ? tab.savedBytes : 0L);
                            snapshot.put("site", site);
                        }

                        {
                            return snapshot.toString();
                        }
                    }
                default:
                    // Any kind other than 8 needs an ArrayList context and returns a fresh
                    // iterator over it.
                    return ((ArrayList) context).iterator();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; writing throw in front only satisfies the compiler that
            // this path ends here.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(Object arg) {
        try {
            switch (kind) {
                case 1:
                    // Kind 1 unboxes arg as an int and calls getOrEmpty with it on the
                    // MatchResultDestructured context.
                    return ((MatchResultDestructured) context).getOrEmpty((int) arg);
                case 2:
                    {
                        boolean granted = (boolean) arg;
                        PermissionRequest req = (PermissionRequest) context;
                        if (granted) {
                            // Kind 2 grants every resource the request asked for when arg is true
                            // and denies the whole request otherwise; a request can be answered
                            // once, so this callback must run only once per request.
                            req.grant(req.getResources());
                        } else {
                            req.deny();
                        }
                        return kotlin.Unit.INSTANCE;
                    }
                case 3:
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter((JSONObject) arg, "it");
                    String id = ((JSONObject) arg).optString("id");
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
                    // Kind 3 tests whether the object's "id" is in the context set; optString
                    // gives "" when "id" is missing, so such objects match only if the set holds
                    // "".
                    return ((Set) context).contains(id);
                case 4:
                    // Kind 4 returns the "text" of the array element at index arg, or "" when the
                    // key is absent. A bad index or a non-object element throws JSONException,
                    // which sneakyThrow passes on.
                    String text = ((JSONArray) context).getJSONObject((int) arg).optString("text");
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                    return text;
                case 5:
                    // Kind 5 throws JSONException when "paragraphes" is missing or the index is
                    // out of range.
                    return ((JSONObject) context).getJSONArray("paragraphes")
                            .getString((int) arg);
                case 6:
                    {
                        String url = (String) arg;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "it");
                        // Kind 6 returns the cookies that CookieManager holds for the given URL,
                        // which is null when it has none.
                        return ((CookieManager) context).getCookie(url);
                    }
                case 7:
                    {
                        JSONObject favoriCourant = (JSONObject) arg;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(favoriCourant, "it");
                        // Kind 7 changes the passed object in place: "titre" becomes the edit
                        // field's text after StringsKt.trim and then StringsKt.take with 200.
                        favoriCourant.put("titre", kotlin.text.StringsKt.take(
                                kotlin.text.StringsKt.trim((CharSequence) ((EditText) context).getText().toString())
                                        .toString(), 200));
                        return kotlin.Unit.INSTANCE;
                    }
                default:
                    // The default kind compares arg to context by identity, so a collection that
                    // contains itself prints "(this Collection)" instead of recursing; anything
                    // else goes through String.valueOf, which gives "null" for null.
                    return arg == (kotlin.collections.AbstractCollection) context ? "(this Collection)" : String.valueOf(arg);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites and the cast is erased at runtime, so a
        // checked exception such as JSONException leaves unchanged without a throws clause.
        throw (T) thrown;
    }
}
