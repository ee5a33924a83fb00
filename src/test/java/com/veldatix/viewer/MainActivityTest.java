/*
 * Starts MainActivity once and checks the two WebViews it builds, the toolbar and the UI page,
 * each exposing a JsBridge under the name DJ. It also checks the single initial tab and the
 * first-start page, and that the one network callback registered with ConnectivityManager is gone
 * after destroy.
 */
package com.veldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.webview.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base URL under which the WebViews load the bundled ui assets; other tests reuse it.
     */
    static final String UI = "https://appassets.androidplatform.net/assets/ui/";

    @Test
    public void startBuildsToolbarContentTabAndBridge() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(UI + "barre.html", shadowOf(activity.getBarre()).getLastLoadedUrl());
        assertTrue(shadowOf(activity.getBarre()).getJavascriptInterface("DJ") instanceof JsBridge);
        assertTrue(shadowOf(activity.getUi()).getJavascriptInterface("DJ") instanceof JsBridge);
        assertNotNull(activity.currentTab);
        assertEquals(1, activity.tabs.size());
        // First start: the onboarding page is shown.
        assertEquals(UI + "v02.html", shadowOf(activity.getUi()).getLastLoadedUrl());
        // The network callback holding the activity goes with it.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) activity.getSystemService("connectivity");
        // Exactly one callback is registered while the activity lives.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        controller.destroy();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }
}
