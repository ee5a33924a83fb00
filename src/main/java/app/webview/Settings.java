/*
 * Reads and writes settings, and in its second form keeps per-day counters in a JSON tree. The
 * three fields are declared as Object and each method casts them to the type it needs. A method
 * therefore works only on an instance built by the matching constructor. getBoolean, getString,
 * setSetting and the site methods need the MainActivity form; getMonthlyTotal, getRecentTotals,
 * pruneOldDays and save need the PreferenceStore form. The counter methods are synchronized on the
 * instance, the others are not.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldatix.viewer.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import app.util.IoUtils;

/**
 * Built from a {@link MainActivity}: the user's settings in the "reglages"
 * {@link SharedPreferences}, with the boolean defaults in {@link #defaults} and the
 * string defaults in {@link #data}, plus per-site settings under "site:" keys.
 *
 * Built from two {@link PreferenceStore}s: a JSON tree of per-day counters
 * ("recus") in {@link #data}, a clock in {@link #defaults}, saved through {@link #prefs}.
 */
public final class Settings {

    /**
     * SharedPreferences in the first form, the PreferenceStore that save writes to in the second.
     */
    public final Object prefs;
    /**
     * Map of boolean defaults in the first form, the Clock behind every day key in the second.
     */
    public final Object defaults;
    /**
     * Map of string defaults in the first form, the parsed JSON tree in the second; it is never
     * reassigned after construction.
     */
    public Object data;

    public Settings(MainActivity act) {
        SharedPreferences sp = act.getSharedPreferences("reglages", Context.MODE_PRIVATE);
        this.prefs = sp;
        // The keys of this map are also the booleans setSetting accepts; any key missing here
        // makes getBoolean fall back to false.
        this.defaults = MapsKt.mapOf(
                new Pair<>("eco", true), new Pair<>("imagesDemande", true),
                new Pair<>("videoBasse", true), new Pair<>("pasAuto", true),
                new Pair<>("prechargeLimite", true), new Pair<>("wifiSeul", false),
                new Pair<>("verrouPrive", true), new Pair<>("traduction", true),
                new Pair<>("compteur", true), new Pair<>("bloqueur", true),
                new Pair<>("hameconnage", true), new Pair<>("stats", false),
                new Pair<>("barreBas", true), new Pair<>("demanderOu", false),
                new Pair<>("accueilFait", false));
        // The keys of this map are the string settings setSetting accepts, each cut to 64
        // characters.
        this.data = MapsKt.mapOf(
                new Pair<>("lang", ""), new Pair<>("hab", "B"), new Pair<>("images", "À la demande"),
                new Pair<>("videos", "Basse définition"), new Pair<>("prechargement", "Limité"),
                new Pair<>("pays", ""), new Pair<>("effacer", "Rien"), new Pair<>("dossier", "Documents/VELDATIX"),
                new Pair<>("theme", "clair"), new Pair<>("moteur", "duckduckgo"));
    }

    /** Returns a boolean key of SharedPreferences, with its default value. */
    public boolean getBoolean(String key) {
        // A key with no default here, or one whose default is null, reads as false when nothing is
        // stored.
        Boolean defaultValue = (Boolean) ((Map) defaults).get(key); boolean defaultFallback = defaultValue != null ? defaultValue : false;
        return ((SharedPreferences) prefs).getBoolean(key, defaultFallback);
    }

    /** Sum of the day counters whose key starts with the current month. */
    public synchronized long getMonthlyTotal() {
        // The first seven characters of today's day key serve as the month prefix; each counter
        // key starting with it, tested through JsonFilter mode 1, is added to the total.
        String month = IoUtils.dayKey(((Number) ((Function0) defaults).invoke()).longValue(), 0).substring(0, 7);
        JSONObject days = ((JSONObject) data).optJSONObject("recus");
        long total = 0L;
        // Without a "recus" object the total is 0.
        if (days == null) {
            return 0L;
        }
        Iterator<String> keys = days.keys();
        Sequence sequence = SequencesKt.asSequence(keys);
        JsonFilter filter = new JsonFilter(month, 1);
        Sequence filtered = SequencesKt.filter(sequence, filter);
        Iterator iterator = filtered.iterator();
        while (iterator.hasNext()) {
            // optLong counts a non-numeric counter value as 0.
            total += days.optLong((String) iterator.next());
        }
        return total;
    }

    /** Writes the whole JSON tree to the store. */
    public synchronized void save() {
        PreferenceStore store = (PreferenceStore) prefs;
        String json = ((JSONObject) data).toString();
        store.invoke(json);
    }

    /** Reads the setting [key] of the site [siteKey]. Defaults: position → "Demander", otherwise "Bloqué". */
    public String getSiteSetting(String siteKey, String key) {
        JSONObject site = getSiteJson(siteKey);
        // For example, getSiteSetting(s, "position") gives "Demander" when unset, and any other
        // unset key gives "Bloqué".
        return site.optString(key, key.equals("position") ? "Demander" : "Bloqué");
    }

    /** Removes the day entries whose key sorts before the key of 62 days back. */
    public void pruneOldDays(JSONObject days) {
        // Keys are compared as text, so old entries are found only if day keys sort in date order.
        String oldest = IoUtils.dayKey(((Number) ((Function0) defaults).invoke()).longValue(), 62);
        Iterator<String> keys = days.keys();
        // Keys are copied to a list and removed in a second loop, so the JSON object is not
        // changed while its key iterator is still in use.
        Iterable all = SequencesKt.toList(SequencesKt.asSequence(keys));
        ArrayList<String> old = new ArrayList<>();
        for (Object key : all) {
            if (((String) key).compareTo(oldest) < 0) {
                old.add((String) key);
            }
        }
        for (String key : old) days.remove(key);
    }

