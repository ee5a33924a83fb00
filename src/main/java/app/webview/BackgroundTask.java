/*
 * Runs off the main thread and posts its outcome back through the activity's mainHandler. Kind 0,
 * built by the MainActivity constructor, gathers the page's media using the user agent and
 * cookies, writes the DOCX file and posts a DocxExportTask with the success flag. Kind 1, built by
 * the JsBridge constructor, dispatches a named request to HomeCache and posts the result, or an
 * error string, as an ActionRunnable tagged with label. The fields are typed Object so both
 * constructors can share them, and run casts them back according to kind.
 */
package app.webview;

import android.webkit.CookieManager;

import com.veldatix.viewer.MainActivity;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/** Tâche de fond : écriture d'un export DOCX (kind 0) ou requête du pont JS (kind 1), résultat renvoyé sur le fil principal. */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object data;
    /**
     * The user agent in kind 0; in kind 1, the tag returned along with the result.
     */
    public final String label;
    public final Object source;
    public final Object file;
    public final Object extra;
    public BackgroundTask(MainActivity owner, PageData data, String label, CookieManager source, File file, PermissionOrSaveAction extra) {
        this.kind = 0;
        this.owner = owner;
        this.data = data;
        this.label = label;
        this.source = source;
        this.file = file;
        this.extra = extra;
    }
    public BackgroundTask(JsBridge owner, String label, String data, HomeCache source, String file, String extra) {
        this.kind = 1;
        this.owner = owner;
        this.label = label;
        this.data = data;
        this.source = source;
        this.file = file;
        this.extra = extra;
    }
    @Override
    public final void run() {
        String label = this.label;
        Object owner = this.owner;
        Object file = this.file;
        Object source = this.source;
        Object extra = this.extra;
        Object data = this.data;
        switch (kind) {
            case 0: {
                PageData currentPage = (PageData) data;
                CookieManager cookies = (CookieManager) source;
                File target = (File) file;
                // médias de la page, avec l'user agent et les cookies ; aucun en cas d'échec
                Map media;
                try {
                    // Any failure while collecting media falls back to an empty map, so the
                    // document is still written, only without media.
                    media = DocxBuilder.collectMedia(currentPage, label, new app.bridge.DispatchingFunction(6, cookies));
                } catch (Throwable e) {
                    media = Collections.emptyMap();
                }
                boolean ok;
                try {
                    // Building and writing share one try: an exception from either step sets ok to
                    // false, and a partly written file is not removed here.
                    kotlin.io.FilesKt.writeBytes(target, DocxBuilder.build(currentPage, System.currentTimeMillis(), media));
                    ok = true;
                } catch (Throwable e) {
                    ok = false;
                }
                MainActivity activity = (MainActivity) owner;
                // Posted whether or not the write succeeded, so the main thread always receives an
                // outcome.
                activity.mainHandler.post(new DocxExportTask(ok, (PermissionOrSaveAction) extra, target, activity));
                break;
            }
            default: {
                // data holds the request name, file its argument and extra an option; only
                // poemeImage reads the option.
                String request = (String) data;
                String option = (String) extra;
                Object result;
                try {
                    HomeCache cache = (HomeCache) source;
                    String argument = (String) file;
                    switch (request) {
                        case "poemes":
                            result = cache.buildHomeState();
                            break;
                        case "actualites":
                            result = cache.buildColumns();
                            break;
                        case "iconesSites":
                            result = cache.fetchIcons(argument);
                            break;
                        case "poemeChoisi":
                            result = cache.saveFeatured(argument);
                            break;
                        case "poemeImage":
                            // The mini flag is true only when extra equals mini exactly.
                            result = cache.getPoemImage(argument, option.equals("mini"));
                            break;
                        default:
                            // An unknown request name gets HomeCache.probeLocalServer rather than
                            // an error.
                            result = cache.probeLocalServer();
                            break;
                    }
                } catch (Throwable e) {
                    // toute erreur est renvoyée au pont sous la forme « erreur: <classe> »
                    result = "erreur: ".concat(e.getClass().getSimpleName());
                }
                MainActivity activity = ((JsBridge) owner).activity;
                // The result and the error string both reach ActionRunnable on the main thread,
                // carrying label.
                activity.mainHandler.post(new ActionRunnable(result, activity, label));
                break;
            }
        }
    }
}
