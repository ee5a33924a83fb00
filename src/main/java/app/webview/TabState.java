/*
 * Holds the per-tab data that the WebView clients and the activity read and write: the tab's
 * WebView, its page title and progress, blocked-request counts, lock and image flags, and URLs. Only id
 * and incognito are fixed at construction, and title starts empty rather than null.
 */
package app.webview;

import android.webkit.WebView;

/** Un onglet : son propre WebView et son état. */
    public final class TabState {
        public final long id;
        public WebView webView;

        public String title;

        public int progress;

        public volatile long savedBytes;
        public String thumbnail;
        /** true = navigation privée : les icônes du site ne sont pas conservées. */
        public final boolean incognito;
        public volatile int hiddenImages;
        public volatile int blockedTrackers;
        /** Adresse d'origine d'une page enregistrée, prioritaire sur l'url dans getLabel(). */
        public String savedPageUrl;
        public boolean locked;

        public boolean showImages;
        public String allowedHost;
        public String url;

        public TabState(long id, boolean incognito) {
            this.id = id;
            this.incognito = incognito;
            this.title = "";
        }

        /** Nom affiché : adresse de la page enregistrée, sinon url. */
        public final String getLabel() {
            String savedUrl = this.savedPageUrl;
            // Falls back to url, which may itself be null, when no saved-page address is set; the page
            // title is not used here.
            return savedUrl == null ? this.url : savedUrl;
        }
    }
