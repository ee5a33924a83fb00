/*
 * Collects verified built-in modules and injects them, together with the user's scripts, into tab
 * WebViews. The constructor reads manifeste.json and manifeste.sig from the assets and checks the
 * ECDSA signature. It then keeps only modules whose manifest entry names the same file and whose
 * bytes match the listed SHA-256. injectInto registers document-start scripts per tab and records
 * the handlers in injectedByPage, so that the next call, or refreshAll, can remove them first.
 * runScript evaluates scripts immediately, and enabledScripts is the filter both use.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.veldatix.viewer.MainActivity;

import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;



import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * ScriptManager
 * Charge le manifeste signé des modules, vérifie signature et empreintes,
 * puis injecte les modules activés et les scripts utilisateur.
 */
public final class ScriptManager {
    /* charge le manifeste signé et injecte les scripts dans les onglets */
    public final MainActivity activity;
    /**
     * The preferences file named modules holds one boolean per module id; an absent key means
     * disabled.
     */
    public final SharedPreferences prefs;
    /**
     * Maps a module id to its verified module; it is empty when the manifest, the signature or the
     * manifest parse fails.
     */
    public final Map<String, ScriptVerification> modulesById;
    public final ScriptRepository repository;
    /**
     * Maps a tab id to the ScriptHandler list registered for it, so those handlers can be removed
     * before the tab is re-injected.
     */
    public final LinkedHashMap injectedByPage;
    /**
     * False when document-start scripts are unsupported or the feature check throws; injectInto
     * then only clears old handlers.
     */
    public final boolean documentStartEnabled;

