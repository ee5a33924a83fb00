/*
 * Implements two callback interfaces whose behaviour is chosen by the kind value given at
 * construction. With kind 0, a() runs the matcher from the owner's field a over the argument
 * string and wraps the first match in an f_2, or returns null. With any other kind, a() treats the
 * owner as a WebBridge and the argument as a key. It builds the JSON for that key from the
 * activity's data store, settings, tabs, vault and stats, and returns it as text. b() ignores
 * kind: it treats the owner as a geolocation permission callback and the argument as the origin to
 * answer for.
 */
package E;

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

import download.ActivityRef;
import webview.AiProvider;
import webview.AiProviders;
import webview.BuiltInModule;
import webview.BuiltInModules;
import app.webview.Countries;
import app.webview.Country;
import webview.CustomModule;
import webview.DataStore;
import webview.EcoStats;
import webview.FaviconCache;
import webview.ModuleManager;
import webview.MonthKeyFilter;
import webview.Proposal;
import app.webview.SearchEngine;
import app.webview.SecureVault;
import app.webview.SortComparator;
import webview.Tab;
import app.webview.UrlUtils;
import webview.WebBridge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fonction à deux usages selon {@code a} : recherche d'une correspondance regex (0)
 * ou construction des données JSON demandées par le pont web (autres valeurs).
 */
public final class g_2 implements x.a_2, x.l_2 {
    /**
     * Selects the branch of a(): 0 for pattern matching, any other value for the bridge data
     * lookup.
     */
    public final int a;
    /**
     * Owner object, cast differently by each use: a j whose field a supplies the matcher, a
     * WebBridge, or a GeolocationPermissions.Callback.
     */
    public final Object c;
    /**
     * Argument: the text to search, the bridge data key, or the origin passed to the permission
     * callback.
     */
    public final Object b;

    /**
     * Nothing is checked here; a wrong owner or argument type only shows up as a
     * ClassCastException when a() or b() runs.
     */
    public g_2(Object owner, Object arg, int kind) {
        a = kind;
        c = owner;
        b = arg;
    }

    /**
     * find(0) resets the matcher and searches from the first character. Only the first match is
     * wrapped, together with the whole input, so callers get null when nothing matches at all.
     */
    private final Object c() {
        String input = (String) this.b;
        Matcher matcher = ((j) c).a.matcher(input);
        if (!matcher.find(0)) {
            return null;
        }
        return new f_2(matcher, input);
    }

