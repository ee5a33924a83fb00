/*
 * Opens the five JSON-backed JsonListStore stores under one directory. On construction it migrates
 * legacy favorites that lack a "dossier" key: they go to the root with an empty dossier and are
 * numbered, in store order, after the highest "ordre" among root items. The store is then saved
 * under its lock. matchesQuery is a standalone filter that looks for a query inside an entry's
 * title or URL.
 */
package app.webview;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.IndexingIterable;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import app.bridge.DispatchingFunction;

// Ouvre les magasins d'historique, de favoris, d'enregistrements, d'accès et de
// téléchargements. Les favoris qui n'ont pas encore de clé {@code dossier} sont
// rangés à la racine, à la suite des dossiers racine existants.
public final class DataStores {

    public final JsonListStore accessStore;

    public final JsonListStore downloadsStore;

    public final JsonListStore favoritesStore;

    public final JsonListStore historyStore;

    public final JsonListStore savedStore;

    public DataStores(File directory) throws JSONException {
        // Each store gets its own file name in the given directory and its own numeric bound,
        // passed as the second JsonListStore argument.
        historyStore = new JsonListStore(new File(directory, "historique.json"), 5000);
        favoritesStore = new JsonListStore(new File(directory, "favoris.json"), 5000);
        savedStore = new JsonListStore(new File(directory, "enregistrees.json"), 500);
        accessStore = new JsonListStore(new File(directory, "acces.json"), 8);
        downloadsStore = new JsonListStore(new File(directory, "telechargements.json"), 500);

        // Legacy favorites are those with no "dossier" key at all; a key set to null or to an
        // empty string counts as present.
        Iterable fullList = favoritesStore.toList();
        ArrayList legacyFavorites = new ArrayList<>();
        for (Object entry : fullList) {
            if (!((JSONObject) entry).has("dossier")) {
                legacyFavorites.add(entry);
            }
        }
        ArrayList legacyIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(legacyFavorites, 10));
        for (JSONObject book : (ArrayList<JSONObject>) legacyFavorites) {
            String id = book.optString("id");
            legacyIds.add(id);
        }
        // With no legacy favorites the constructor returns before any write, so an already
        // migrated store is not saved again at each start.
        if (legacyIds.isEmpty()) {
            return;
        }

        ArrayList rootItems = new ArrayList<>();
        for (Object entry : fullList) {
            JSONObject object = (JSONObject) entry;
            if (object.has("dossier")) {
                String parent;
                // Root items are those whose dossier value is null or the empty string.
                if (object.has("dossier") && !object.isNull("dossier")) {
                    parent = object.optString("dossier");
                } else {
                    parent = "";
                }
                if (parent.equals("")) {
                    rootItems.add(entry);
                }
            }
        }
        // Finds the highest "ordre" among root items, reading a missing value as 0; the result
        // stays null when there is no root item.
        Long highestOrdre;
        Iterator rootIterator = rootItems.iterator();
        if (!rootIterator.hasNext()) {
            highestOrdre = null;
        } else {
            highestOrdre = ((JSONObject) rootIterator.next()).optLong("ordre", 0L);
            while (rootIterator.hasNext()) {
                Long ordre = ((JSONObject) rootIterator.next()).optLong("ordre", 0L);
                if (highestOrdre.compareTo(ordre) < 0) {
                    highestOrdre = ordre;
                }
            }
        }

        // Example: root items with ordre 2 and 5 give 6; no root item at all gives 0.
        long firstOrdre = (highestOrdre != null ? highestOrdre.longValue() : -1L) + 1L;
        IndexingIterable indexed = new IndexingIterable(new DispatchingFunction(10, legacyIds));
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indexed, 10));
        int initialCapacity = capacity < 16 ? 16 : capacity;
        LinkedHashMap ordreById = new LinkedHashMap<>(initialCapacity);
        Iterator indexedIterator = indexed.iterator();
        while (indexedIterator.hasNext()) {
            IndexedValue value = (IndexedValue) indexedIterator.next();
            int index = value.getIndex();
            // Maps each legacy id to index plus firstOrdre. Continuing the example, the legacy
            // favorite at index 0 gets ordre 6 and the next one 7. A duplicate id keeps the last
            // index stored.
            ordreById.put((String) value.getValue(), index + firstOrdre);
        }
        // Items are edited in place under the store monitor, the same lock FavorisAction holds
        // when it restores a backup, and then saved once.
        synchronized (favoritesStore) {
            for (JSONObject item : (ArrayList<JSONObject>) favoritesStore.items) {
                if (item.has("dossier")) {
                    continue;
                }

                String key = item.optString("id");
                Long ordre = (Long) ordreById.get(key);
                // Items whose id is missing from the map keep no dossier key.
                if (ordre != null) {
                    long longValue = ordre;
                    item.put("dossier", "").put("ordre", longValue);
                }
            }

            favoritesStore.save();
        }
    }

    /**
     * The title and URL are lowercased with Locale.ROOT but the query is not. Callers must
     * therefore pass an already lowercased query to get a case-insensitive match.
     */
    public static final boolean matchesQuery(String query, JSONObject entry) {
        String title = entry.optString("titre");
        Locale locale = Locale.ROOT;
        String lowerTitle = title.toLowerCase(locale);
        if (StringsKt.contains(lowerTitle, query, false)) {
            return true;
        }

        String url = entry.optString("url");
        String lowerUrl = url.toLowerCase(locale);
        return StringsKt.contains(lowerUrl, query, false);
    }
}