    public ScriptManager(MainActivity activity) throws JSONException {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("modules", Context.MODE_PRIVATE);
        List<ScriptModule> list = ScriptUtils.BUILTIN_SCRIPTS;
        ScriptStore scriptStore = new ScriptStore(this, 0);
        Map map = MapsKt.emptyMap();
        // A missing manifest or signature asset leaves the map empty, so no built-in module can
        // ever be enabled.
        byte[] manifest = (byte[]) scriptStore.invoke("manifeste.json");
        if (manifest != null) {
            byte[] signatureBytes = (byte[]) scriptStore.invoke("manifeste.sig");
            if (signatureBytes != null) {
                // vérification de la signature du manifeste avec la clé publique embarquée
                Object verified;
                // Any exception from key parsing, update or verify is captured here and treated
                // below as a failed check.
                try {
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initVerify(ScriptUtils.parsePublicKey("3059301306072a8648ce3d020106082a8648ce3d030107034200049be034f375c9b40aeed1147d96c21c05fc5901216620a289c05dbc46e47bbb37cccdfbd49bf4b50b616799f0c8d84af1e26bdad083aadcea392241f06e5e219f"));
                    signature.update(manifest);
                    verified = signature.verify(signatureBytes);
                } catch (Throwable e) {
                    verified = new Result.Failure(e);
                }
                Boolean bool = Boolean.FALSE;
                if (verified instanceof Result.Failure) {
                    verified = bool;
                }
                // Only a true verification continues; otherwise every built-in module stays
                // unavailable.
                if ((Boolean) verified) {
                    Object modules;
                    try {
                        modules = new JSONObject(new String(manifest, Charsets.UTF_8)).getJSONArray("modules");
                    } catch (Throwable e) {
                        modules = new Result.Failure(e);
                    }
                    // A manifest that is not JSON, or that has no modules array, also leaves the
                    // map empty.
                    if (modules instanceof Result.Failure) {
                        modules = null;
                    }
                    JSONArray modulesArray = (JSONArray) modules;
                    if (modulesArray != null) {
                        IntRange range = RangesKt.until(0, modulesArray.length());
                        ArrayList entries = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
                        IntIterator iterator = range.iterator();
                        while (iterator.hasNext()) {
                            entries.add(modulesArray.getJSONObject(iterator.nextInt()));
                        }
                        int capacity = MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(entries, 10));
                        // Entries are keyed by their id, so with duplicate ids the later entry
                        // wins; the map's capacity has a floor of 16.
                        LinkedHashMap entriesById = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                        for (JSONObject entry : (ArrayList<JSONObject>) entries) {
                            entriesById.put(entry.optString("id"), entry);
                        }
                        Iterable<ScriptModule> iterable = ScriptUtils.BUILTIN_SCRIPTS;
                        ArrayList pairs = new ArrayList<>();
                        // Iteration follows BUILTIN_SCRIPTS, so a manifest entry whose id matches
                        // no built-in module is ignored.
                        for (ScriptModule scriptModule : iterable) {
                            JSONObject entry = (JSONObject) entriesById.get(scriptModule.id);
                            Pair pair = null;
                            if (entry != null) {
                                String fileName = scriptModule.file;
                                // Three checks must all pass: the entry's fichier equals the
                                // module's file, the asset loads, and its SHA-256 hex equals the
                                // entry's sha256. For example, an entry naming a different file is
                                // dropped even if its hash is right.
                                if (Intrinsics.areEqual(entry.optString("fichier"), fileName)) {
                                    byte[] content = (byte[]) scriptStore.invoke(fileName);
                                    if (content != null) {
                                        String fingerprint = entry.optString("sha256");
                                        if (Intrinsics.areEqual(ScriptUtils.sha256Hex(content), fingerprint)) {
                                            pair = new Pair(scriptModule.id, new ScriptVerification(scriptModule, new String(content, Charsets.UTF_8), fingerprint));
                                        }
                                    }
                                }
                            }
                            if (pair != null) {
                                pairs.add(pair);
                            }
                        }
                        map = MapsKt.toMap(pairs);
                    }
                }
            }
        }
        this.modulesById = map;
        // With kinds 1 and 2, the repository reads through the no-argument call and writes through
        // the non-zero branch.
        this.repository = new ScriptRepository(new ScriptStore(this, 1), new ScriptStore(this, 2));
        this.injectedByPage = new LinkedHashMap<>();
        Object supported;
        try {
            supported = WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT");
        } catch (Throwable e) {
            supported = new Result.Failure(e);
        }
        Boolean bool = Boolean.FALSE;
        this.documentStartEnabled = (Boolean) (supported instanceof Result.Failure ? bool : supported);
    }

    public final void injectInto(TabState tab, WebView webView) {
        Map map = this.injectedByPage;
        long id = tab.id;
        // Earlier handlers for this tab are removed first, even when document-start scripts are
        // unsupported. Each removal error is swallowed so the remaining removals still run.
        Iterable previous = (List) map.remove(Long.valueOf(id));
        if (previous != null) {
            for (ScriptHandler handler : (Iterable<ScriptHandler>) previous) {
                try {
                    handler.remove();
                } catch (Throwable ignored) {
                }
            }
        }
        // Returning here leaves the tab with no entry in injectedByPage.
        if (!this.documentStartEnabled) {
            return;
        }
        ArrayList handlers = new ArrayList<>();
        for (ScriptVerification verification : (ArrayList<ScriptVerification>) enabledScripts()) {
            try {
                String script = verification.script;
                // Built-in modules are registered for every origin.
                Set<String> origins = Collections.singleton("*");
                handlers.add(WebViewCompat.addDocumentStartJavaScript(webView, script, origins));
            } catch (Throwable ignored) {
            }
        }
        Iterable<UserScript> iterableLoad = this.repository.load();
        ArrayList matching = new ArrayList<>();
        for (UserScript userScript : iterableLoad) {
            // A user script is kept if it is enabled; in an incognito tab it must also be marked
            // private.
            if (userScript.enabled && (!tab.incognito || userScript.isPrivate)) {
                matching.add(userScript);
            }
        }
        for (UserScript userScript : (ArrayList<UserScript>) matching) {
            try {
                String script = ScriptSupport.wrapScript(userScript);
                String domain = userScript.domain;
                handlers.add(WebViewCompat.addDocumentStartJavaScript(webView, script, SetsKt.setOf(new String[]{"https://".concat(domain), "http://".concat(domain)})));
            } catch (Throwable ignored) {
            }
        }
        // The list is stored even if it is empty or partly filled, because each failing
        // registration is skipped on its own.
        map.put(Long.valueOf(id), handlers);
    }

    /**
     * With scriptName null, runs all enabled modules plus the user scripts whose domain equals the
     * host from ScriptUtils.httpHost(url). With a name, only the module with that id runs and no
     * user script runs.
     */
    public final void runScript(TabState tab, WebView webView, String url, String scriptName) {
        ArrayList arrayListEnabledScripts = enabledScripts();
        ArrayList arrayList = new ArrayList<>();
        for (Object obj : arrayListEnabledScripts) {
            if (scriptName == null || ((ScriptVerification) obj).module.id.equals(scriptName)) {
                arrayList.add(obj);
            }
        }
        for (ScriptVerification verification : (ArrayList<ScriptVerification>) arrayList) {
            webView.evaluateJavascript(verification.script, null);
        }
        if (scriptName == null) {
            boolean incognito = tab.incognito;
            ScriptRepository scriptRepository = this.repository;
            String host = ScriptUtils.httpHost(url);
            // An empty host skips loading user scripts altogether.
            Iterable iterableLoad = host.length() == 0 ? EmptyList.INSTANCE : scriptRepository.load();
            ArrayList matching = new ArrayList<>();
            for (Object obj : iterableLoad) {
                UserScript userScript = (UserScript) obj;
                // Unlike injectInto, this needs an exact string match, e.g. a script for
                // example.org runs only when the host is exactly example.org.
                if (userScript.enabled && userScript.domain.equals(host) && (!incognito || userScript.isPrivate)) {
                    matching.add(obj);
                }
            }
            for (UserScript userScript : (ArrayList<UserScript>) matching) {
                webView.evaluateJavascript(ScriptSupport.wrapScript(userScript), null);
            }
        }
    }

    /**
     * Walks BUILTIN_SCRIPTS in order and returns the verified modules whose preference is true and
     * whose stored text still hashes to the manifest fingerprint.
     */
    public final ArrayList enabledScripts() {
        Iterable<ScriptModule> iterable = ScriptUtils.BUILTIN_SCRIPTS;
        ArrayList arrayList = new ArrayList<>();
        for (ScriptModule scriptModule : iterable) {
            ScriptVerification scriptVerification = this.modulesById.get(scriptModule.id);
            boolean valid = false;
            if (scriptVerification != null && this.prefs.getBoolean(scriptModule.id, false)) {
                List<ScriptModule> list = ScriptUtils.BUILTIN_SCRIPTS;
                // The text is re-encoded as UTF-8 before hashing, matching how the constructor
                // decoded the verified bytes.
                byte[] bytes = scriptVerification.script.getBytes(Charsets.UTF_8);
                valid = true;
                // le contenu doit toujours correspondre à l'empreinte du manifeste
                if (true ^ Intrinsics.areEqual(ScriptUtils.sha256Hex(bytes), scriptVerification.fingerprint)) {
                    valid = false;
                }
            }
            if (valid) {
                arrayList.add(scriptVerification);
            }
        }
        return arrayList;
    }

    /**
     * Re-injects every tab of the activity that has a WebView; tabs whose webView is null are
     * skipped and keep any old handlers.
     */
    public final void refreshAll() {
        for (TabState tabState : (ArrayList<TabState>) this.activity.tabs) {
            WebView webView = tabState.webView;
            if (webView != null) {
                injectInto(tabState, webView);
            }
        }
    }
}
