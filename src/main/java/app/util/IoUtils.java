/*
 * Small helpers shared by the browser's classes: host and shortcut lookups, list ordering, and the
 * wiping of private-browsing data.
 */
package app.util;

import android.content.res.AssetManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;

import com.veldatix.viewer.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.webview.Country;
import app.webview.JsonListStore;
import app.webview.Proposal;
import app.webview.TrackerSet;

public final class IoUtils {
    private IoUtils() {}

    /** Le seul site indiqué (« exemple.tg », avec ou sans https:// ni chemin), sinon null. */
    public static String parseSingleHost(String text) {
        String host = text.trim().toLowerCase(Locale.ROOT).replaceFirst("^[a-z]+://", "");
        int end = host.indexOf('/');
        if (end >= 0) host = host.substring(0, end);
        return host.matches("[a-z0-9-]+(\\.[a-z0-9-]+)+") ? host : null;
    }

    /** Accès suggérés pour un pays : ses sites d'actualités et d'éducation. */
    public static List<Proposal> siteShortcuts(Country country) {
        List<Proposal> list = new ArrayList<>();
        list.add(new Proposal("actualites", "Actualit\u00e9s", country.actualites, "journal", "actualites"));
        list.add(new Proposal("education", "\u00c9ducation", country.education, "ecole", "education"));
        return list;
    }

    /** Le plus grand « ordre » parmi les éléments du dossier, plus un (0 pour un dossier vide). */
    public static long maxOrder(List<JSONObject> items, String folder) {
        long next = 0L;
        for (JSONObject item : items) {
            String parent = item.has("dossier") && !item.isNull("dossier") ? item.optString("dossier") : "";
            if (parent.equals(folder)) next = Math.max(next, item.optLong("ordre", 0L) + 1L);
        }
        return next;
    }

    /** Efface les données de la navigation privée : cookies, stockage web et profil privé. */
    public static void closePrivate(MainActivity activity) {
        if (WebViewFeature.isFeatureSupported("MULTI_PROFILE")) {
            try {
                ProfileStore.getInstance().deleteProfile("veldatix-prive");
                return;
            } catch (Throwable ignored) {
            }
        }
        CookieManager.getInstance().removeSessionCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    /** Clé du jour (aaaa-mm-jj) situé [daysBack] jours avant l'instant [millis]. */
    public static String dayKey(long millis, int daysBack) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.add(java.util.Calendar.DAY_OF_YEAR, -daysBack);
        return String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(java.util.Calendar.YEAR),
                calendar.get(java.util.Calendar.MONTH) + 1, calendar.get(java.util.Calendar.DAY_OF_MONTH));
    }

    /** [value] ramené dans l'intervalle [min, max]. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Ensemble des valeurs données. */
    public static java.util.Set<String> setOf(String... values) {
        return new java.util.HashSet<>(java.util.Arrays.asList(values));
    }

    /** Liste de domaines en asset : hachages 64 bits triés, à la suite, en gros-boutiste. */
    public static TrackerSet readHashes(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            return new TrackerSet(ByteBuffer.wrap(kotlin.io.ByteStreamsKt.readBytes(in)).asLongBuffer());
        }
    }

    /** Octets d'une chaîne hexadécimale (deux chiffres par octet). */
    public static byte[] decodeHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Identifiant d'un favori ou d'un dossier. */
    public static String idOf(JSONObject item) {
        return item.optString("id");
    }

    /** Vrai pour un dossier de favoris. */
    public static boolean isFolder(JSONObject item) {
        return item.optString("type").equals("dossier");
    }

    /** Dossier parent d'un élément ("" pour la racine). */
    private static String parentOf(JSONObject item) {
        return item.has("dossier") && !item.isNull("dossier") ? item.optString("dossier") : "";
    }

    /** Identifiants de tout le contenu du dossier, sous-dossiers compris. */
    public static List<String> descendants(List<JSONObject> items, String folder) {
        List<String> found = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        pending.add(folder);
        while (!pending.isEmpty()) {
            String parent = pending.remove(pending.size() - 1);
            for (JSONObject item : items) {
                String id = idOf(item);
                if (parentOf(item).equals(parent) && !id.equals(folder) && !found.contains(id)) {
                    found.add(id);
                    if (isFolder(item)) pending.add(id);
                }
            }
        }
        return found;
    }

    /** Vrai pour la racine ("") ou un dossier existant. */
    public static boolean isValidFolder(List<JSONObject> items, String folder) {
        if ("".equals(folder)) return true;
        for (JSONObject item : items) {
            if (isFolder(item) && idOf(item).equals(folder)) return true;
        }
        return false;
    }

    /**
     * Range l'élément [id] à la fin du dossier [folder] ; refuse un élément inconnu, un dossier
     * inexistant, ou un dossier déplacé en lui-même ou dans son propre contenu.
     */
    public static boolean move(JsonListStore store, String id, String folder) throws JSONException {
        synchronized (store) {
            List<JSONObject> items = store.toList();
            JSONObject item = null;
            for (JSONObject candidate : items) {
                if (idOf(candidate).equals(id)) {
                    item = candidate;
                    break;
                }
            }
            if (item == null || !isValidFolder(items, folder)) return false;
            if (isFolder(item) && (id.equals(folder) || descendants(items, id).contains(folder))) return false;
            item.put("dossier", folder).put("ordre", maxOrder(items, folder));
            store.save();
            return true;
        }
    }
}
