/*
 * Turns a captured string into a one-argument test or update, chosen by an integer mode. invoke
 * casts its input to a String or a JSONObject and then either checks it against arg or writes arg
 * into it. Test modes return a Boolean and update modes return Unit.INSTANCE. Every failure,
 * including an input of the wrong type, propagates unchanged.
 */
package app.webview;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Single-argument function over a string or a {@link JSONObject} entry, used by
 * {@link Settings} and others. The captured string is compared with the entry, or
 * written into it as its "titre", depending on the mode.
 */
public final class JsonFilter implements Function1 {
    /**
     * Selects the branch in invoke. Modes 0 and 1 expect a String and all other modes a JSONObject;
     * any value outside 0..11 falls to the default branch.
     */
    public final int mode;
    /**
     * If arg is null, the startsWith modes throw and the equals modes return false.
     */
    public final String arg;

    public JsonFilter(String arg, int mode) {
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final Object invoke(Object o) {
        try {
            String arg = this.arg;
            // Modes 0 and 1 test a prefix. Modes 2 and 5 set "titre". Modes 3, 6 and 7 match a
            // non-folder entry by "url". Modes 4, 8, 9 and 11 match by "id". Mode 10 matches by
            // "url" alone.
            switch (mode) {
                case 0:
                    {
                        String s = (String) o;
                        return s.startsWith(arg);
                    }
                case 1:
                    {
                        String s = (String) o;
                        return s.startsWith(arg);
                    }
                case 2:
                    {
                        JSONObject it = (JSONObject) o;
                        it.put("titre", arg);
                        return Unit.INSTANCE;
                    }
                case 3:
                    {
                        JSONObject it = (JSONObject) o;
                        // An entry whose "type" is "dossier" never matches. optString yields ""
                        // for a missing key, so an entry with no type is treated as not a folder.
                        return !it.optString("type").equals("dossier") && it.optString("url").equals(arg);
                    }
                case 4:
                    {
                        JSONObject it = (JSONObject) o;
                        return it.optString("id").equals(arg);
                    }
                case 5:
                    {
                        JSONObject it = (JSONObject) o;
                        it.put("titre", arg);
                        return Unit.INSTANCE;
                    }
                case 6:
                    {
                        JSONObject it = (JSONObject) o;
                        return !it.optString("type").equals("dossier") && it.optString("url").equals(arg);
                    }
                case 7:
                    {
                        JSONObject it = (JSONObject) o;
                        return !it.optString("type").equals("dossier") && it.optString("url").equals(arg);
                    }
                case 8:
                    {
                        JSONObject it = (JSONObject) o;
                        return it.optString("id").equals(arg);
                    }
                case 9:
                    {
                        JSONObject it = (JSONObject) o;
                        return it.optString("id").equals(arg);
                    }
                case 10:
                    {
                        JSONObject it = (JSONObject) o;
                        return it.optString("url").equals(arg);
                    }
                case 11:
                    {
                        JSONObject it = (JSONObject) o;
                        return it.optString("id").equals(arg);
                    }
                default:
                    {
                        JSONObject it = (JSONObject) o;
                        // Matches on "id" or on "dm" printed in decimal. optLong gives 0 for a
                        // missing or non-numeric "dm", so an arg of "0" matches such an entry.
                        return it.optString("id").equals(arg) || String.valueOf(it.optLong("dm")).equals(arg);
                    }
            }
        } catch (Throwable thrown) {
            // The caught Throwable is rethrown as is, so callers see the original
            // ClassCastException or JSONException rather than a wrapper.
            throw rethrow(thrown);
        }
    }

    /** Rethrows a checked exception (JSONException from put) without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
