/*
 * Drives navigation through JsBridge calls and the activity's entry points, then checks the URL
 * that the current tab's WebView shadow last loaded. The controller c is kept so a test can pause
 * and stop the activity and then build a second one to see what was persisted. Bridge calls whose
 * work lands on the main thread are followed by idle(), which runs the main looper's queued tasks
 * before the assertion reads the loaded URL.
 */
package com.veldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.webview.JsBridge;
import app.webview.TabState;

/** Tabs, typed addresses and searches, find in page, back key and the intents, through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    JsBridge dj = new JsBridge(a);

    /**
     * Runs every task waiting on the main looper, so any posted navigation has happened.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last URL handed to the current tab's WebView, as recorded by Robolectric.
     */
    String shown() {
        return shadowOf(a.currentTab.webView).getLastLoadedUrl();
    }

    @Test
    public void rechercheOpensAddressOrSearchWithChosenEngine() throws Throwable {
        dj.recherche("exemple.tg", false);
        idle();
        assertEquals("https://exemple.tg", shown());
        dj.regler("moteur", "qwant");
        // Text with spaces becomes a search with the chosen engine: spaces turn into + and
        // accented letters are percent-encoded in UTF-8, for example à becomes %C3%A0.
        dj.recherche("pluie à Lomé", false);
        idle();
        assertEquals("https://lite.qwant.com/?q=pluie+%C3%A0+Lom%C3%A9", shown());
        // Eco mode is on by default: the light search page. Back key in a page with no history shows the tab's address, not an exit.
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
    }

    @Test
    public void tabsOpenChooseCloseAndSurviveRestart() throws Throwable {
        // A blank tab, then the chosen one, then another: only the last two are saved.
        dj.action("nouvelOnglet", "");
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        TabState first = a.currentTab;
        dj.action("nouvelOnglet", "");
        a.loadUrlInTab("https://deux.tg/", a.currentTab);
        // Three tabs: the initial one plus the two opened with nouvelOnglet.
        assertEquals(3, a.tabs.size());
        // ongletPrive opens a new tab marked incognito and makes it current.
        dj.action("ongletPrive", "");
        TabState prive = a.currentTab;
        assertTrue(prive.incognito);
        dj.action("choisirOnglet", String.valueOf(first.id));
        assertEquals(first, a.currentTab);
        // Closing the private tab by its id brings the count back to three.
        dj.retirer("onglet", String.valueOf(prive.id));
        assertEquals(3, a.tabs.size());
        c.pause().stop();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://un.tg/", shadowOf(b.currentTab.webView).getLastLoadedUrl());
    }

    @Test
    public void privateTabStaysOnUnlockAndClosesWhenRefused() throws Throwable {
        dj.action("ongletPrive", "");
        // Request code 7 carries the unlock result: success keeps the private tab, and
        // cancellation removes every incognito tab.
        a.onActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(a.currentTab.incognito);
        a.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertTrue(a.tabs.stream().noneMatch(t -> t.incognito));
    }

    @Test
    public void reessayerReloadsPageAfterErrorWhenNetworkReturns() throws Throwable {
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        // Shows the v10.html screen in the UI view; reessayer then hides that view.
        dj.action("ecran", "v10.html");
        dj.action("reessayer", "");
        assertEquals(View.GONE, a.getUi().getVisibility());
        // Moves the tab off its page so the later reload can be seen.
        a.currentTab.webView.loadUrl("about:blank");
        // With deferredLaunch set, the network-available callback reloads the tab's page and
        // clears the flag; idleFor advances the main looper clock by one second so a delayed
        // reload can run.
        a.deferredLaunch = true;
        new app.webview.NetworkReadyCallback(a).onAvailable(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("https://un.tg/", shown());
        assertFalse(a.deferredLaunch);
    }

    @Test
    public void chercherDansPageShowsFindBar() throws Throwable {
        a.loadUrlInTab("https://un.tg/", a.currentTab);
        dj.action("chercherDansPage", "");
        // trouver is the find bar view.
        assertEquals(View.VISIBLE, a.trouver.getVisibility());
    }

    @Test
    public void intentsViewSendAndWebSearchOpenTheirText() {
        // Each row holds the action, the extra key (null means the URL goes in the data instead)
        // and the expected URL.
        String[][] cas = {{Intent.ACTION_VIEW, null, "https://vu.tg/"}, {Intent.ACTION_SEND, Intent.EXTRA_TEXT, "https://partage.tg/"},
                {Intent.ACTION_WEB_SEARCH, "query", "https://recherche.tg/"}};
        for (String[] k : cas) {
            Intent i = new Intent(k[0]);
            if (k[1] == null) i.setData(Uri.parse(k[2])); else i.putExtra(k[1], k[2]);
            // Each intent is passed straight to onNewIntent, and its text is loaded in the current
            // tab.
            a.onNewIntent(i);
            assertEquals(k[2], shown());
        }
    }
}
