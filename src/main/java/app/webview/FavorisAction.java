/*
 * Runs one favorites or folder operation against the favoritesStore of MainActivity, chosen by the
 * operation string. JsBridge.favoris builds this action and passes it to runOnMainThread, which
 * hands the String result back to the page. Delete and clear take a deep copy of the store first.
 * That copy becomes favoritesBackup only when something was removed, and "annuler" later restores
 * and consumes it. Results are short status words, a new folder id, or a small JSON object of
 * counts, and any exception is rethrown unchanged.
 */
package app.webview;

import com.veldatix.viewer.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.bridge.DispatchingFunction;
import app.util.IoUtils;

// Opérations de gestion des favoris et dossiers.
public final class FavorisAction implements Function0 {
    /**
     * Depends on the operation: an item id, a JSON array of ids for supprimer and
     * deplacerPlusieurs, or the folder name for creerDossier.
     */
    public final String argument;

    public final JsBridge bridge;

    public final String operation;

    /**
     * Depends on the operation: the new title for renommer, the target folder for deplacer and
     * deplacerPlusieurs, or the parent folder for creerDossier; other operations ignore it.
     */
    public final String secondArgument;

    public FavorisAction(JsBridge bridge, String operation, String argument, String secondArgument) {
        this.bridge = bridge;
        this.operation = operation;
        this.argument = argument;
        this.secondArgument = secondArgument;
    }

