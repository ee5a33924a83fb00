/*
 * Exercises user scripts and modules through bridge action calls and the activity's
 * modules.repository. Scripts are sent as JSON with a domain, an empty name and the code. One test
 * expects a saved script to be evaluated once a page on its site reaches full progress and then
 * switched off; the others check the messages returned for refused input.
 */
package com.veldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.webview.JsBridge;

/** User scripts and the signed modules, through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    JsBridge dj = new JsBridge(a);

    /**
     * Builds the JSON that ajouterScript takes; the name is left empty in every case here.
     */
    static String script(String domaine, String code) throws Exception {
        return new JSONObject().put("domaine", domaine).put("nom", "").put("code", code).toString();
    }

    @Test
    public void ajouterScriptRunsOnItsSiteAndCanBeSwitchedOff() throws Throwable {
        assertEquals("ok", dj.action("ajouterScript", script("un.tg", "document.title='marqué'")));
        // The id is only known after saving, so it is read back from the repository to switch the
        // script off later.
        String id = a.modules.repository.load().get(0).id;
        a.loadUrlInTab("https://un.tg/page", a.currentTab);
        WebView v = a.currentTab.webView;
        // Reporting progress 100 is what the test expects to trigger the script, and the
        // half-second idleFor lets delayed posts run before the check.
        shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(v).getLastEvaluatedJavascript().contains("document.title='marqué'"));
        assertEquals("ok", dj.action("scriptPerso", "{\"id\":\"" + id + "\",\"actif\":false}"));
        assertFalse(a.modules.repository.load().get(0).enabled);
    }

    @Test
    public void ajouterScriptRefusesSeveralSitesEmptyOversizedAndTwentyFirst() throws Throwable {
        assertEquals("Indiquez un seul site, par exemple exemple.tg", dj.action("ajouterScript", script("a.tg b.tg", "x()")));
        assertEquals("Le script est vide", dj.action("ajouterScript", script("a.tg", " ")));
        // 16385 characters is one past 16 × 1024 = 16384, so anything longer than 16384 is
        // expected to be refused.
        assertEquals("Script trop long : 16 Ko au plus", dj.action("ajouterScript", script("a.tg", "x".repeat(16385))));
        // Twenty valid scripts reach the limit, so the twenty-first is refused.
        for (int i = 0; i < 20; i++) assertEquals("ok", dj.action("ajouterScript", script("a.tg", "x" + i + "()")));
        assertEquals("20 scripts personnels au plus", dj.action("ajouterScript", script("a.tg", "y()")));
    }

    @Test
    public void moduleWithoutVerifiedSignatureIsRefused() throws Throwable {
        // Enabling and disabling both get the same refusal, for either id.
        assertEquals("Module refusé : empreinte non vérifiée", dj.action("module", "{\"id\":\"sombre\",\"actif\":true}"));
        assertEquals("Module refusé : empreinte non vérifiée", dj.action("module", "{\"id\":\"inconnu\",\"actif\":false}"));
    }
}