    /**
     * Any throwable from either branch, including checked JSON exceptions, is rethrown unchanged
     * through sneakyThrow. The bridge branch returns the toString() of a JSONArray, a JSONObject
     * or JSONObject.NULL. An unknown key gives "[]".
     */
    @Override
    public Object a() {
        try {
            switch (this.a) {
                case 0:
                    return c();
                default:
                    {
                        // Both casts happen before any key is compared, so a non-String argument
                        // fails even for keys handled further down.
                        WebBridge bridge = (WebBridge) this.c;
                        String clef = (String) this.b;
                        // Every store read below uses this one DataStore, fetched once per call.
                        DataStore ds = bridge.activity.getDataStore();
                        Object result;
                        if (clef.equals("acces")) {
                            // Each saved shortcut is copied through its JSON text. The renaming
                            // and the favicon field below therefore change only the copy, never
                            // the object kept in the access store.
                            Iterable entries = q.g_2.c0(ds.accessStore.items());
                            ArrayList list = new ArrayList<>(q.i_2.a0(entries));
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
                                FaviconCache favicons = bridge.activity.getHome();
                                j pattern = UrlUtils.SCHEME_PATTERN;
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
                                // The F.b_2 helpers turn it into a list of p.a_2 pairs, with the
                                // name first and the URL second.
                                InputStream stream = context.getAssets().open("ui/acces-beleez.json");
                                Charset charset = a_2.a;
                                InputStreamReader reader = new InputStreamReader(stream, charset);
                                read = F.b_2.D(F.b_2.Q(new BufferedReader(reader, 8192)));
                            } catch (Throwable e) {
                                read = new p.b_2(e);
                            }
                            q.o empty = q.o.a;
                            Iterable pairs = (List) (read instanceof p.b_2 ? empty : read);
                            ArrayList list = new ArrayList<>(q.i_2.a0(pairs));
                            for (p.a_2 pair : (Iterable<p.a_2>) pairs) {
                                String name = (String) pair.a;
                                String url = (String) pair.b;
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
                                    if (!bridge.activity.hasLinkFile()) {
                                        result = new JSONArray();
                                    } else {
                                        result = new JSONArray(shortcuts.toString());
                                    }
                                } else if (clef.equals("enregistrees")) {
                                    // Saved pages and favourites are sent exactly as stored, with
                                    // no copying or extra fields.
                                    result = new JSONArray(ds.savedStore.items());
                                } else if (clef.equals("favoris")) {
                                    result = new JSONArray(ds.favoritesStore.items());
                                } else if (clef.equals("historique")) {
                                    // History is passed through q.g_2.e0 with 500 before
                                    // conversion, the same helper used with 3, 2 and 1 for the
                                    // other lists in this method.
                                    result = new JSONArray(q.g_2.e0(ds.historyStore.items(), 500));
                                } else if (clef.equals("telechargements")) {
                                    // Download entries are read from the download reference's own
                                    // activity store rather than from ds. Each becomes an object
                                    // with id, name, type, folder, received and total bytes, and a
                                    // state among fini, echec, wifi and cours.
                                    ActivityRef ref = bridge.activity.getDownloads();
                                    array = new JSONArray();
                                    for (JSONObject entry : (List<JSONObject>) ((MainActivity) ref.activity).getDataStore().downloadsStore.items()) {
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
                                            Cursor cursor = ref.getDownloadManager()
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
                                                // On an error inside the cursor block, F.b_2.i
                                                // receives the cursor and the error before the error
                                                // is rethrown to the outer catch.
                                                F.b_2.i(cursor, e);
                                                throw e;
                                            }
                                            // On the normal path the cursor is closed here, and
                                            // p.e_2.c records the successful outcome.
                                            cursor.close();
                                            outcome = p.e_2.c;
                                        } catch (Throwable e) {
                                            outcome = new p.b_2(e);
                                        }
                                        // When p.c_2.a reports a non-null value for the outcome,
                                        // the state is forced to echec and replaces anything set
                                        // earlier. The item is added to the array either way.
                                        if (p.c_2.a(outcome) != null) {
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
                                        // The stored indices come from F.b_2.U(0, length). The
                                        // loop reads the B.b_2 iterator's field c and calls its
                                        // a() to obtain each index.
                                        B.a_2 indices = F.b_2.U(0, stored.length());
                                        ArrayList decrypted = new ArrayList<>(q.i_2.a0(indices));
                                        Iterator iterator = indices.iterator();
                                        while (((B.b_2) iterator).c) {
                                            int index = ((B.b_2) iterator).a();
                                            JSONObject account = stored.getJSONObject(index);
                                            Object password;
                                            try {
                                                // A password that fails to decrypt becomes an empty
                                                // string, so one bad entry does not stop the rest of
                                                // the listing.
                                                String cipherText = stored.getJSONObject(index).optString("chiffre");
                                                password = SecureVault.decrypt(cipherText);
                                            } catch (Throwable e) {
                                                password = new p.b_2(e);
                                            }
                                            if (password instanceof p.b_2) {
                                                password = "";
                                            }
                                            decrypted.add(new p.a_2(account, password));
                                        }
                                        JSONArray accounts = new JSONArray();
                                        result = accounts;
                                        for (p.a_2 pair : (ArrayList<p.a_2>) decrypted) {
                                            JSONObject account = (JSONObject) pair.a;
                                            String password = (String) pair.b;
                                            // Only the id, host, login and a strength value from
                                            // F.b_2.S are sent; the decrypted password itself
                                            // never enters the output.
                                            JSONObject object = new JSONObject().put("id", account.optString("id"))
                                                    .put("hote", account.optString("hote"))
                                                    .put("identifiant", account.optString("identifiant"))
                                                    .put("solide", F.b_2.S(password));
                                            int uses;
                                            if (decrypted.isEmpty()) {
                                                uses = 0;
                                            } else {
                                                uses = 0;
                                                // Counts the decrypted entries for which
                                                // y.d_2.a(their password, this password) holds, the
                                                // entry itself included. When this password is empty
                                                // the count stays 0, so an empty password is never
                                                // flagged. reutilise is true only when the count
                                                // exceeds 1.
                                                for (p.a_2 other : (ArrayList<p.a_2>) decrypted) {
                                                    if (y.d_2.a(other.b, password) && password.length() > 0 && ++uses < 0) {
                                                        q.h_2.Z();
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
                                    Iterable visits = ds.historyStore.items();
                                    LinkedHashMap byHost = new LinkedHashMap<>();
                                    for (Object visit : visits) {
                                        j pattern = UrlUtils.SCHEME_PATTERN;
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
                                    // passed through q.g_2.e0 with 3. Each remaining host is
                                    // reported with an https URL built from the host alone.
                                    for (Map.Entry entry : (List<Map.Entry>) q.g_2.e0(q.g_2.d0(withHost.entrySet(),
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
                                    ArrayList list = new ArrayList<>(q.i_2.a0(tabs));
                                    for (Tab tab : (ArrayList<Tab>) tabs) {
                                        JSONObject object = new JSONObject().put("id", tab.id).put("titre", tab.title);
                                        String url = tab.getUrl();
                                        if (url == null) {
                                            url = "";
                                        }
                                        JSONObject withUrl = object.put("url", url).put("prive", tab.isPrivate)
                                                .put("courant", tab == bridge.activity.currentTab);
                                        String thumbnail = tab.thumbnail;
                                        if (thumbnail == null) {
                                            thumbnail = "";
                                        }
                                        list.add(withUrl.put("vignette", thumbnail));
                                    }
                                    result = new JSONArray(list);
                                } else if (clef.equals("propositions")) {
                                    List countries = Countries.ALL;
                                    // The country code comes from the pays setting. An empty
                                    // setting falls back to defaultCountry, which is null in this
                                    // method, before Countries.forCode is called.
                                    String country = bridge.activity.getSettings().getString("pays");
                                    Iterable proposals = F.b_2.M(Countries.forCode(country.length() != 0 ? country : defaultCountry));
                                    ArrayList list = new ArrayList<>(q.i_2.a0(proposals));
                                    for (Proposal proposal : (Iterable<Proposal>) proposals) {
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
                                    // blocked and image counts, and the day list from days().
                                    JSONObject object = new JSONObject().put("economiseMois", bridge.activity.getStats().savedThisMonth());
                                    EcoStats stats = bridge.activity.getStats();
                                    long saved = stats.savedThisMonth();
                                    long received;
                                    // The stats object is locked so that the clock read and the
                                    // scan of the recus object see one state.
                                    synchronized (stats) {
                                        // The current time comes from the stats clock callback, so
                                        // whatever supplies that callback decides which month is
                                        // counted.
                                        long now = ((Number) ((x.a_2) stats.clock).a()).longValue();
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
                                            D.h_2 sequence = D.i_2.X(keys);
                                            // The keys of recus are passed through MonthKeyFilter
                                            // with the month string, and only the values under
                                            // keys that pass are summed as long values.
                                            MonthKeyFilter filter = new MonthKeyFilter(month, 0);
                                            D.e_2 filtered = new D.e_2(sequence, filter, 0);
                                            D.d_2 monthKeys = new D.d_2(filtered);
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
                                    EcoStats blockedStats = bridge.activity.getStats();
                                    long blocked;
                                    // Blocked and image counts are each read under their own lock,
                                    // so the figures in this object are not one atomic snapshot.
                                    synchronized (blockedStats) {
                                        blocked = ((JSONObject) blockedStats.data).optLong("bloques");
                                    }
                                    JSONObject withBlocked = withPercent.put("bloques", blocked);
                                    EcoStats imageStats = bridge.activity.getStats();
                                    long images;
                                    synchronized (imageStats) {
                                        images = ((JSONObject) imageStats.data).optLong("images");
                                    }
                                    result = withBlocked.put("images", images).put("jours", new JSONArray(bridge.activity.getStats().days()));
                                } else if (clef.equals("lecture")) {
                                    // Reading and summary data are sent as stored, or as JSON null
                                    // when unset, so the page then receives the text null.
                                    result = bridge.activity.reading;
                                    if (result == null) {
                                        result = JSONObject.NULL;
                                    }
                                } else if (clef.equals("resume")) {
                                    result = bridge.activity.summary;
                                    if (result == null) {
                                        result = JSONObject.NULL;
                                    }
                                } else if (clef.equals("moteurs")) {
                                    Iterable engines = UrlUtils.ENGINES;
                                    ArrayList list = new ArrayList<>(q.i_2.a0(engines));
                                    for (SearchEngine engine : (Iterable<SearchEngine>) engines) {
                                        // leger is true when the engine defines a light version,
                                        // whatever that version's value.
                                        list.add(new JSONObject().put("id", engine.id).put("nom", engine.name)
                                                .put("leger", engine.lightVersion != null));
                                    }
                                    result = new JSONArray(list);
                                } else if (clef.equals("modules")) {
                                    ModuleManager modules = bridge.activity.getModules();
                                    // Module data sends the page-start setting and a fixed maximum
                                    // size of 16384, then built-in modules under one key and
                                    // custom modules under perso.
                                    JSONObject object = new JSONObject().put("debutDePage", modules.pageStart)
                                            .put("tailleMax", 16384);
                                    Iterable builtIns = BuiltInModules.ALL;
                                    ArrayList list = new ArrayList<>(q.i_2.a0(builtIns));
                                    for (BuiltInModule module : (Iterable<BuiltInModule>) builtIns) {
                                        JSONObject described = new JSONObject().put("id", module.id).put("nom", module.name)
                                                .put("description", module.description);
                                        Map verified = modules.verified;
                                        String id = module.id;
                                        // A built-in module is reported active only when its
                                        // preference is true and the verified map also has an
                                        // entry for its id. An enabled but unverified module
                                        // therefore shows actif false.
                                        list.add(described.put("verifie", verified.get(id) != null)
                                                .put("actif", modules.prefs.getBoolean(id, false) && verified.get(id) != null));
                                    }
                                    JSONObject withBuiltIns = object.put("veldatix", new JSONArray(list));
                                    Iterable customs = modules.customModules.getAll();
                                    ArrayList customList = new ArrayList<>(q.i_2.a0(customs));
                                    for (CustomModule custom : (Iterable<CustomModule>) customs) {
                                        JSONObject described = new JSONObject().put("id", custom.id).put("domaine", custom.domain)
                                                .put("nom", custom.name).put("actif", custom.enabled).put("prive", custom.isPrivate);
                                        Charset charset = a_2.a;
                                        // taille is the code's length in bytes in the a_2.a
                                        // charset, which can be larger than its character count.
                                        byte[] bytes = custom.code.getBytes(charset);
                                        customList.add(described.put("taille", bytes.length));
                                    }
                                    result = withBuiltIns.put("perso", new JSONArray(customList));
                                } else if (clef.equals("fournisseursIa")) {
                                    Iterable providers = AiProviders.ALL;
                                    ArrayList list = new ArrayList<>(q.i_2.a0(providers));
                                    for (AiProvider provider : (Iterable<AiProvider>) providers) {
                                        list.add(new JSONObject().put("id", provider.id).put("nom", provider.name)
                                                .put("modele", provider.model));
                                    }
                                    result = new JSONArray(list);
                                } else if (clef.startsWith("suggestions:")) {
                                    // The query is taken from the key with l_2.k0 and the prefix,
                                    // then lower-cased with the root locale. The seen set removes
                                    // duplicate URLs between favourites and history.
                                    String query = l_2.k0(clef, "suggestions:").toLowerCase(Locale.ROOT);
                                    JSONArray suggestions = new JSONArray();
                                    HashSet seen = new HashSet<>();
                                    Iterable favorites = ds.favoritesStore.items();
                                    ArrayList matchingFavorites = new ArrayList<>();
                                    for (Object item : favorites) {
                                        JSONObject object = (JSONObject) item;
                                        // Folder entries are skipped. Favourites accepted by
                                        // DataStore.matches go through q.g_2.e0 with 2 before the
                                        // URL check.
                                        if (!y.d_2.a(object.optString("type"), "dossier") && DataStore.matches(query, object)) {
                                            matchingFavorites.add(item);
                                        }
                                    }
                                    for (JSONObject object : (List<JSONObject>) q.g_2.e0(matchingFavorites, 2)) {
                                        if (seen.add(object.optString("url"))) {
                                            suggestions.put(new JSONObject(object.toString()).put("type", "favori"));
                                        }
                                    }
                                    Iterable history = ds.historyStore.items();
                                    ArrayList matchingHistory = new ArrayList<>();
                                    for (Object item : history) {
                                        if (DataStore.matches(query, (JSONObject) item)) {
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
                                    Iterable downloads = ds.downloadsStore.items();
                                    ArrayList matchingDownloads = new ArrayList<>();
                                    for (Object item : downloads) {
                                        String name = ((JSONObject) item).optString("nom");
                                        String lowerName = name.toLowerCase(Locale.ROOT);
                                        // Downloads are tested on their lower-cased name with
                                        // l_2.e0. They pass through q.g_2.e0 with 1 and are added
                                        // without the five-item limit or URL check, using the dm
                                        // value as their id.
                                        if (l_2.e0(lowerName, query)) {
                                            matchingDownloads.add(item);
                                        }
                                    }
                                    for (JSONObject object : (List<JSONObject>) q.g_2.e0(matchingDownloads, 1)) {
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
                                boolean linked = bridge.activity.hasLinkFile();
                                JSONArray shortcuts = linked ? new JSONArray(bridge.liste("acces")) : new JSONArray();
                                List countries = Countries.ALL;
                                String country = bridge.activity.getSettings().getString("pays");
                                Country selected = Countries.forCode(country.length() != 0 ? country : defaultCountry);
                                if (linked) {
                                    array = new JSONArray(shortcuts.toString());
                                } else {
                                    // Without a link file, the defaults are the country's
                                    // proposals whose detail is connexion and whose URL is
                                    // non-empty. Each gets a defaut- prefixed id, its icon and
                                    // defaut true.
                                    Iterable proposals = F.b_2.M(selected);
                                    ArrayList logins = new ArrayList<>();
                                    for (Object item : proposals) {
                                        Proposal proposal = (Proposal) item;
                                        if (proposal.detail.equals("connexion")) {
                                            String url = proposal.url;
                                            if (url != null && url.length() != 0) {
                                                logins.add(item);
                                            }
                                        }
                                    }
                                    ArrayList defaults = new ArrayList<>(q.i_2.a0(logins));
                                    for (Proposal proposal : (ArrayList<Proposal>) logins) {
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
                                        FaviconCache favicons = bridge.activity.getHome();
                                        j pattern = UrlUtils.SCHEME_PATTERN;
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
     * Answers the prompt for the origin in b with the received Boolean, passing false for the
     * retain flag. A null value fails when it is unboxed. It returns p.e_2.c and ignores kind.
     */
    @Override
    public Object b(Object value) {
        boolean granted = (Boolean) value;
        ((GeolocationPermissions.Callback) c).invoke((String) b, granted, false);
        return p.e_2.c;
    }

    /** Relance une exception vérifiée sans avoir à la déclarer. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the type parameter is erased, this cast is unchecked and the original throwable
        // propagates. The declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
