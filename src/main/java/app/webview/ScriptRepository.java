/*
 * Converts the user-script list to and from a JSON array of objects, using one ScriptStore as
 * reader and another as writer. save serialises every script with the keys id, domaine, nom, code,
 * actif and prive and hands the text to the writer. load parses the reader's text back and drops
 * entries for which ScriptSupport.normalizeDomain returns null.
 */
package app.webview;

import kotlin.Result;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;



import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * ScriptRepository
 * Lit et enregistre les scripts utilisateur au format JSON.
 */
public final class ScriptRepository {
    /* motif d'une étiquette de nom de domaine */
    public static final Regex idPattern = new Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$");
    /**
     * The reader is called with no argument and its result is cast to String; the writer receives
     * the finished JSON text.
     */
    public final ScriptStore reader;
    public final ScriptStore writer;

    public ScriptRepository(ScriptStore reader, ScriptStore writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public final void save(ArrayList items) throws JSONException {
        ArrayList objects = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10));
        for (UserScript userScript : (ArrayList<UserScript>) items) {
            JSONObject object = new JSONObject().put("id", userScript.id).put("domaine", userScript.domain).put("nom", userScript.name).put("code", userScript.code).put("actif", userScript.enabled).put("prive", userScript.isPrivate);
            objects.add(object);
        }
        String json = new JSONArray(objects).toString();
        this.writer.invoke(json);
    }

    public final List<UserScript> load() {
        Object result;
        try {
            String stored = (String) this.reader.invoke();
            // When nothing is stored, the reader gives null, which is parsed as an empty array and
            // produces an empty list.
            JSONArray jsonArray = new JSONArray(stored == null ? "[]" : stored);
            IntRange range = RangesKt.until(0, jsonArray.length());
            ArrayList objects = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
            IntIterator iterator = range.iterator();
            while (iterator.hasNext()) {
                objects.add(jsonArray.getJSONObject(iterator.nextInt()));
            }
            ArrayList scripts = new ArrayList<>();
            result = scripts;
            for (JSONObject object : (ArrayList<JSONObject>) objects) {
                // The stored domain is normalised before use; a null result skips that entry
                // instead of failing the whole load.
                String domain = ScriptSupport.normalizeDomain(object.optString("domaine"));
                UserScript userScript;
                if (domain == null) {
                    userScript = null;
                } else {
                    String id = object.optString("id");
                    String name = object.optString("nom");
                    String code = object.optString("code");
                    // A missing actif defaults to true and a missing prive to false, while missing
                    // strings become empty through optString.
                    userScript = new UserScript(id, domain, name, code, object.optBoolean("actif", true), object.optBoolean("prive", false));
                }
                if (userScript != null) {
                    scripts.add(userScript);
                }
            }
        } catch (Throwable e) {
            // Any read or parse error, including an array element that is not an object, makes
            // load return an empty list rather than the entries read so far.
            result = new Result.Failure(e);
        }
        EmptyList emptyList = EmptyList.INSTANCE;
        return (List<UserScript>) (result instanceof Result.Failure ? emptyList : result);
    }
}