    /** Stores a setting from its text value; returns false for an unknown key or a refused value. */
    public boolean setSetting(String key, String value) {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        if (key.equals("moteur")) {
            // With no search engines loaded, "moteur" is refused for every value.
            if (UrlUtils.SEARCH_ENGINES.isEmpty()) return false;
            {
                boolean ok = false;
                for (Object engine : UrlUtils.SEARCH_ENGINES) {
                    if (((SearchEngine) engine).id.equals(value)) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) return false;
            }
            // Only the id of a listed engine is stored; "moteur" returns before the paired-key
            // updates below.
            prefs.edit().putString(key, value).apply(); return true;
        }
        if (key.equals("sync")) {
            // "sync" can only be switched off: every value other than "false" is refused, so the
            // stored boolean is always false.
            if (!value.equals("false")) return false;
            prefs.edit().putBoolean(key, value.equals("true")).apply(); return true;
        }
        else if (((Map) defaults).containsKey(key)) {
            // booleen : toute valeur autre que true = false
            prefs.edit().putBoolean(key, value.equals("true")).apply();
        } else if (((Map) data).containsKey(key)) {
            // A string setting keeps at most 64 characters of the given value.
            prefs.edit().putString(key, StringsKt.take(value, 64)).apply();
        } else if (key.equals("tailleTexte")) {
            Integer parsed = StringsKt.toIntOrNull(value);
            // Unparsable text falls back to 100 and the result stays within 50..200, so "abc"
            // stores 100 and "300" stores 200.
            prefs.edit().putInt(key, IoUtils.clamp(parsed != null ? parsed : 100, 50, 200)).apply();
        } else return false;
        // Keeps each boolean setting and its text counterpart (images, videos,
        // preloading) in step.
        if (key.equals("imagesDemande")) prefs.edit().putString("images", value.equals("true") ? "À la demande" : "Toujours").apply();
        // The reverse direction: any text other than "À la demande" sets imagesDemande to false,
        // so "Toujours" stores false.
        if (key.equals("images")) prefs.edit().putBoolean("imagesDemande", value.equals("À la demande")).apply();
        if (key.equals("videoBasse")) prefs.edit().putString("videos", value.equals("true") ? "Basse définition" : "Standard").apply();
        if (key.equals("videos")) prefs.edit().putBoolean("videoBasse", value.equals("Basse définition")).apply();
        if (key.equals("prechargeLimite")) prefs.edit().putString("prechargement", value.equals("true") ? "Limité" : "Complet").apply();
        // Each pair is written as a separate edit, so the two values are persisted one after the
        // other rather than together.
        if (key.equals("prechargement")) prefs.edit().putBoolean("prechargeLimite", value.equals("Limité")).apply();
        return true;
    }

    /** Updates the setting [key] of the site [siteKey] and saves the block immediately;
     *  blank sites and unknown keys are ignored, "protection" is stored as a boolean. */
    public void putSiteSetting(String siteKey, String key, String value) throws JSONException {
        // Only keys in the allow-list below, for a non-blank site, are ever written.
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        if (StringsKt.isBlank(siteKey)) return;
        if (!IoUtils.setOf("protection", "position", "micro", "notifications", "images").contains(key)) return;
        JSONObject site = getSiteJson(siteKey);
        // "protection" becomes true only for the exact text "true"; the other keys keep the raw
        // string.
        site.put(key, key.equals("protection") ? value.equals("true") : value);
        // The whole site block is read, changed and written back under "site:" plus the site key;
        // two callers doing this at once can lose one update.
        prefs.edit().putString("site:" + siteKey, site.toString()).apply();
    }

    /** Day counters of the last seven days. */
    public synchronized ArrayList<Long> getRecentTotals() {
        // A missing "recus" object still yields seven zeros.
        JSONObject days = ((JSONObject) data).optJSONObject("recus"); if (days == null) days = new JSONObject();
        long now = ((Number) ((Function0) defaults).invoke()).longValue();
        ArrayList<Long> out = new ArrayList<>();
        for (int i = 6; i >= 0; i--)   // oldest day first
            out.add(days.optLong(IoUtils.dayKey(now, i)));
        return out;
    }

    /** The settings of a site as a JSONObject (empty if missing or unreadable). */
    public JSONObject getSiteJson(String siteKey) {
        // A stored block that is not valid JSON reads as an empty object rather than throwing.
        try { return new JSONObject(((SharedPreferences) prefs).getString("site:" + siteKey, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /** Returns a string key of SharedPreferences, with its default value. */
    public String getString(String key) {
        String defaultValue = (String) ((Map) data).get(key);
        String value = ((SharedPreferences) prefs).getString(key, defaultValue != null ? defaultValue : "");
        // A stored null is returned as "".
        return value != null ? value : "";
    }

    public Settings(PreferenceStore store, PreferenceStore prefs) {
        // The clock is an ActionDispatcher in mode 0; its invoke() value is read as a Number by the
        // counter methods.
        ActionDispatcher clock = new ActionDispatcher(0);
        this.prefs = prefs;
        this.defaults = clock;
        JSONObject object;
        try {
            String json = (String) store.invoke();
            // A missing stored value is read as "{}", and a read or parse failure leaves an empty
            // tree, so data is never null.
            object = new JSONObject(json == null ? "{}" : json);
        } catch (Exception e) {
            object = new JSONObject();
        }
        this.data = object;
    }
}
