/*
 * Holds the per-tab data that the WebView clients and the activity read and write: the tab's
 * WebView, its page title and progress, history position, lock and pin flags, and URLs. Only id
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
        public volatile int historySize;
        public volatile int historyIndex;
        /** Titre personnalisé, prioritaire sur l'url dans getLabel(). */
        public String customTitle;
        public boolean locked;

        public boolean pinned;
        public String homeUrl;
        public String url;

        public TabState(long id, boolean incognito) {
            this.id = id;
            this.incognito = incognito;
            this.title = "";
        }

        /** Nom affiché : titre personnalisé, sinon url. */
        public final String getLabel() {
            String pageTitle = this.customTitle;
            // Falls back to url, which may itself be null, when no custom title is set; the page
            // title is not used here.
            return pageTitle == null ? this.url : pageTitle;
        }
    }
