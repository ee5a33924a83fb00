/*
 * Implements two callback interfaces whose behaviour is chosen by the kind value given at
 * construction. With kind 0, invoke() runs the owner RegexMatcher's pattern over the argument
 * string and wraps the first match in a MatchResult, or returns null. With any other kind, invoke() treats the
 * owner as a app.webview.JsBridge and the argument as a key. It builds the JSON for that key from the
 * activity's data store, settings, tabs, vault and stats, and returns it as text. invoke(value) ignores
 * kind: it treats the owner as a geolocation permission callback and the argument as the origin to
 * answer for.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.webkit.GeolocationPermissions;

import com.veldatix.viewer.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;

import app.core.ActivityRef;




import app.webview.Countries;
import app.webview.Country;







import app.webview.SearchEngine;
import app.webview.SecureVault;
import app.webview.SortComparator;

import app.webview.UrlUtils;


import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;

/**
 * Fonction à deux usages selon {@code kind} : recherche d'une correspondance regex (0)
 * ou construction des données JSON demandées par le pont web (autres valeurs).
 */
public final class WebDataTask implements kotlin.jvm.functions.Function0, kotlin.jvm.functions.Function1,
        androidx.webkit.WebViewCompat.WebMessageListener {
    /**
     * Selects the branch of invoke(): 0 for pattern matching, any other value for the bridge data
     * lookup.
     */
    public final int kind;
    /**
     * Owner object, cast differently by each use: a RegexMatcher whose pattern supplies the matcher, a
     * app.webview.JsBridge, or a GeolocationPermissions.Callback.
     */
    public final Object owner;
    /**
     * Argument: the text to search, the bridge data key, or the origin passed to the permission
     * callback.
     */
    public final Object argument;

    /**
     * Nothing is checked here; a wrong owner or argument type only shows up as a
     * ClassCastException when invoke() or invoke(value) runs.
     */
    public WebDataTask(Object owner, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        argument = arg;
    }

    /**
     * find(0) resets the matcher and searches from the first character. Only the first match is
     * wrapped, together with the whole input, so callers get null when nothing matches at all.
     */
    private final Object firstMatch() {
        String input = (String) this.argument;
        Matcher matcher = ((RegexMatcher) owner).pattern.matcher(input);
        if (!matcher.find(0)) {
            return null;
        }
        return new MatchResult(matcher, input);
    }

    /**
     * Any throwable from either branch, including checked JSON exceptions, is rethrown unchanged
     * through sneakyThrow. The bridge branch returns the toString() of a JSONArray, a JSONObject
     * or JSONObject.NULL. An unknown key gives "[]".
     */
    @Override
    public Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    return firstMatch();
                default:
                    {
                        // Both casts happen before any key is compared, so a non-String argument
                        // fails even for keys handled further down.
                        app.webview.JsBridge bridge = (app.webview.JsBridge) this.owner;
                        String clef = (String) this.argument;
                        // Every store read below uses this one DataStore, fetched once per call.
                        app.webview.DataStores ds = bridge.activity.getDataStore();
                        Object result;
                        if (clef.equals("acces")) {
                            // Each saved shortcut is copied through its JSON text. The renaming
                            // and the favicon field below therefore change only the copy, never
                            // the object kept in the access store.
                            Iterable entries = kotlin.collections.CollectionsKt.toList(ds.accessStore.toList());
                            ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(entries, 10));
                            for (JSONObject entry : (Iterable<JSONObject>) entries) {
                                JSONObject copy = new JSONObject(entry.toString());
                                String name = entry.optString("nom");
                                String url = entry.optString("url");
                                // One fixed title is replaced when the URL's host equals one fixed
                                // domain; every other entry keeps its stored name.
                                if (name.equals("Actualit\u00e9s") && UrlUtils.hostOf(url).equals("republicoftogo.com")) {
                                    name = "Republic Of Togo";
                                }
                                JSONObject named = copy.put("nom", name);
                                app.webview.HomeCache favicons = bridge.activity.getHome();
                                // Favicons are looked up by host alone. A missing one becomes an
                                // empty string, so every entry of this list carries a favicon
                                // field.
                                String favicon = favicons.faviconFor(UrlUtils.hostOf(entry.optString("url")));
                                if (favicon == null) {
                                    favicon = "";
                                }
                                list.add(named.put("favicon", favicon));
                            }
                            result = new JSONArray(list);
                        } else if (clef.equals("accesBeleez")) {
                            Context context = bridge.activity;
                            Object read;
                            try {
                                // Reads a bundled asset as text through an 8192-character buffer.
                                // namedLinks turns it into a list of kotlin.Pair pairs, with the
                                // name first and the URL second.
                                InputStream stream = context.getAssets().open("ui/acces-beleez.json");
                                Charset charset = kotlin.text.Charsets.UTF_8;
                                InputStreamReader reader = new InputStreamReader(stream, charset);
                                read = namedLinks(kotlin.io.TextStreamsKt.readText(new BufferedReader(reader, 8192)));
                            } catch (Throwable e) {
                                read = kotlin.ResultKt.createFailure(e);
                            }
                            List empty = java.util.Collections.emptyList();
                            Iterable pairs = (List) (read instanceof kotlin.Result.Failure ? empty : read);
                            ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(pairs, 10));
                            for (kotlin.Pair pair : (Iterable<kotlin.Pair>) pairs) {
                                String name = (String) pair.getFirst();
                                String url = (String) pair.getSecond();
                                JSONObject entry = new JSONObject().put("nom", name).put("url", url);
                                String favicon = bridge.activity.getHome().faviconFor(UrlUtils.hostOf(url));
                                if (favicon == null) {
                                    favicon = "";
                                }
                                list.add(entry.put("favicon", favicon));
                            }
                            result = new JSONArray(list);
                        } else {
                            boolean home = clef.equals("accesAccueil");
                            String defaultCountry = null;
                            JSONArray array;
                            if (!home) {
                                if (clef.equals("accesBeleezAccueil")) {
                                    // The accesBeleez list is built first through the bridge's own
                                    // liste method. Without a link file the result is an empty
                                    // array; otherwise it is a fresh copy parsed from that list's
                                    // text.
                                    JSONArray shortcuts = new JSONArray(bridge.liste("accesBeleez"));
                                    if (!bridge.activity.isLinked()) {
                                        result = new JSONArray();
                                    } else {
                                        result = new JSONArray(shortcuts.toString());
                                    }
                                } else if (clef.equals("enregistrees")) {
                                    // Saved pages and favourites are sent exactly as stored, with
                                    // no copying or extra fields.
                                    result = new JSONArray(ds.savedStore.toList());
                                } else if (clef.equals("favoris")) {
                                    result = new JSONArray(ds.favoritesStore.toList());
                                } else if (clef.equals("historique")) {
                                    // History is passed through CollectionsKt.take with 500 before
                                    // conversion, the same helper used with 3, 2 and 1 for the
                                    // other lists in this method.
                                    result = new JSONArray(kotlin.collections.CollectionsKt.take(ds.historyStore.toList(), 500));
                                } else if (clef.equals("telechargements")) {
                                    // Download entries are read from the download reference's own
                                    // activity store rather than from ds. Each becomes an object
                                    // with id, name, type, folder, received and total bytes, and a
                                    // state among fini, echec, wifi and cours.
                                    ActivityRef ref = bridge.activity.getDownloads();
                                    array = new JSONArray();
                                    for (JSONObject entry : (List<JSONObject>) ((MainActivity) ref.activity).getDataStore().downloadsStore.toList()) {
                                        String state = "fini";
                                        // Locally stored files have no system download row. Their
                                        // stored size serves as both received and total, and their
                                        // state is fixed to fini.
                                        if (entry.optBoolean("local")) {
                                            array.put(new JSONObject().put("id", entry.optString("id"))
                                                    .put("nom", entry.optString("nom"))
                                                    .put("type", entry.optString("type"))
                                                    .put("dossier", entry.optString("dossier"))
                                                    .put("recu", entry.optLong("taille"))
                                                    .put("total", entry.optLong("taille")).put("etat", "fini"));
                                            continue;
                                        }
                                        // For every other entry, the stored dm value is the
                                        // DownloadManager id queried below.
                                        long downloadId = entry.optLong("dm");
                                        JSONObject item = new JSONObject().put("id", entry.optString("id"))
                                                .put("nom", entry.optString("nom"))
                                                .put("type", entry.optString("type"))
                                                .put("dossier", entry.optString("dossier"));
                                        Object outcome;
                                        try {
                                            Cursor cursor = ref.downloadManager()
                                                    .query(new DownloadManager.Query().setFilterById(downloadId));
                                            try {
                                                // When no row matches, the system no longer knows
                                                // that download. It is reported as echec with no
                                                // byte counts.
                                                if (!cursor.moveToFirst()) {
                                                    item.put("etat", "echec");
                                                } else {
                                                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                                                    item.put("recu",
                                                            cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far")));
                                                    item.put("total",
                                                            cursor.getLong(cursor.getColumnIndexOrThrow("total_size")));
                                                    // Example: STATUS_PAUSED with PAUSED_QUEUED_FOR_WIFI
                                                    // gives wifi, STATUS_FAILED gives echec,
                                                    // STATUS_SUCCESSFUL keeps fini, and pending, running
                                                    // or other paused downloads give cours.
                                                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                                                        state = status == DownloadManager.STATUS_FAILED ? "echec"
                                                                : status == DownloadManager.STATUS_PAUSED
                                                                        && reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI
                                                                                ? "wifi" : "cours";
                                                    }
                                                    item.put("etat", state);
                                                }
                                            } catch (Throwable e) {
                                                // On an error inside the cursor block, CloseableKt.closeFinally
                                                // receives the cursor and the error before the error
                                                // is rethrown to the outer catch.
                                                kotlin.io.CloseableKt.closeFinally(cursor, e);
                                                throw e;
                                            }
                                            // On the normal path the cursor is closed here, and
                                            // kotlin.Unit.INSTANCE records the successful outcome.
                                            cursor.close();
                                            outcome = kotlin.Unit.INSTANCE;
                                        } catch (Throwable e) {
                                            outcome = kotlin.ResultKt.createFailure(e);
                                        }
                                        // When the outcome is a kotlin.Result.Failure,
                                        // the state is forced to echec and replaces anything set
                                        // earlier. The item is added to the array either way.
                                        if (outcome instanceof kotlin.Result.Failure) {
                                            item.put("etat", "echec");
                                        }
                                        array.put(item);
                                    }
                                    result = array;
                                } else if (clef.equals("motsDePasse")) {
                                    // The vault is held for the whole sequence of load, decrypt
                                    // and build, so no other block synchronized on the same vault
                                    // runs in between.
                                    SecureVault vault = bridge.activity.getVault();
                                    synchronized (vault) {
                                        JSONArray stored = vault.loadArray();
                                        // The stored indices come from kotlin.ranges.RangesKt.until(0, length). The
                                        // loop calls the IntIterator's nextInt() to obtain each index.
                                        kotlin.ranges.IntRange indices = kotlin.ranges.RangesKt.until(0, stored.length());
                                        ArrayList decrypted = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(indices, 10));
                                        Iterator iterator = indices.iterator();
                                        while (iterator.hasNext()) {
                                            int index = ((kotlin.collections.IntIterator) iterator).nextInt();
                                            JSONObject account = stored.getJSONObject(index);
                                            Object password;
                                            try {
                                                // A password that fails to decrypt becomes an empty
                                                // string, so one bad entry does not stop the rest of
                                                // the listing.
                                                String cipherText = stored.getJSONObject(index).optString("chiffre");
                                                password = SecureVault.decrypt(cipherText);
                                            } catch (Throwable e) {
                                                password = kotlin.ResultKt.createFailure(e);
                                            }
                                            if (password instanceof kotlin.Result.Failure) {
                                                password = "";
                                            }
                                            decrypted.add(new kotlin.Pair(account, password));
                                        }
                                        JSONArray accounts = new JSONArray();
                                        result = accounts;
                                        for (kotlin.Pair pair : (ArrayList<kotlin.Pair>) decrypted) {
                                            JSONObject account = (JSONObject) pair.getFirst();
                                            String password = (String) pair.getSecond();
                                            // Only the id, host, login and a strength value from
                                            // isStrongPassword are sent; the decrypted password itself
                                            // never enters the output.
                                            JSONObject object = new JSONObject().put("id", account.optString("id"))
                                                    .put("hote", account.optString("hote"))
                                                    .put("identifiant", account.optString("identifiant"))
                                                    .put("solide", isStrongPassword(password));
                                            int uses;
                                            if (decrypted.isEmpty()) {
                                                uses = 0;
                                            } else {
                                                uses = 0;
                                                // Counts the decrypted entries for which
                                                // kotlin.jvm.internal.Intrinsics.areEqual(their password, this password) holds, the
                                                // entry itself included. When this password is empty
                                                // the count stays 0, so an empty password is never
                                                // flagged. reutilise is true only when the count
                                                // exceeds 1.
                                                for (kotlin.Pair other : (ArrayList<kotlin.Pair>) decrypted) {
                                                    if (kotlin.jvm.internal.Intrinsics.areEqual(other.getSecond(), password) && password.length() > 0 && ++uses < 0) {
                                                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                                                        throw null;
                                                    }
                                                }
                                            }
                                            accounts.put(object.put("reutilise", uses > 1));
                                        }
                                    }
                                } else if (clef.equals("plusVisites")) {
                                    // Groups history entries by the host from UrlUtils.hostOf,
                                    // keeping first-seen order in a LinkedHashMap, and appends
                                    // each entry to its host's list.
                                    Iterable visits = ds.historyStore.toList();
                                    LinkedHashMap byHost = new LinkedHashMap<>();
                                    for (Object visit : visits) {
                                        String host = UrlUtils.hostOf(((JSONObject) visit).optString("url"));
                                        Object hostVisits = byHost.get(host);
                                        if (hostVisits == null) {
                                            hostVisits = new ArrayList<>();
                                            byHost.put(host, hostVisits);
                                        }
                                        ((List) hostVisits).add(visit);
                                    }
                                    LinkedHashMap withHost = new LinkedHashMap<>();
                                    for (Map.Entry entry : (Set<Map.Entry>) byHost.entrySet()) {
                                        // Entries whose host comes out as an empty string are
                                        // dropped before ranking.
                                        if (((String) entry.getKey()).length() > 0) {
                                            withHost.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                    JSONArray top = new JSONArray();
                                    // The host groups are ordered with SortComparator(0) and
                                    // passed through CollectionsKt.take with 3. Each remaining host is
                                    // reported with an https URL built from the host alone.
                                    for (Map.Entry entry : (List<Map.Entry>) kotlin.collections.CollectionsKt.take(kotlin.collections.CollectionsKt.sortedWith(withHost.entrySet(),
                                            new SortComparator(0)), 3)) {
                                        String host = (String) entry.getKey();
                                        List hostVisits = (List) entry.getValue();
                                        JSONObject object = new JSONObject().put("hote", host)
                                                .put("url", "https://" + host);
                                        // A group is created only when a visit is added to it, so
                                        // every group holds at least one entry when it reaches
                                        // this check.
                                        if (hostVisits.isEmpty()) {
                                            throw new NoSuchElementException("List is empty.");
                                        }
                                        // The title comes from the first visit added for that
                                        // host, following the history store's order.
                                        top.put(object.put("titre", ((JSONObject) hostVisits.get(0)).optString("titre")));
                                    }
                                    result = top;
                                } else if (clef.equals("onglets")) {
                                    // Each open tab becomes id, title, URL, private flag and
                                    // thumbnail, with a null URL or thumbnail replaced by an empty
                                    // string.
                                    ArrayList tabs = bridge.activity.tabs;
                                    ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(tabs, 10));
                                    for (app.webview.TabState tab : (ArrayList<app.webview.TabState>) tabs) {
                                        JSONObject object = new JSONObject().put("id", tab.id).put("titre", tab.title);
                                        String url = tab.url;
                                        if (url == null) {
                                            url = "";
                                        }
                                        JSONObject withUrl = object.put("url", url).put("prive", tab.incognito)
                                                .put("courant", tab == bridge.activity.currentTab);
                                        String thumbnail = tab.thumbnail;
                                        if (thumbnail == null) {
                                            thumbnail = "";
                                        }
                                        list.add(withUrl.put("vignette", thumbnail));
                                    }
                                    result = new JSONArray(list);
                                } else if (clef.equals("propositions")) {
                                    // The country code comes from the pays setting. An empty
                                    // setting falls back to defaultCountry, which is null in this
                                    // method, before Countries.findByName is called.
                                    String country = bridge.activity.getSettings().getString("pays");
                                    Iterable proposals = app.util.IoUtils.siteShortcuts(Countries.findByName(country.length() != 0 ? country : defaultCountry));
                                    ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(proposals, 10));
                                    for (app.webview.Proposal proposal : (Iterable<app.webview.Proposal>) proposals) {
                                        JSONObject object = new JSONObject().put("code", proposal.code).put("nom", proposal.name);
                                        String url = proposal.url;
                                        if (url == null) {
                                            url = "";
                                        }
                                        // Only the proposal URL is null-checked; code, name and
                                        // detail are put as they are.
                                        list.add(object.put("url", url).put("detail", proposal.detail));
                                    }
                                    result = new JSONArray(list);
                                } else if (clef.equals("eco")) {
                                    // Eco data holds saved bytes this month, a rounded share of
                                    // saved against saved plus received for the current month,
                                    // blocked and image counts, and the day list from getRecentTotals().
                                    JSONObject object = new JSONObject().put("economiseMois", bridge.activity.getCounter().getMonthlyTotal());
                                    app.webview.Settings stats = bridge.activity.getCounter();
                                    long saved = stats.getMonthlyTotal();
                                    long received;
                                    // The stats object is locked so that the clock read and the
                                    // scan of the recus object see one state.
                                    synchronized (stats) {
                                        // The current time comes from the stats clock callback, so
                                        // whatever supplies that callback decides which month is
                                        // counted.
                                        long now = ((Number) ((kotlin.jvm.functions.Function0) stats.defaults).invoke()).longValue();
                                        Object[] args = new Object[3];
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(now);
                                        calendar.add(Calendar.DAY_OF_YEAR, 0);
                                        Locale locale = Locale.ROOT;
                                        args[0] = calendar.get(Calendar.YEAR);
                                        // Calendar months start at 0, hence the +1 before
                                        // formatting.
                                        args[1] = calendar.get(Calendar.MONTH) + 1;
                                        args[2] = calendar.get(Calendar.DAY_OF_MONTH);
                                        // Mois courant au format "aaaa-mm"
                                        String month = String.format(locale, "%04d-%02d-%02d", Arrays.copyOf(args, 3))
                                                .substring(0, 7);
                                        // A missing recus object counts as zero received, which
                                        // later makes the percentage -1.
                                        JSONObject receivedByDay = ((JSONObject) stats.data).optJSONObject("recus");
                                        if (receivedByDay == null) {
                                            received = 0L;
                                        } else {
                                            Iterator<String> keys = receivedByDay.keys();
                                            kotlin.sequences.Sequence sequence = kotlin.sequences.SequencesKt.asSequence(keys);
                                            // The keys of recus are passed through JsonFilter
                                            // with the month string, and only the values under
                                            // keys that pass are summed as long values.
                                            app.webview.JsonFilter filter = new app.webview.JsonFilter(month, 1);
                                            kotlin.sequences.Sequence filtered = kotlin.sequences.SequencesKt.filter(sequence, filter);
                                            Iterator monthKeys = filtered.iterator();
                                            received = 0L;
                                            while (monthKeys.hasNext()) {
                                                received += receivedByDay.optLong((String) monthKeys.next());
                                            }
                                        }
                                    }
                                    // Rounds half up. Saved 300 and received 100 give 300*100/400
                                    // = 75.0, plus 0.5, truncated to 75. Saved 1 and received 2
                                    // give 33.33 + 0.5, truncated to 33. Zero received gives -1,
                                    // which also avoids dividing zero by zero when nothing was
                                    // saved.
                                    JSONObject withPercent = object.put("pourcent",
                                            received == 0L ? -1 : (int) (saved * 100.0 / (saved + received) + 0.5));
                                    app.webview.Settings blockedStats = bridge.activity.getCounter();
                                    long blocked;
                                    // Blocked and image counts are each read under their own lock,
                                    // so the figures in this object are not one atomic snapshot.
                                    synchronized (blockedStats) {
                                        blocked = ((JSONObject) blockedStats.data).optLong("bloques");
                                    }
                                    JSONObject withBlocked = withPercent.put("bloques", blocked);
                                    app.webview.Settings imageStats = bridge.activity.getCounter();
                                    long images;
                                    synchronized (imageStats) {
                                        images = ((JSONObject) imageStats.data).optLong("images");
                                    }
                                    result = withBlocked.put("images", images).put("jours", new JSONArray(bridge.activity.getCounter().getRecentTotals()));
                                } else if (clef.equals("lecture")) {
                                    // Reading and summary data are sent as stored, or as JSON null
                                    // when unset, so the page then receives the text null.
                                    result = bridge.activity.articleJson;
                                    if (result == null) {
                                        result = JSONObject.NULL;
                                    }
                                } else if (clef.equals("resume")) {
                                    result = bridge.activity.summaryState;
                                    if (result == null) {
                                        result = JSONObject.NULL;
                                    }
                                } else if (clef.equals("moteurs")) {
                                    Iterable engines = UrlUtils.SEARCH_ENGINES;
                                    ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(engines, 10));
                                    for (SearchEngine engine : (Iterable<SearchEngine>) engines) {
                                        // leger is true when the engine defines a light version,
                                        // whatever that version's value.
                                        list.add(new JSONObject().put("id", engine.id).put("nom", engine.name)
                                                .put("leger", engine.lightweight != null));
                                    }
                                    result = new JSONArray(list);
                                } else if (clef.equals("modules")) {
                                    app.webview.ScriptManager modules = bridge.activity.modules;
                                    // Module data sends the page-start setting and a fixed maximum
                                    // size of 16384, then built-in modules under one key and
                                    // custom modules under perso.
                                    JSONObject object = new JSONObject().put("debutDePage", modules.documentStartEnabled)
                                            .put("tailleMax", 16384);
                                    Iterable builtIns = app.webview.ScriptUtils.BUILTIN_SCRIPTS;
                                    ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(builtIns, 10));
                                    for (app.webview.ScriptModule module : (Iterable<app.webview.ScriptModule>) builtIns) {
                                        JSONObject described = new JSONObject().put("id", module.id).put("nom", module.name)
                                                .put("description", module.description);
                                        Map verified = modules.modulesById;
                                        String id = module.id;
                                        // A built-in module is reported active only when its
                                        // preference is true and the verified map also has an
                                        // entry for its id. An enabled but unverified module
                                        // therefore shows actif false.
                                        list.add(described.put("verifie", verified.get(id) != null)
                                                .put("actif", modules.prefs.getBoolean(id, false) && verified.get(id) != null));
                                    }
                                    JSONObject withBuiltIns = object.put("veldatix", new JSONArray(list));
                                    Iterable customs = modules.repository.load();
                                    ArrayList customList = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(customs, 10));
                                    for (app.webview.UserScript custom : (Iterable<app.webview.UserScript>) customs) {
                                        JSONObject described = new JSONObject().put("id", custom.id).put("domaine", custom.domain)
                                                .put("nom", custom.name).put("actif", custom.enabled).put("prive", custom.isPrivate);
                                        Charset charset = kotlin.text.Charsets.UTF_8;
                                        // taille is the code's length in bytes in the UTF-8
                                        // charset, which can be larger than its character count.
                                        byte[] bytes = custom.code.getBytes(charset);
                                        customList.add(described.put("taille", bytes.length));
                                    }
                                    result = withBuiltIns.put("perso", new JSONArray(customList));
                                } else if (clef.equals("fournisseursIa")) {
                                    Iterable providers = app.webview.LlmClient.INSTANCE.getPROVIDERS();
                                    ArrayList list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(providers, 10));
                                    for (app.webview.Provider provider : (Iterable<app.webview.Provider>) providers) {
                                        list.add(new JSONObject().put("id", provider.id).put("nom", provider.name)
                                                .put("modele", provider.model));
                                    }
                                    result = new JSONArray(list);
                                } else if (clef.startsWith("suggestions:")) {
                                    // The query is taken from the key with StringsKt.removePrefix and the prefix,
                                    // then lower-cased with the root locale. The seen set removes
                                    // duplicate URLs between favourites and history.
                                    String query = kotlin.text.StringsKt.removePrefix(clef, "suggestions:").toLowerCase(Locale.ROOT);
                                    JSONArray suggestions = new JSONArray();
                                    HashSet seen = new HashSet<>();
                                    Iterable favorites = ds.favoritesStore.toList();
                                    ArrayList matchingFavorites = new ArrayList<>();
                                    for (Object item : favorites) {
                                        JSONObject object = (JSONObject) item;
                                        // Folder entries are skipped. Favourites accepted by
                                        // DataStores.matchesQuery go through CollectionsKt.take with 2 before the
                                        // URL check.
                                        if (!kotlin.jvm.internal.Intrinsics.areEqual(object.optString("type"), "dossier") && app.webview.DataStores.matchesQuery(query, object)) {
                                            matchingFavorites.add(item);
                                        }
                                    }
                                    for (JSONObject object : (List<JSONObject>) kotlin.collections.CollectionsKt.take(matchingFavorites, 2)) {
                                        if (seen.add(object.optString("url"))) {
                                            suggestions.put(new JSONObject(object.toString()).put("type", "favori"));
                                        }
                                    }
                                    Iterable history = ds.historyStore.toList();
                                    ArrayList matchingHistory = new ArrayList<>();
                                    for (Object item : history) {
                                        if (app.webview.DataStores.matchesQuery(query, (JSONObject) item)) {
                                            matchingHistory.add(item);
                                        }
                                    }
                                    for (JSONObject object : (ArrayList<JSONObject>) matchingHistory) {
                                        // History entries are added only while fewer than five
                                        // suggestions exist. seen.add both tests and records the
                                        // URL, so a URL already given by a favourite is skipped.
                                        // Example: with two favourites listed, at most three
                                        // history entries follow.
                                        if (suggestions.length() < 5 && seen.add(object.optString("url"))) {
                                            suggestions.put(new JSONObject(object.toString()).put("type", "historique"));
                                        }
                                    }
                                    Iterable downloads = ds.downloadsStore.toList();
                                    ArrayList matchingDownloads = new ArrayList<>();
                                    for (Object item : downloads) {
                                        String name = ((JSONObject) item).optString("nom");
                                        String lowerName = name.toLowerCase(Locale.ROOT);
                                        // Downloads are tested on their lower-cased name with
                                        // StringsKt.contains. They pass through CollectionsKt.take with 1 and are added
                                        // without the five-item limit or URL check, using the dm
                                        // value as their id.
                                        if (kotlin.text.StringsKt.contains(lowerName, query, false)) {
                                            matchingDownloads.add(item);
                                        }
                                    }
                                    for (JSONObject object : (List<JSONObject>) kotlin.collections.CollectionsKt.take(matchingDownloads, 1)) {
                                        suggestions.put(new JSONObject().put("type", "telecharge")
                                                .put("titre", object.optString("nom"))
                                                .put("id", object.optLong("dm")));
                                    }
                                    result = suggestions;
                                } else {
                                    result = new JSONArray();
                                }
                            } else {
                                // Home shortcuts come from the user's access list when a link file
                                // exists.
                                boolean linked = bridge.activity.isLinked();
                                JSONArray shortcuts = linked ? new JSONArray(bridge.liste("acces")) : new JSONArray();
                                String country = bridge.activity.getSettings().getString("pays");
                                Country selected = Countries.findByName(country.length() != 0 ? country : defaultCountry);
                                if (linked) {
                                    array = new JSONArray(shortcuts.toString());
                                } else {
                                    // Without a link file, the defaults are the country's
                                    // proposals whose detail is connexion and whose URL is
                                    // non-empty. Each gets a defaut- prefixed id, its icon and
                                    // defaut true.
                                    Iterable proposals = app.util.IoUtils.siteShortcuts(selected);
                                    ArrayList logins = new ArrayList<>();
                                    for (Object item : proposals) {
                                        app.webview.Proposal proposal = (app.webview.Proposal) item;
                                        if (proposal.detail.equals("connexion")) {
                                            String url = proposal.url;
                                            if (url != null && url.length() != 0) {
                                                logins.add(item);
                                            }
                                        }
                                    }
                                    ArrayList defaults = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(logins, 10));
                                    for (app.webview.Proposal proposal : (ArrayList<app.webview.Proposal>) logins) {
                                        defaults.add(new JSONObject().put("id", "defaut-".concat(proposal.code)).put("nom", proposal.name)
                                                .put("url", proposal.url).put("icone", proposal.icon).put("defaut", true));
                                    }
                                    array = new JSONArray(defaults);
                                }
                                // Favicons are added here only to the generated default entries;
                                // the linked list is sent as liste returned it.
                                if (!linked) {
                                    int length = array.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject entry = array.getJSONObject(i);
                                        app.webview.HomeCache favicons = bridge.activity.getHome();
                                        String favicon = favicons.faviconFor(UrlUtils.hostOf(entry.optString("url")));
                                        if (favicon == null) {
                                            favicon = "";
                                        }
                                        entry.put("favicon", favicon);
                                    }
                                }
                                result = array;
                            }
                        }
                        // Every bridge key ends here and is serialised to text for the page.
                        return result.toString();
                    }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Answers the prompt for the origin in argument with the received Boolean, passing false for the
     * retain flag. A null value fails when it is unboxed. It returns kotlin.Unit.INSTANCE and ignores kind.
     */
    @Override
    public Object invoke(Object value) {
        boolean granted = (Boolean) value;
        ((GeolocationPermissions.Callback) owner).invoke((String) argument, granted, false);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Liens nommés d'un tableau JSON d'objets {"nom", "url"} : paires (nom, url), dans l'ordre.
     * Le texte mal formé lève une JSONException, que l'appelant traite comme une liste vide.
     */
    private static List<kotlin.Pair<String, String>> namedLinks(String text) throws org.json.JSONException {
        JSONArray array = new JSONArray(text);
        ArrayList<kotlin.Pair<String, String>> links = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject link = array.getJSONObject(i);
            links.add(new kotlin.Pair<>(link.optString("nom"), link.optString("url")));
        }
        return links;
    }

    /**
     * Mot de passe solide : 12 caractères au moins, ou 8 au moins avec trois sortes parmi
     * minuscules, majuscules, chiffres et autres caractères.
     */
    private static boolean isStrongPassword(String password) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);
            if (Character.isLowerCase(ch)) lower = true;
            else if (Character.isUpperCase(ch)) upper = true;
            else if (Character.isDigit(ch)) digit = true;
            else other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return password.length() >= 12 || (password.length() >= 8 && kinds >= 3);
    }

    /** Relance une exception vérifiée sans avoir à la déclarer. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the type parameter is erased, this cast is unchecked and the original throwable
        // propagates. The declared return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Kind 2, on the "DJMdp" channel of a tab: the owner is the tab and the argument its
     * CredentialBridge, which gets the identifier and password that the page posts as
     * {"identifiant":…,"motDePasse":…}.
     */
    @Override
    public void onPostMessage(android.webkit.WebView view, androidx.webkit.WebMessageCompat message,
            android.net.Uri sourceOrigin, boolean isMainFrame, androidx.webkit.JavaScriptReplyProxy replyProxy) {
        try {
            JSONObject posted = new JSONObject(message.getData());
            ((app.webview.CredentialBridge) argument).proposer(posted.optString("identifiant"), posted.optString("motDePasse"));
        } catch (JSONException | NullPointerException ignored) {
        }
    }
}