    /**
     * Some locals are shared between cases: count is the folder count in supprimer and vider and
     * the moved count in deplacerPlusieurs. Cases that break end in return result; the others
     * return directly.
     */
    @Override
    public final Object invoke() {
        try {
            MainActivity mainActivity = this.bridge.activity;
            JsonListStore store = mainActivity.getDataStore().favoritesStore;
            long now = System.currentTimeMillis();
            String title = null;
            JSONObject folder = null;
            int count = 0;
            String result;
            switch (this.operation) {
                case "annuler": {
                    // Undo copies the backup again item by item through a toString round trip, so
                    // the restored store never shares JSONObject instances with the backup. The
                    // store monitor is held while items are replaced and saved; DataStores takes
                    // the same lock when it edits favorites.
                    ArrayList backup = mainActivity.favoritesBackup;
                    if (backup != null) {
                        synchronized (store) {
                            ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(backup, 10));
                            for (JSONObject item : (ArrayList<JSONObject>) backup) {
                                list.add(new JSONObject(item.toString()));
                            }
                            store.items = new ArrayList<>(list);
                            store.save();
                        }
                        // Clearing the backup makes undo single-shot: a second "annuler" returns
                        // "rien" until a new delete or clear publishes another snapshot.
                        mainActivity.favoritesBackup = null;
                        return "ok";
                    }
                    return "rien";
                }
                case "renommer": {
                    // A title that is blank after trimming leaves title null, and the rename is
                    // refused. Longer titles are cut to their first 120 characters by
                    // StringsKt.take.
                    String trimmed = StringsKt.trim((CharSequence) this.secondArgument).toString();
                    if (trimmed.length() != 0) {
                        title = StringsKt.take(trimmed, 120);
                    }
                    // The rename is also refused when store.find returns null for the JsonFilter
                    // built from the argument id, so nothing is updated.
                    if (title == null || store.find(new JsonFilter(this.argument, 4)) == null) {
                        return "refuse";
                    }
                    store.update(this.argument, new JsonFilter(title, 5));
                    return "ok";
                }
                case "supprimer": {
                    Object parsed;
                    // A parse failure is captured as a Failure instead of propagating, so
                    // malformed input ends in "refuse" rather than an exception.
                    try {
                        parsed = new JSONArray(this.argument);
                    } catch (Throwable e) {
                        parsed = ResultKt.createFailure(e);
                    }
                    JSONArray array = (JSONArray) (parsed instanceof Result.Failure ? null : parsed);
                    if (array != null) {
                        // Every array slot is read with optString, so non-string entries are
                        // turned into strings before they are matched against item ids.
                        IntRange range = RangesKt.until(0, array.length());
                        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                        Iterator rangeIterator = range.iterator();
                        while (((IntProgressionIterator) rangeIterator).hasNext()) {
                            ids.add(array.optString(((IntProgressionIterator) rangeIterator).nextInt()));
                        }
                        // Deep copy of the whole store, taken before any removal; it becomes the
                        // undo snapshot only if the counts below are non-zero.
                        Iterable current = store.toList();
                        ArrayList backup = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(current, 10));
                        for (JSONObject item : (Iterable<JSONObject>) current) {
                            backup.add(new JSONObject(item.toString()));
                        }
                        // items is a snapshot read before removeIf, so the counting loops
                        // further down still see the entries that were removed.
                        List items = store.toList();
                        ArrayList known = new ArrayList<>();
                        // Keeps only requested ids that equal some item's IoUtils.idOf; unknown
                        // ids are dropped silently and add nothing to the counts.
                        for (Object id : ids) {
                            String idString = (String) id;
                            if (items.isEmpty()) {
                                continue;
                            }
                            Iterator itemIterator = items.iterator();
                            while (itemIterator.hasNext()) {
                                if (IoUtils.idOf((JSONObject) itemIterator.next()).equals(idString)) {
                                    known.add(id);
                                    break;
                                }
                            }
                        }
                        // The LinkedHashSet drops duplicate ids while keeping request order.
                        Set removed = new LinkedHashSet<>(known);
                        ArrayList folders = new ArrayList<>();
                        Iterator itemIterator = items.iterator();
                        while (itemIterator.hasNext()) {
                            JSONObject item = (JSONObject) itemIterator.next();
                            if (IoUtils.isFolder(item) && removed.contains(IoUtils.idOf(item))) {
                                folders.add(item);
                            }
                        }
                        // Supprimer un dossier supprime aussi tout son contenu.
                        for (JSONObject item : (ArrayList<JSONObject>) folders) {
                            // Example: deleting ["a","b","x"], where a is a folder, b a favorite
                            // and x unknown, gives removed {a,b}. The ids that IoUtils.descendants
                            // returns for a are then added to it.
                            removed.addAll(IoUtils.descendants(items, IoUtils.idOf(item)));
                        }
                        RemovalCounts counts;
                        // Nothing matched: the store is untouched, both counts are 0, and the
                        // earlier backup stays in place.
                        if (removed.isEmpty()) {
                            counts = new RemovalCounts(0, 0);
                        } else {
                            // removeIf is handed the whole removed id set, including the folder
                            // contents added above.
                            store.removeIf(new DispatchingFunction(3, removed));
                            int favorites;
                            if (items.isEmpty()) {
                                favorites = 0;
                            } else {
                                Iterator countIterator = items.iterator();
                                favorites = 0;
                                while (countIterator.hasNext()) {
                                    JSONObject item = (JSONObject) countIterator.next();
                                    // Counts snapshot items that are not folders and whose id was
                                    // removed. The ++favorites < 0 test only trips on int
                                    // overflow, which throws through
                                    // CollectionsKt.throwCountOverflow.
                                    if (!IoUtils.isFolder(item) && removed.contains(IoUtils.idOf(item)) && ++favorites < 0) {
                                        CollectionsKt.throwCountOverflow();
                                        throw null;
                                    }
                                }
                            }
                            if (!items.isEmpty()) {
                                for (JSONObject item : (List<JSONObject>) items) {
                                    // Same count for folders, stored in the shared count variable.
                                    if (IoUtils.isFolder(item) && removed.contains(IoUtils.idOf(item)) && ++count < 0) {
                                        CollectionsKt.throwCountOverflow();
                                        throw null;
                                    }
                                }
                            }
                            counts = new RemovalCounts(favorites, count);
                        }
                        // Only a delete that removed something replaces favoritesBackup, so a
                        // no-op delete cannot wipe the previous undo snapshot.
                        if (counts.favorites + counts.folders > 0) {
                            mainActivity.favoritesBackup = backup;
                        }
                        // The result is a JSON object such as {"favoris":2,"dossiers":1}.
                        result = new JSONObject().put("favoris", counts.favorites).put("dossiers", counts.folders).toString();
                        break;
                    }
                    result = "refuse";
                    break;
                }
                case "vider": {
                    // Clear-all follows the same deep-copy backup and snapshot pattern as
                    // supprimer, but store.clear() runs only when the store is not empty.
                    Iterable current = store.toList();
                    ArrayList backup = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(current, 10));
                    for (JSONObject item : (Iterable<JSONObject>) current) {
                        backup.add(new JSONObject(item.toString()));
                    }
                    List items = store.toList();
                    RemovalCounts counts;
                    if (items.isEmpty()) {
                        counts = new RemovalCounts(0, 0);
                    } else {
                        store.clear();
                        int favorites;
                        if (items.isEmpty()) {
                            favorites = 0;
                        } else {
                            Iterator countIterator = items.iterator();
                            favorites = 0;
                            while (countIterator.hasNext()) {
                                JSONObject item = (JSONObject) countIterator.next();
                                // Unlike supprimer, folders are recognized here by a "type" field
                                // equal to "dossier" rather than by IoUtils.isFolder.
                                if (!Objects.equals(item.optString("type"), "dossier") && ++favorites < 0) {
                                    CollectionsKt.throwCountOverflow();
                                    throw null;
                                }
                            }
                        }
                        if (!items.isEmpty()) {
                            for (JSONObject item : (List<JSONObject>) items) {
                                if (Objects.equals(item.optString("type"), "dossier") && ++count < 0) {
                                    CollectionsKt.throwCountOverflow();
                                    throw null;
                                }
                            }
                        }
                        counts = new RemovalCounts(favorites, count);
                    }
                    if (counts.favorites + counts.folders > 0) {
                        mainActivity.favoritesBackup = backup;
                    }
                    // An empty store yields {"favoris":0,"dossiers":0}, and the old backup is left
                    // as it was.
                    return new JSONObject().put("favoris", counts.favorites).put("dossiers", counts.folders).toString();
                }
                case "deplacerPlusieurs": {
                    Object parsed;
                    try {
                        parsed = new JSONArray(this.argument);
                    } catch (Throwable e) {
                        parsed = ResultKt.createFailure(e);
                    }
                    JSONArray array = (JSONArray) (parsed instanceof Result.Failure ? null : parsed);
                    if (array != null) {
                        IntRange range = RangesKt.until(0, array.length());
                        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                        Iterator rangeIterator = range.iterator();
                        while (((IntProgressionIterator) rangeIterator).hasNext()) {
                            ids.add(array.optString(((IntProgressionIterator) rangeIterator).nextInt()));
                        }
                        JSONObject response = new JSONObject();
                        List items = store.toList();
                        // Duplicates are dropped in request order before matching, so an id
                        // repeated in the array is moved only once.
                        Iterable uniqueIds = CollectionsKt.toList(new LinkedHashSet<>(ids));
                        ArrayList known = new ArrayList<>();
                        for (Object id : uniqueIds) {
                            String idString = (String) id;
                            if (items.isEmpty()) {
                                continue;
                            }
                            Iterator itemIterator = items.iterator();
                            while (itemIterator.hasNext()) {
                                if (IoUtils.idOf((JSONObject) itemIterator.next()).equals(idString)) {
                                    known.add(id);
                                    break;
                                }
                            }
                        }
                        // Collects the selected ids that name folders; their contents are gathered
                        // next.
                        ArrayList knownFolders = new ArrayList<>();
                        for (Object id : known) {
                            String idString = (String) id;
                            if (items.isEmpty()) {
                                continue;
                            }
                            for (JSONObject item : (List<JSONObject>) items) {
                                if (IoUtils.isFolder(item) && IoUtils.idOf(item).equals(idString)) {
                                    knownFolders.add(id);
                                    break;
                                }
                            }
                        }
                        ArrayList descendants = new ArrayList<>();
                        for (String folderId : (ArrayList<String>) knownFolders) {
                            descendants.addAll(IoUtils.descendants(items, folderId));
                        }
                        // Les éléments contenus dans un dossier sélectionné suivent leur dossier.
                        Set nested = CollectionsKt.toSet(descendants);
                        ArrayList toMove = new ArrayList<>();
                        for (Object id : known) {
                            // Example: selecting folder F together with its child c puts c in
                            // nested. Only F is moved, c follows it, and the result is
                            // {"deplaces":1}.
                            if (!nested.contains((String) id)) {
                                toMove.add(id);
                            }
                        }
                        if (!toMove.isEmpty()) {
                            for (String id : (ArrayList<String>) toMove) {
                                // Only moves for which IoUtils.move returns true are counted.
                                if (IoUtils.move(store, id, this.secondArgument) && ++count < 0) {
                                    CollectionsKt.throwCountOverflow();
                                    throw null;
                                }
                            }
                        }
                        result = response.put("deplaces", count).toString();
                        break;
                    }
                    result = "refuse";
                    break;
                }
                case "deplacer":
                    // Moves the single argument id into the secondArgument folder; the status word
                    // depends only on the boolean from IoUtils.move.
                    if (IoUtils.move(store, this.argument, this.secondArgument)) {
                        return "ok";
                    }
                    return "refuse";
                case "creerDossier": {
                    // Folder names follow the rename rule: trimmed, refused when blank, and cut to
                    // 120 characters.
                    String trimmed = StringsKt.trim((CharSequence) this.argument).toString();
                    String nom;
                    if (trimmed.length() == 0) {
                        nom = null;
                    } else {
                        nom = StringsKt.take(trimmed, 120);
                    }
                    if (nom != null) {
                        List items = store.toList();
                        // The folder is built only when IoUtils.isValidFolder accepts the parent
                        // id; otherwise folder stays null and the call returns "refuse".
                        if (IoUtils.isValidFolder(items, this.secondArgument)) {
                            // The new folder's date is now, captured at the start of invoke, and its
                            // ordre comes from IoUtils.maxOrder for that parent.
                            folder = new JSONObject().put("type", "dossier").put("titre", nom)
                                    .put("date", now).put("dossier", this.secondArgument)
                                    .put("ordre", IoUtils.maxOrder(items, this.secondArgument));
                            store.add(folder);
                        }
                    }
                    if (folder != null) {
                        // The id is read from the folder object after store.add and returned to
                        // the page as the result.
                        String id = folder.optString("id");
                        if (id != null) {
                            return id;
                        }
                    }
                    return "refuse";
                }
                default:
                    // An unrecognized operation name gets "inconnu" without touching the store.
                    return "inconnu";
            }
            return result;
        } catch (Throwable thrown) {
            // Every throwable, including JSONException, leaves invoke unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    // Relance l'exception telle quelle sans la déclarer.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is what gets thrown. The
        // RuntimeException return type only lets callers write throw rethrow(...), so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
