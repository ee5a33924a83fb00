/*
 * Exercises bookmarks, quick-access tiles, history, saved pages, downloads, sharing and copying by
 * calling JsBridge the way page scripts would. Each test checks both the strings the bridge
 * returns and the activity's data store directly. JUnit builds a fresh instance for each test
 * method, so every test gets its own activity a and a bridge dj wrapping it. Pages are put into
 * tabs with loadUrlInTab. Page events are fired through the Robolectric WebView shadow, since
 * nothing is rendered.
 */
package com.veldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.webview.JsBridge;

/** Bookmarks, their import, quick access, history, saved pages and copying, through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {
    /**
     * Built through setup(), so the activity has been created, started and resumed before any test
     * line runs; the bridge below wraps this same instance.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    JsBridge dj = new JsBridge(a);

    @Test
    public void favoriAddRenameDeleteAndUndo() throws Throwable {
        // ajouterFavori takes no argument and bookmarks the current tab, so a page is loaded into
        // it first.
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        dj.action("ajouterFavori", "");
        JSONObject fav = new JSONArray(dj.liste("favoris")).getJSONObject(0);
        assertEquals("https://un.tg/", fav.getString("url"));
        String id = fav.getString("id");
        // Renaming by id trims the surrounding spaces: "  Un  " is stored as "Un".
        assertEquals("ok", dj.favoris("renommer", id, "  Un  "));
        assertEquals("Un", a.getDataStore().favoritesStore.toList().get(0).getString("titre"));
        // supprimer takes a JSON array of ids and reports how many bookmarks and folders went,
        // here one bookmark and no folder.
        assertEquals("{\"favoris\":1,\"dossiers\":0}", dj.favoris("supprimer", "[\"" + id + "\"]", ""));
        assertEquals("[]", dj.liste("favoris"));
        // The first undo restores the deleted bookmark; a second undo, with nothing left to
        // restore, answers "rien".
        assertEquals("ok", dj.favoris("annuler", "", ""));
        assertEquals(1, a.getDataStore().favoritesStore.toList().size());
        assertEquals("rien", dj.favoris("annuler", "", ""));
    }

    @Test
    public void importerFavorisReadsBookmarkFileOnce() throws Throwable {
        // The file holds three links: a titled one with an escaped ampersand, one whose anchor
        // text is only an empty tag, and a repeat of the first address.
        File f = new File(a.getCacheDir(), "favoris.html");
        Files.write(f.toPath(), ("<DL><DT><A HREF=\"https://a.tg/\" ADD_DATE=\"1\">A &amp; B</A>"
                + "<DT><A HREF=\"https://b.tg/\"><b></b></A><DT><A HREF=\"https://a.tg/\">A</A></DL>").getBytes(StandardCharsets.UTF_8));
        Intent choisi = new Intent().setData(Uri.fromFile(f));
        // Request code 8 carries the picked bookmark file; delivering the same file twice checks
        // that repeated links are not added again.
        a.onActivityResult(8, Activity.RESULT_OK, choisi);
        a.onActivityResult(8, Activity.RESULT_OK, choisi);
        JSONArray favs = new JSONArray(dj.liste("favoris"));
        // Two entries, not six: the duplicate address inside the file and the whole second import
        // are both dropped.
        assertEquals(2, favs.length());
        assertEquals("A & B", favs.getJSONObject(0).getString("titre"));
        // An anchor with no visible text gets its address as the title.
        assertEquals("https://b.tg/", favs.getJSONObject(1).getString("titre"));
    }

    @Test
    public void ajouterAccesRefusesBadAddressAndNinthTile() throws Throwable {
        // An empty url is refused before the tile limit comes into play.
        assertEquals("Adresse invalide", dj.action("ajouterAcces", "{\"url\":\"\"}"));
        for (int i = 0; i < 8; i++) assertEquals("ok", dj.action("ajouterAcces", "{\"url\":\"s" + i + ".tg\"}"));
        assertEquals("8 accès rapides au plus", dj.action("ajouterAcces", "{\"url\":\"s9.tg\"}"));
        // Index 0 holds s7, the last tile added, so new tiles go to the front of the list.
        assertEquals("https://s7.tg", a.getDataStore().accessStore.toList().get(0).getString("url"));
    }

    @Test
    public void historyKeepsVisitedPagesUntilCleared() throws Throwable {
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        WebView v = a.currentTab.webView;
        // The history entry appears after onPageFinished, so the test fires it through the
        // shadow's WebViewClient.
        shadowOf(v).getWebViewClient().onPageFinished(v, "https://un.tg/");
        assertEquals("https://un.tg/", new JSONArray(dj.liste("historique")).getJSONObject(0).getString("url"));
        // The "*" argument clears the whole history list.
        dj.retirer("historique", "*");
        assertEquals("[]", dj.liste("historique"));
    }

    @Test
    @Config(shadows = ReadingAiTest.RendererWebView.class)
    public void enregistrerPageThenReopenOfflineOrOnline() throws Throwable {
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        // The title is set by hand because no page is rendered to supply one; the saved entry
        // copies it.
        a.currentTab.title = "Un";
        // Under RendererWebView, saving writes a small archive into the hors-ligne folder under
        // the app's files directory.
        dj.action("enregistrerPage", "");
        JSONObject page = a.getDataStore().savedStore.toList().get(0);
        assertEquals("Un", page.getString("titre"));
        File mht = new File(page.getString("fichier"));
        assertTrue(mht.getParentFile().equals(new File(a.getFilesDir(), "hors-ligne")) && mht.length() > 0);
        // An entry whose file lies outside that folder; opening it leaves the tab on its current
        // page.
        a.getDataStore().savedStore.add(new JSONObject().put("id", "e2").put("fichier", "/etc/hosts").put("url", "https://deux.tg/"));
        dj.action("ouvrirEnregistree", "e2");
        assertEquals("https://un.tg/", shadowOf(a.currentTab.webView).getLastLoadedUrl());
        // Opening a saved page loads its local file URI, while the tab keeps the page's web
        // address in savedPageUrl.
        dj.action("ouvrirEnregistree", page.getString("id"));
        assertEquals(Uri.fromFile(mht).toString(), shadowOf(a.currentTab.webView).getLastLoadedUrl());
        assertEquals("https://un.tg/", a.currentTab.savedPageUrl);
        // Updating the saved page loads that remembered address again.
        dj.action("mettreAJourEnregistree", page.getString("id"));
        assertEquals("https://un.tg/", shadowOf(a.currentTab.webView).getLastLoadedUrl());
    }

    @Test
    public void downloadIsQueuedListedHttpOnlyAndOpened() throws Throwable {
        // Turns off the where-to-save prompt so the download is queued at once.
        dj.regler("demanderOu", "false");
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        WebView v = a.currentTab.webView;
        // The download's name is taken from the last path segment of its URL, here doc.pdf.
        shadowOf(v).getDownloadListener().onDownloadStart("https://un.tg/doc.pdf", "UA", null, "application/pdf", 10);
        JSONObject dl = new JSONArray(dj.liste("telechargements")).getJSONObject(0);
        assertEquals("doc.pdf", dl.getString("nom"));
        assertEquals("Documents/VISIONNEUSE", a.getDataStore().downloadsStore.toList().get(0).getString("dossier"));
        // A blob: address is not queued: the count stays at one.
        shadowOf(v).getDownloadListener().onDownloadStart("blob:https://un.tg/1", "UA", null, "application/pdf", 10);
        assertEquals(1, a.getDataStore().downloadsStore.toList().size());
        // An entry marked local with a content URI is opened through a view intent that carries
        // that URI and its stored type.
        a.getDataStore().downloadsStore.add(new JSONObject().put("id", "d1").put("local", true).put("uri", "content://docs/1").put("type", "text/markdown"));
        dj.action("ouvrirTelechargement", "d1");
        Intent vue = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("content://docs/1"), vue.getData());
        assertEquals("text/markdown", vue.getType());
    }

    @Test
    public void copierAndPartagerHandTextOn() throws Throwable {
        dj.action("partager", "https://un.tg/");
        // Drains the main looper so anything partager queued there has run before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent choix = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        // The shared text sits in the chooser's wrapped intent as EXTRA_TEXT.
        assertEquals("https://un.tg/", ((Intent) choix.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        dj.action("copier", "https://un.tg/");
        // copier puts the text on the system clipboard, read back here through the
        // ClipboardManager service.
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().equals("https://un.tg/"));
    }
}
