/*
 * Checks the home page data answered through JsBridge.appel, which replies by evaluating
 * window.djRetour(id, value) in the UI WebView. Tests seed the cache-accueil folder under the
 * app's files directory with lists, images, icons and feeds, so answers come from disk; the only
 * server involved is a local HTTP server on port 8070. The appel helper polls the UI shadow's last
 * evaluated script for the matching id. The onboarding test uses action and a restart instead.
 */
package com.veldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.webview.JsBridge;

/** Home page data: JsBridge.appel answers through window.djRetour; onboarding through action. */
@RunWith(RobolectricTestRunner.class)
public class HomeContentTest {
    /**
     * Bytes written as image files; the data: URL that encodes them is asserted below.
     */
    static final byte[] PNG = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13};
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    JsBridge dj = new JsBridge(a);
    /**
     * Root of the home page cache, which the tests fill before asking for data.
     */
    File cache = new File(a.getFilesDir(), "cache-accueil");

    /**
     * Counter added to the function name so each call gets its own callback id, for example
     * poemes2.
     */
    int calls;

    /** Calls appel with a fresh callback id; returns the value given to djRetour, decoded. */
    String appel(String fn, String a0, String a1) throws Exception {
        String id = fn + ++calls;
        dj.appel(id, fn, a0, a1);
        // Prefix of the script the bridge evaluates; the answer value follows it, up to the
        // closing parenthesis.
        String head = "window.djRetour&&window.djRetour(\"" + id + "\",";
        // Polls up to 1000 times, 10 ms apart, so that an answer produced off the main thread and
        // posted back still gets read.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(a.getUi()).getLastEvaluatedJavascript();
            // Wrapping the raw JS value in brackets lets JSONArray parse a string, number or
            // object alike; toString then gives the decoded text, so the JS string "ok" comes back
            // as ok.
            if (js != null && js.startsWith(head)) return new JSONArray("[" + js.substring(head.length(), js.length() - 1) + "]").get(0).toString();
            Thread.sleep(10);
        }
        fail("no answer for " + fn);
        return null;
    }

    static void write(File f, byte[] b) throws Exception {
        // Creates missing parent folders such as poemes or icones.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    @Test
    public void appelServesPoemsImagesIconsAndLocalServer() throws Exception {
        // Dates use today's local day so that the listed poems count as current.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        write(new File(cache, "poemes/liste.json"), ("[{\"id\":3,\"date\":\"" + today + "\",\"image\":\"https://x.example/3\"},"
                + "{\"id\":5,\"date\":\"" + today + "\"},{\"id\":9,\"date\":\"" + today + "\"}]").getBytes());
        write(new File(cache, "poemes/3.img"), PNG);
        write(new File(cache, "poemes/5.img"), PNG);
        write(new File(cache, "icones/exemple.fr.ico.bin"), PNG);

        // Marks poem 5 as chosen before the list is asked for.
        assertEquals("ok", appel("poemeChoisi", "5", null));
        // Offline: only the listed poems already downloaded (3 and 5); the chosen one is featured.
        JSONObject etat = new JSONObject(appel("poemes", null, null));
        assertEquals(false, etat.getBoolean("enLigne"));
        // Poem 9 has no image file, so only two poems are listed.
        assertEquals(2, etat.getJSONArray("liste").length());
        assertEquals(5, etat.getLong("vedette"));
        assertEquals("data:image/png;base64,iVBORw0KGgoAAAAN", appel("poemeImage", "3", "plein"));
        // Asking for poem 3's full image also records its id in derniere.txt.
        assertEquals("3", new String(Files.readAllBytes(new File(cache, "poemes/derniere.txt").toPath())));
        // A negative id is refused.
        assertEquals("refuse", appel("poemeImage", "-1", "mini"));
        JSONObject icones = new JSONObject(appel("iconesSites", "[\"https://www.exemple.fr/a\",\"http://exemple.fr/\"]", null));
        assertEquals(1, icones.length());
        assertEquals("data:image/png;base64,iVBORw0KGgoAAAAN", icones.getString("https://www.exemple.fr/a"));
        // An unknown function name answers inconnu.
        assertEquals("inconnu", appel("supprimerTout", null, null));

        // A local server on port 8070 that answers 404 to everything; against it, nomad reports
        // pret true and ouvrir false.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8070), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        server.start();
        try {
            JSONObject nomad = new JSONObject(appel("nomad", null, null));
            assertEquals(true, nomad.getBoolean("pret"));
            assertEquals(false, nomad.getBoolean("ouvrir"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void actualitesBuildsColumnsFromCachedRss() throws Exception {
        String now = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Monde</title>"
                + "<item><title>Ancien &amp;amp; titre</title><link>https://n.example/1</link><pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate></item>"
                + "<item><title><![CDATA[Pluies <b>record</b>]]></title><link>https://n.example/2</link><pubDate>" + now + "</pubDate></item>"
                + "<item><title>Sans lien sûr</title><link>http://n.example/3</link></item></channel></rss>";
        // The same feed is cached under each of the four source ids, which gives four columns.
        for (String id : new String[]{"bbc", "ama", "euronews", "rfi"}) write(new File(cache, "actualites/flux-" + id + ".xml"), rss.getBytes("UTF-8"));

        JSONObject etat = new JSONObject(appel("actualites", null, null));
        JSONArray colonnes = etat.getJSONArray("colonnes");
        assertEquals(4, colonnes.length());
        JSONObject bbc = colonnes.getJSONObject(0);
        assertEquals("ok", bbc.getString("etat"));
        assertEquals(false, bbc.getBoolean("horsLigne"));
        JSONArray titres = bbc.getJSONArray("titres");
        // The third item, with an http link and no date, is left out.
        assertEquals(2, titres.length());
        // The newest item comes first; the CDATA markup is stripped and the doubly escaped
        // ampersand ends up as a single &.
        assertEquals("Pluies record", titres.getJSONObject(0).getString("titre"));
        assertEquals("Ancien & titre", titres.getJSONObject(1).getString("titre"));
        assertEquals("https://n.example/2", titres.getJSONObject(0).getString("lien"));
    }

    @Test
    public void terminerAccueilStoresChosenShortcutsAndEndsOnboarding() throws Throwable {
        // Unknown shortcut ids such as inconnu are skipped, which leaves one tile for education.
        dj.action("terminerAccueil", "[\"education\",\"inconnu\"]");
        assertTrue(a.getSettings().getBoolean("accueilFait"));
        JSONArray acces = new JSONArray(a.getDataStore().accessStore.toList());
        assertEquals(1, acces.length());
        assertEquals("Éducation", acces.getJSONObject(0).getString("nom"));
        assertTrue(acces.getJSONObject(0).getString("url").startsWith("https://"));
        // Next start shows the home page instead of the onboarding.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // v01.html is the home page; MainActivityTest expects v02.html on a first start.
        assertEquals(MainActivityTest.UI + "v01.html", shadowOf(again.getUi()).getLastLoadedUrl());
    }
}
