/*
 * Keeps a JSON array of objects in memory, newest first, and rewrites the whole file after each
 * change. The constructor loads the file once and falls back to an empty list when the file is
 * absent or any parse error occurs. add assigns an id when one is missing and trims the oldest
 * entries beyond limit. update, remove and removeIf find entries by id or by predicate and save
 * afterwards. The mutating methods are synchronized on the store, and save writes a temporary file
 * and then renames it over the target.
 */
package app.webview;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.random.Random;
import kotlin.random.RandomKt;
import kotlin.ranges.IntRange;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Micro-stockage JSON à plat : liste résidente (chargée depuis file, réécrite à file), bornée à limit éléments. */
    public final class JsonListStore {
        public final File file;

        public final int limit;

        /** Compteur des identifiants créés. */
        public int counter;

        public ArrayList<JSONObject> items;

        public JsonListStore(File file, int limit) {
            this.file = file;
            this.limit = limit;
            ArrayList<JSONObject> list;
            try {
                if (!file.exists()) {
                    list = new ArrayList<>();
                } else {
                    JSONArray array = new JSONArray(FilesKt.readText(file, Charsets.UTF_8));
                    int length = array.length();
                    list = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        // An element that is not a JSON object throws into the catch below, so the
                        // store starts empty and every valid element is dropped too.
                        list.add(array.getJSONObject(i));
                    }
                }
            } catch (Exception e) {
                list = new ArrayList<>();
            }
            this.items = list;
        }

        public final synchronized void add(JSONObject obj) throws JSONException {
            if (!obj.has("id")) {
                obj.put("id", newId());
            }
            // Inserting at index 0 keeps the newest entry first, so the trim loop removes from the
            // end, where the oldest entries sit; with limit 3 and three items, a fourth add drops
            // the previous oldest.
            this.items.add(0, obj);
            while (this.items.size() > this.limit) {
                List list = this.items;
                list.remove(list.size() - 1);
            }
            save();
        }

        /** Réécriture via un fichier temporaire puis renommage. */
        public final void save() {
            // The temporary file sits next to the target, named with a ".tmp" suffix.
            File tmp = new File(this.file.getPath() + ".tmp");
            FilesKt.writeText(tmp, new JSONArray(this.items).toString(), kotlin.text.Charsets.UTF_8);
            tmp.renameTo(this.file);
        }

        public final synchronized void update(String id, Function1 mutation) {
            Iterator it = this.items.iterator();
            JSONObject match = null;
            while (it.hasNext()) {
                JSONObject item = (JSONObject) it.next();
                // Only the first object whose id matches is mutated; an unknown id changes nothing
                // and writes nothing.
                if (item.optString("id").equals(id)) {
                    match = item;
                    break;
                }
            }
            if (match != null) {
                // The handler changes the object in place, and its return value is ignored.
                mutation.invoke(match);
                save();
            }
        }

        /** Identifiant court : le temps (base 36), un compteur sur deux caractères, puis un nombre aléatoire. */
        public final String newId() {
            long now = System.currentTimeMillis();
            CharsKt.checkRadix(36);
            String time = Long.toString(now, 36);
            // The counter wraps at 1296, which is 36 squared, the number of two-digit base-36
            // values; seq 5 becomes "05" and seq 1295 becomes "zz".
            int seq = counter++ % 1296;
            CharsKt.checkRadix(36);
            String compteur = Integer.toString(seq, 36);
            CharSequence charSequence;
            if (2 <= compteur.length()) {
                charSequence = compteur.subSequence(0, compteur.length());
            } else {
                StringBuilder sb = new StringBuilder(2);
                int length = 2 - compteur.length();
                for (int i = 1; i <= length; i++) {
                    sb.append('0');
                }
                sb.append((CharSequence) compteur);
                charSequence = sb;
            }
            String padded = charSequence.toString();
            // The inclusive range 0..1295 gives one or two base-36 digits; unlike the counter this
            // part is not zero-padded, so ids can differ in length.
            IntRange range = new IntRange(0, 1295);
            int random;
            try {
                random = RandomKt.nextInt(Random.Default, range);
            } catch (IllegalArgumentException e) {
                throw new NoSuchElementException(e.getMessage());
            }
            CharsKt.checkRadix(36);
            String aleatoire = Integer.toString(random, 36);
            // With time "abc", counter "05" and random "z", the id is "abc05z".
            return time + padded + aleatoire;
        }

        public final synchronized JSONObject remove(String id) {
            Iterator it = this.items.iterator();
            int i = 0;
            while (true) {
                if (!it.hasNext()) {
                    i = -1;
                    break;
                } else if (((JSONObject) it.next()).optString("id").equals(id)) {
                    break;
                } else {
                    i++;
                }
            }
            // -1 marks that no id matched; the method then returns null and skips the save.
            if (i < 0) return null;
            JSONObject removed = this.items.remove(i);
            save();
            return removed;
        }

        public final synchronized void removeIf(Function1 pred) {
            List list = this.items;
            int last = CollectionsKt.getLastIndex(list);
            int read = 0;
            if (last >= 0) {
                // Compactage en place des éléments conservés
                int write = 0;
                while (true) {
                    Object item = list.get(read);
                    // Entries the predicate accepts are dropped, and kept entries are copied
                    // forward to the write position in order; [a, B, c] with B matching becomes
                    // [a, c, c] before the tail is cut.
                    if (!(Boolean) pred.invoke(item)) {
                        if (write != read) {
                            list.set(write, item);
                        }
                        write++;
                    }
                    if (read == last) {
                        // After the pass, read is reused as the new size, which is the number of
                        // kept entries.
                        read = write;
                        break;
                    }
                    read++;
                }
            }
            if (read < list.size()) {
                int i = CollectionsKt.getLastIndex(list);
                if (read <= i) {
                    while (true) {
                        // Removing from the last index downward avoids shifting elements while the
                        // list is cut to that size.
                        list.remove(i);
                        if (i == read) break;
                        i--;
                    }
                }
            }
            // The file is saved even when nothing was removed, including when the list is empty.
            save();
        }

        public final synchronized List<JSONObject> toList() {
            return CollectionsKt.toList(this.items);
        }

        /** Premier élément accepté par le prédicat, ou null. */
        public final synchronized JSONObject find(Function1 pred) {
            for (Object item : this.items) {
                if ((Boolean) pred.invoke(item)) return (JSONObject) item;
            }
            return null;
        }

        public final synchronized void clear() {
            this.items.clear();
            save();
        }
    }
