/*
 * Drives reading aloud, exports and the AI summary through JsBridge.action. Each of these actions
 * evaluates JavaScript in the page WebView, and repondre answers that call's callback with JSON,
 * as the page script would. Speech goes to a TextToSpeech read through its Robolectric shadow.
 * Exports are written into a stream registered with the content resolver and end up as a downloads
 * entry. The summary request goes to a local HTTPS chat-completions server. Robolectric has no
 * WebView renderer and no Android key store, so the file supplies a WebView shadow for archives
 * and printing and an in-memory key-store provider.
 */
package com.veldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import app.webview.JsBridge;

/** Reading mode aloud, Markdown export and the AI page summary, driven through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class ReadingAiTest {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    JsBridge dj = new JsBridge(a);
    /**
     * The extracted page as the page script returns it: a title, a URL and blocks typed p, li or
     * img, with text in x and the image address in src.
     */
    static final String PAGE = "{\"titre\":\"La pluie\",\"url\":\"https://exemple.fr/a\",\"blocs\":["
            + "{\"t\":\"p\",\"x\":\"Il pleut sur Lomé. Les rues sont inondées.\"},{\"t\":\"li\",\"x\":\"Écoles fermées\"},"
            + "{\"t\":\"img\",\"x\":\"Rue\",\"src\":\"https://exemple.fr/r.jpg\"}]}";

    /**
     * Gives the current tab a loaded page. Not through dj.ouvrir: createTabView's
     * setAlgorithmicDarkeningAllowed throws under Robolectric (no WebView APK features).
     */
    WebView ouvrirPage() {
        // Sets only what the bridge reads: the tab's url and a new WebView whose
        // evaluateJavascript calls the shadow records.
        a.currentTab.url = "https://exemple.fr/a";
        return a.currentTab.webView = new WebView(a);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the page's last evaluateJavascript call with json, encoded as WebView does. */
    static void repondre(WebView page, String json) {
        // WebView hands results to the callback as a JSON value, so the JSON text is quoted as a
        // string; idle then runs whatever the bridge posted to the main thread.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
        idle();
    }

    /** Exports the extracted page json as format into fichier; returns the saved-file entry. */
    JSONObject exporter(String format, String json, ByteArrayOutputStream fichier) throws Throwable {
        // Robolectric has no MediaStore: the first insert gets id 1, whose stream the test holds.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "1"), fichier);
        WebView page = ouvrirPage();
        dj.action("enregistrerSous", format);
        repondre(page, json);
        // Waits up to about five seconds (500 rounds of 10 ms) for the export to add its downloads
        // entry.
        for (int i = 0; i < 500 && a.getDataStore().downloadsStore.toList().isEmpty(); i++) { Thread.sleep(10); idle(); }
        return a.getDataStore().downloadsStore.toList().get(0);
    }

    @Test
    public void lectureReadsArticleAloudAndStops() throws Throwable {
        WebView page = ouvrirPage();
        dj.action("lecture", "");
        // Answering with the extracted article shows the reading screen v17.html.
        repondre(page, "{\"titre\":\"La pluie\",\"paragraphes\":[\"Il pleut sur Lomé.\",\"Les rues sont inondées.\"],\"mots\":8}");
        assertEquals(MainActivityTest.UI + "v17.html", shadowOf(a.getUi()).getLastLoadedUrl());
        dj.action("lireAVoixHaute", "");
        ShadowTextToSpeech voix = shadowOf(a.tts);
        // Nothing is spoken until the engine reports ready, so the test fires onInit with SUCCESS
        // itself.
        voix.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Spoken text is the title followed by a period, then the paragraphs separated by spaces.
        assertEquals("La pluie. Il pleut sur Lomé. Les rues sont inondées.", voix.getLastSpokenText());
        dj.action("arreterLecture", "");
        assertTrue(voix.isStopped());
    }

    @Test
    public void enregistrerSousMdSavesMarkdownToDocuments() throws Throwable {
        ByteArrayOutputStream fichier = new ByteArrayOutputStream();
        JSONObject entree = exporter("md", PAGE, fichier);
        // The file name is the page title plus the format's extension.
        assertEquals("La pluie.md", entree.getString("nom"));
        assertEquals("text/markdown", entree.getString("type"));
        assertEquals("Documents/FOLIOVIEW", entree.getString("dossier"));
        String md = fichier.toString("UTF-8");
        // The Markdown starts with a front matter block that holds the title and the source.
        assertTrue(md, md.startsWith("---\ntitle: \"La pluie\"\nsource: \"https://exemple.fr/a\"\n"));
        // After a heading and a source line, each block maps to Markdown with blank lines between:
        // p as a paragraph, li as a - item, img as ![alt](src).
        assertTrue(md, md.endsWith("# La pluie\n\nSource: <https://exemple.fr/a>\n\nIl pleut sur Lomé. Les rues sont inondées.\n\n- Écoles fermées\n\n![Rue](https://exemple.fr/r.jpg)\n"));
    }

    @Test
    public void enregistrerSousDocxSavesWordDocument() throws Throwable {
        ByteArrayOutputStream fichier = new ByteArrayOutputStream();
        // The page's image is given inline as a data: URL; only the text is checked below.
        assertEquals("La pluie.docx", exporter("docx", PAGE.replace("https://exemple.fr/r.jpg", "data:image/png;base64,AA"), fichier).getString("nom"));
        // A .docx file is a zip archive, and its body text is in word/document.xml.
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(fichier.toByteArray()));
        String doc = "";
        for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; )
            if (e.getName().equals("word/document.xml")) doc = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(doc, doc.contains("Il pleut sur Lomé. Les rues sont inondées.") && doc.contains("Écoles fermées"));
    }

    @Test
    @Config(shadows = RendererWebView.class)
    public void enregistrerSousPdfPrintsPageToDocuments() throws Throwable {
        ByteArrayOutputStream fichier = new ByteArrayOutputStream();
        // RendererWebView's print adapter writes the bytes that the export saves under the .pdf
        // name.
        assertEquals("La pluie.pdf", exporter("pdf", PAGE, fichier).getString("nom"));
        assertTrue(fichier.toString("UTF-8").startsWith("%PDF-"));
    }

    /** Stand-in for the WebView renderer, which Robolectric lacks: prints one empty PDF page, archives the page's URL. */
    @Implements(WebView.class)
    public static class RendererWebView extends ShadowWebView {
        @Implementation
        protected void saveWebArchive(String path, boolean autoname, android.webkit.ValueCallback<String> done) {
            try {
                java.nio.file.Files.write(java.nio.file.Paths.get(path), ("MIME-Version: 1.0\nContent-Location: " + getLastLoadedUrl() + "\n").getBytes(StandardCharsets.UTF_8));
                done.onReceiveValue(path);
            } catch (java.io.IOException e) {
                done.onReceiveValue(null);
            }
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback cb, Bundle b) {
                    // true reports the layout as changed.
                    cb.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal c, WriteResultCallback cb) {
                    // Writes to the descriptor the caller provides; a failure is reported through
                    // onWriteFailed with the IO message.
                    try (OutputStream o = new java.io.FileOutputStream(out.getFileDescriptor())) {
                        o.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
                        cb.onWriteFinished(pages);
                    } catch (java.io.IOException e) {
                        cb.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    @Test
    public void resumerAsksOpenAiCompatibleServerOfPersoProvider() throws Throwable {
        // Throwaway TLS certificate for 127.0.0.1 (the app accepts https addresses only).
        File ks = File.createTempFile("tls", ".p12");
        // The temp file is deleted so that keytool creates a new keystore at that path rather than
        // reading an empty file.
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-alias", "t").start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        // The same keystore serves as both key store and trust store, so client connections accept
        // the server's own certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLSocketFactory avant = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The previous default factory is saved and put back in finally, because this default is
        // shared by every HttpsURLConnection in the JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Holds the Authorization header and the body of the last request received.
        String[] requete = new String[2];
        // Port 0 lets the system pick a free port, which is read back below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/chat/completions", x -> {
            requete[0] = x.getRequestHeaders().getFirst("Authorization");
            requete[1] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The answer content has a leading and a trailing space; the stored summary comes back
            // trimmed.
            byte[] b = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\" Il pleut.\\n- Écoles fermées \"}}]}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // Registers the in-memory provider so code asking for the AndroidKeyStore provider finds
        // one; it is removed in finally.
        Security.addProvider(new FakeAndroidKeyStore());
        try {
            // The provider address ends in /v1/, and the request arrives at chat/completions under
            // it.
            String adresse = "https://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
            // fournisseur perso selects a server given by address; the key is then sent as a
            // Bearer token.
            assertEquals("Réglages enregistrés", dj.action("reglerIa",
                    new JSONObject().put("fournisseur", "perso").put("adresse", adresse).put("modele", "m1").put("cle", "sk-1").toString()));
            WebView page = ouvrirPage();
            dj.action("resumer", "");
            repondre(page, PAGE);
            assertEquals(MainActivityTest.UI + "resume.html", shadowOf(a.getUi()).getLastLoadedUrl());
            // summaryState stays cours while the request runs; polls for up to about five seconds.
            for (int i = 0; i < 500 && a.summaryState.getString("etat").equals("cours"); i++) Thread.sleep(10);
            assertEquals("fini", a.summaryState.getString("etat"));
            assertEquals("Il pleut.\n- Écoles fermées", a.summaryState.getString("texte"));
            assertEquals("Bearer sk-1", requete[0]);
            JSONObject corps = new JSONObject(requete[1]);
            assertEquals("m1", corps.getString("model"));
            // The second message ends with the text blocks, one per line, after Page text:; the
            // img block adds no line.
            assertTrue(corps.getJSONArray("messages").getJSONObject(1).getString("content")
                    .endsWith("Page text:\nIl pleut sur Lomé. Les rues sont inondées.\nÉcoles fermées"));

            // Without a key, no request is sent and the page is told to add one.
            dj.action("effacerCleIa", "");
            // Reset so that any request sent after this would show up.
            requete[0] = null;
            dj.action("resumer", "");
            repondre(page, PAGE);
            for (int i = 0; i < 500 && a.summaryState.getString("etat").equals("cours"); i++) Thread.sleep(10);
            assertEquals("erreur", a.summaryState.getString("etat"));
            assertTrue(a.summaryState.getString("message").startsWith("Ajoutez d'abord votre clé"));
            // Still null, so no request reached the server.
            assertEquals(null, requete[0]);
        } finally {
            // Removed by the name it was registered under.
            Security.removeProvider("AndroidKeyStore");
            HttpsURLConnection.setDefaultSSLSocketFactory(avant);
            server.stop(0);
        }
    }

    /** In-memory "AndroidKeyStore" (Robolectric has none): AES keys generated by alias, kept in KEYS. */
    public static final class FakeAndroidKeyStore extends Provider {
        /**
         * Static map shared by Gen and Store, so a generated key can be read back through the
         * KeyStore; it lasts for the JVM until removed.
         */
        static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

        public FakeAndroidKeyStore() {
            // Named AndroidKeyStore so getInstance calls that give that provider name resolve
            // here.
            super("AndroidKeyStore", "1", "test");
            // Maps each service type to a nested class by class name, which the JCA instantiates
            // by reflection.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Gen.class.getName());
        }

        public static final class Gen extends KeyGeneratorSpi {
            String alias;
            protected void engineInit(SecureRandom r) {}
            protected void engineInit(int n, SecureRandom r) {}
            /**
             * Only the parameter-spec form records the alias, taken from KeyGenParameterSpec; the
             * other init forms leave it null.
             */
            protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { alias = ((KeyGenParameterSpec) p).getKeystoreAlias(); }
            /**
             * Makes a random 256-bit AES key and stores it under the alias given at init.
             */
            protected SecretKey engineGenerateKey() {
                byte[] b = new byte[32];
                new SecureRandom().nextBytes(b);
                SecretKey k = new SecretKeySpec(b, "AES");
                KEYS.put(alias, k);
                return k;
            }
        }

        public static final class Store extends KeyStoreSpi {
            /**
             * Lookups read KEYS; an unknown alias yields null.
             */
            public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) { return KEYS.containsKey(a) ? new KeyStore.SecretKeyEntry(KEYS.get(a)) : null; }
            public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
            public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
            public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            public int engineSize() { return KEYS.size(); }
            /**
             * Loading does nothing: the map is the whole store.
             */
            public void engineLoad(InputStream in, char[] p) {}
            public void engineDeleteEntry(String a) { KEYS.remove(a); }
            public Certificate[] engineGetCertificateChain(String a) { return null; }
            public Certificate engineGetCertificate(String a) { return null; }
            public Date engineGetCreationDate(String a) { return null; }
            /**
             * Importing keys or certificates is not supported; keys exist only when Gen generates
             * them.
             */
            public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
            public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
            public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
            public boolean engineIsCertificateEntry(String a) { return false; }
            public String engineGetCertificateAlias(Certificate c) { return null; }
            public void engineStore(OutputStream out, char[] p) { throw new UnsupportedOperationException(); }
        }
    }
}
