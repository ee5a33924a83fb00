package com.veldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebMessageCompat;

import java.security.Security;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bridge.WebDataTask;
import app.webview.CredentialBridge;
import app.webview.JsBridge;
import app.webview.TrackerSet;

/** Password vault, settings, tracker and phishing protection, and clearing data, through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class VaultSettingsTest {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    JsBridge dj = new JsBridge(a);

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void djMdpMessageProposesSaveThenPasswordIsListedCopiedAndRemoved() throws Throwable {
        Security.addProvider(new ReadingAiTest.FakeAndroidKeyStore());
        try {
            a.loadUrlInTab("https://banque.tg/connexion", a.currentTab);
            WebView v = a.currentTab.webView;
            shadowOf(v).getWebViewClient().onPageFinished(v, "https://banque.tg/connexion");
            assertTrue(shadowOf(v).getLastEvaluatedJavascript().contains("DJMdp.postMessage"));
            WebDataTask canal = new WebDataTask(a.currentTab, new CredentialBridge(a, a.currentTab), 2);
            canal.onPostMessage(a.currentTab.webView, new WebMessageCompat("{\"identifiant\":\"awa\",\"motDePasse\":\"s3cret!\"}"),
                    Uri.parse("https://banque.tg"), true, null);
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            JSONObject compte = new JSONArray(dj.liste("motsDePasse")).getJSONObject(0);
            assertEquals("banque.tg", compte.getString("hote"));
            assertEquals("awa", compte.getString("identifiant"));
            assertFalse(compte.toString().contains("s3cret!"));
            dj.action("copierMotDePasse", compte.getString("id"));
            assertEquals("s3cret!", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            dj.retirer("motDePasse", compte.getString("id"));
            assertEquals("[]", dj.liste("motsDePasse"));
            // A private tab's pages are given no such script.
            dj.action("ongletPrive", "");
            a.loadUrlInTab("https://banque.tg/connexion", a.currentTab);
            WebView prive = a.currentTab.webView;
            shadowOf(prive).getWebViewClient().onPageFinished(prive, "https://banque.tg/connexion");
            assertNull(shadowOf(prive).getLastEvaluatedJavascript());
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void reglerStoresGlobalAndPerSiteSettings() throws Throwable {
        dj.regler("eco", "false");
        idle();
        assertFalse(a.getSettings().getBoolean("eco"));
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        dj.regler("site:images", "Toujours");
        assertEquals("Toujours", a.getSettings().getSiteJson("un.tg").getString("images"));
    }

    static WebResourceRequest requete(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void trackerListBlocksThirdPartyTrackersAndCountsThem() throws Throwable {
        for (int i = 0; i < 500 && a.trackers.traqueurs == TrackerSet.EMPTY; i++) Thread.sleep(10);
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        WebView v = a.currentTab.webView;
        WebViewClient client = shadowOf(v).getWebViewClient();
        assertNotNull(client.shouldInterceptRequest(v, requete("https://stats.g.doubleclick.net/p.js")));
        assertNull(client.shouldInterceptRequest(v, requete("https://un.tg/app.js")));
        assertEquals(1, a.currentTab.blockedTrackers);
        // Images "À la demande" are held back until the tab asks for them.
        assertNotNull(client.shouldInterceptRequest(v, requete("https://un.tg/photo.JPG")));
        assertEquals(1, new JSONObject(dj.liste("eco")).getInt("images"));
        dj.regler("site:protection", "false");
        assertNull(client.shouldInterceptRequest(v, requete("https://stats.g.doubleclick.net/p.js")));
    }

    @Test
    public void phishingHostShowsWarningUntilIgnored() throws Throwable {
        for (int i = 0; i < 500 && a.phishingDomains == TrackerSet.EMPTY; i++) Thread.sleep(10);
        a.loadUrlInTab("https://login.phishing.example/", a.currentTab);
        idle();
        String alerte = shadowOf(a.getUi()).getLastLoadedUrl();
        assertTrue(alerte, alerte.startsWith(MainActivityTest.UI + "v21.html?hote=login.phishing.example&source=liste"));
        dj.action("ignorerAlerte", "");
        assertEquals("https://login.phishing.example/", shadowOf(a.currentTab.webView).getLastLoadedUrl());
        // A link to it followed inside another tab's page is warned of too.
        dj.action("nouvelOnglet", "");
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        WebView v = a.currentTab.webView;
        assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, requete("https://login.phishing.example/")));
        idle();
        assertTrue(shadowOf(a.getUi()).getLastLoadedUrl().startsWith(MainActivityTest.UI + "v21.html?hote=login.phishing.example&source=liste"));
    }

    /** The device's per-app traffic counter, which Robolectric reports as unsupported. */
    @Implements(android.net.TrafficStats.class)
    public static class Traffic {
        static long rx = 1000;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }
    }

    @Test
    @Config(shadows = Traffic.class)
    public void dataReceivedIsCountedPerDayWhenAppStops() throws Throwable {
        Traffic.rx = 5000;
        a.onStop();
        JSONObject eco = new JSONObject(dj.liste("eco"));
        assertEquals(4000L, eco.getJSONArray("jours").getLong(6));
    }

    @Test
    public void effacerDonneesClearsHistory() throws Throwable {
        a.getDataStore().historyStore.add(new JSONObject().put("url", "https://un.tg/"));
        dj.action("effacerDonnees", "");
        assertEquals("[]", dj.liste("historique"));
    }
}
