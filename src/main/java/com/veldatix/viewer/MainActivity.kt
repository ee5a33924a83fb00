/*
 * Hosts the whole browser screen in one activity. A root frame stacks the tab WebViews, a WebView
 * toolbar, an in-page find bar, a WebView for the app's own asset pages and an opaque veil. Tabs
 * live in the tabs list, and currentTab points at the one shown. onCreate builds the settings
 * store before anything else, restores saved tab URLs, and shows either a first-run page or the
 * home page. Page loads go through loadUrlInTab, and updateToolbar pushes a JSON state object to
 * the toolbar page after each change. onStop saves tabs and the received-bytes counter, onStart
 * can demand device credentials for a private tab, and onDestroy erases data according to the
 * erase setting.
 */
package com.veldatix.viewer

import android.app.Activity
import android.app.KeyguardManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import app.ai.AiStore
import app.core.ActivityRef

import app.webview.ActionDispatcher
import app.webview.ActionRunnable
import app.webview.ActivityCommand
import app.webview.ActivityRunnable
import app.webview.AllHosts
import app.webview.HtmlPatterns
import app.webview.BrowserChromeClient
import app.webview.ClickAction
import app.webview.Countries
import app.webview.CredentialBridge
import app.webview.DataStores
import app.webview.DownloadStartListener
import app.webview.EditorActionListener
import app.webview.JsonFilter
import app.webview.FindInPageWatcher
import app.webview.HomeCache
import app.webview.JsBridge
import app.webview.MediaTypes
import app.webview.NetworkReadyCallback
import app.webview.PageAction
import app.webview.ParsedPageCallback
import app.webview.PreferenceStore
import app.webview.ScriptManager
import app.webview.ScriptResultCallback
import app.webview.SecureVault
import app.webview.Settings
import app.webview.SiteOptions
import app.webview.SpeechInitListener
import app.webview.TabState
import app.webview.TaskRunner
import app.webview.TrackerSet
import app.webview.TrackingWebViewClient
import app.webview.UrlUtils

import app.bridge.DispatchingFunction
import app.bridge.WebDataTask

import app.util.IoUtils

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * Written and read from more than one thread, so it is marked volatile; nothing in this class
     * reads it.
     */
    @Volatile
    @JvmField
    var summaryState: JSONObject? = null
    /**
     * Created lazily by speakArticle on first use, reused for later readings, and shut down in
     * onDestroy.
     */
    @JvmField
    var tts: TextToSpeech? = null
    @JvmField
    var pendingLock = false
    /**
     * Stays 0 until the first onStop, so onStart skips the private-tab lock on the very first
     * start of the activity.
     */
    var lastStopMillis = 0L
    @JvmField
    var deferredLaunch = false

    lateinit var reglages: Settings
    lateinit var donnees: DataStores
    lateinit var coffre: SecureVault
    lateinit var ia: AiStore
    lateinit var compteur: Settings // compteur des octets reçus par jour
    @Volatile
    @JvmField
    var trackers: MediaTypes? = null
    lateinit var telechargements: ActivityRef
    lateinit var modules: ScriptManager
    lateinit var accueil: HomeCache

    @JvmField
    var favoritesBackup: ArrayList<Any?>? = null

    // Les mêmes objets sous les noms qu'emploient les appelants.
    val settings: Settings get() = reglages
    val dataStore: DataStores get() = donnees
    val vault: SecureVault get() = coffre
    val aiStore: AiStore get() = ia
    val downloads: ActivityRef get() = telechargements
    val home: HomeCache get() = accueil
    val counter: Settings get() = compteur

    // Aucun compte connecté (pas de service de connexion) : drapeau « compte » de l'accueil.
    fun hasAccount(): Any = false

    /**
     * Root frame. Children are added in onCreate in z-order: contenu at the bottom, then barre,
     * trouver, ui and finally voile, so the veil covers everything when it is visible.
     */
    lateinit var racine: FrameLayout
    /**
     * Holds one WebView per tab that has been loaded; only the current tab's view is VISIBLE, and
     * the others are GONE and paused.
     */
    lateinit var contenu: FrameLayout
    lateinit var barre: WebView
    /**
     * WebView for the app's asset pages (home, first-run and others). It sits above the tabs, so
     * making it VISIBLE hides the tab page, and GONE reveals it.
     */
    lateinit var ui: WebView
    /**
     * Registered in onCreate and unregistered in onDestroy; it is created once with the activity
     * so both calls use the same instance.
     */
    val networkCallback = NetworkReadyCallback(this)
    lateinit var trouver: LinearLayout
    lateinit var trouverChamp: EditText
    lateinit var trouverCompte: TextView
    /**
     * Opaque clickable view shown while the device-credential screen is up, so private-tab content
     * is never visible or touchable before unlocking.
     */
    lateinit var voile: View

    /**
     * Null only before onCreate picks a tab and briefly inside closeTab when the last tab is
     * closed; newTab immediately sets it again.
     */
    @JvmField
    var currentTab: TabState? = null
    /**
     * Toolbar height in dp; 0 or less makes layoutBars fall back to 112 dp.
     */
    @JvmField
    var barHeight = 0
    /**
     * Time of the last Back press that showed the exit notice; goBackOrExit exits when the next
     * press comes within 2500 ms of it.
     */
    var lastBackPress = 0L
    /**
     * Baseline for trackDataUsage. It is taken in onCreate and moved forward after every reading,
     * so each reading only adds the bytes received since the previous one.
     */
    var lastRxBytes = 0L
    /**
     * Read by speakArticle, which uses its "titre" string and "paragraphes" array.
     */
    @JvmField
    var articleJson: JSONObject? = null

    /**
     * Starts empty, so warnOfPhishing flags nothing until a populated set is assigned. It is
     * volatile so a set swapped in from another thread is seen by the UI thread.
     */
    @Volatile
    @JvmField
    var phishingDomains: TrackerSet = TrackerSet.EMPTY
    /**
     * Ordered tab list. closeTab uses the order to pick the neighbour to show, and saveTabs stores
     * positions in this order, without private tabs.
     */
    @JvmField
    val tabs = ArrayList<TabState>()
    /**
     * Tab ids only grow during a run and are never reused; the counter restarts at 1 on every
     * launch, including for restored tabs.
     */
    @JvmField
    var nextTabId = 1L
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Rebuilt by applyWebSettings from the bloqueur, images, videos and eco settings; the value
     * here applies until that first runs.
     */
    @Volatile
    @JvmField
    var webPrefs: SiteOptions = SiteOptions(true, "À la demande", "Basse définition", true, false, true)
    val deferredValue = lazy(TaskRunner(4, this))

    companion object {
        @JvmField
        val supportedLangs = setOf("fr", "en", "ar", "sw", "pt")

        @JvmStatic
        fun newTab(activity: MainActivity): TabState {
            // The new tab becomes current through switchTab, which pauses and hides the previous
            // tab's view; the home page is then shown over the empty tab.
            val tab = TabState(activity.nextTabId++, false)
            activity.tabs.add(tab)
            activity.switchTab(tab)
            activity.showHomePage()
            return tab
        }

        // Vignette de la page en JPEG, sous forme d'URL data:
        @JvmStatic
        fun captureThumbnail(view: WebView, width: Int): String? {
            // Scales the view to the requested width and caps the height at twice the width.
            // Example: width 240 and a 1080x2400 view give scale 0.222 and a height of 533, capped
            // to 480, so the bitmap is 240x480. A view not yet laid out returns null, and any
            // failure is caught and also gives null.
            return runCatching {
                if (view.width <= 0 || view.height <= 0) return null
                val scale = width.toFloat() / view.width
                val scaledHeight = (view.height * scale).toInt()
                val maxHeight = width * 2
                val bitmap = Bitmap.createBitmap(width, if (scaledHeight > maxHeight) maxHeight else scaledHeight, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                canvas.scale(scale, scale)
                view.draw(canvas)
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream)
                bitmap.recycle()
                "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            }.getOrNull()
        }

        // A null currentTab makes loadUrlInTab create a new tab first.
        @JvmStatic
        fun loadInCurrentTab(activity: MainActivity, url: String) {
            activity.loadUrlInTab(url, activity.currentTab)
        }

        // Builds a text-glyph button for the find bar: 20sp text with padding in dp, a content
        // description for accessibility, and the action wrapped in a click listener.
        @JvmStatic
        fun makeButton(activity: MainActivity, text: String, description: String, action: () -> Any?): TextView {
            val view = TextView(activity)
            view.text = text
            view.textSize = 20.0f
            view.setPadding(activity.dpToPx(10), activity.dpToPx(4), activity.dpToPx(10), activity.dpToPx(4))
            view.contentDescription = description
            view.setTextColor(Color.parseColor("#042554"))
            view.setOnClickListener(ClickAction(action))
            return view
        }
    }

    /**
     * The locale must be applied here, before the activity's resources exist, which is why the
     * preferences are read directly rather than through reglages. An empty "lang" keeps the system
     * locale.
     */
    override fun attachBaseContext(base: Context) {
        val sharedPreferences = base.getSharedPreferences("reglages", Context.MODE_PRIVATE)
        val lang = sharedPreferences.getString("lang", "") ?: ""
        if (lang.length == 0) {
            super.attachBaseContext(base)
            return
        }
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale(lang))
        super.attachBaseContext(base.createConfigurationContext(configuration))
    }

    /**
     * The content frame gets a margin equal to the toolbar height on the toolbar's side, so pages
     * are never drawn under it. Example: barHeight 0 on a 2.0 density screen gives 112 dp = 224
     * px, used both as the toolbar height and as the content margin.
     */
    fun layoutBars() {
        // Barre d'actions en bas ou en haut selon le réglage « barreBas ».
        val enBas = reglages.getBoolean("barreBas")
        val height = barHeight
        val barPx = dpToPx(if (height <= 0) 112 else height)
        barre.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barPx, if (enBas) Gravity.BOTTOM else Gravity.TOP))
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (enBas) params.bottomMargin = barPx else params.topMargin = barPx
        contenu.setLayoutParams(params)
        // La barre de recherche se place du côté opposé à la barre d'actions.
        trouver.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60), if (enBas) Gravity.TOP else Gravity.BOTTOM))
    }

    /**
     * Loads an asset page from the ui folder under the fixed https origin, makes the layer visible
     * over the tab, and closes the keyboard left open by the address field.
     */
    fun loadUiPage(page: String) {
        ui.visibility = View.VISIBLE
        ui.loadUrl("https://appassets.androidplatform.net/assets/ui/" + page)
        hideKeyboard()
    }

    /**
     * reglages is created before setTheme, because isDarkTheme reads it, and setTheme must run
     * before super.onCreate so the chosen theme takes effect.
     */
    override fun onCreate(bundle: Bundle?) {
        reglages = Settings(this)
        val dark = isDarkTheme()
        setTheme(if (dark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(bundle)
        donnees = DataStores(filesDir)
        // A country is chosen only once, while "pays" is empty. The order is the network's
        // country, then the SIM's, then the device locale, and finally the first entry of
        // Countries.
        if (reglages.getString("pays").length == 0) {
            val manager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val networkIso = manager?.networkCountryIso
            val simIso = manager?.simCountryIso
            val country = Locale.getDefault().country
            val found = Countries.findByIso(networkIso)
                ?: Countries.findByIso(simIso)
                ?: Countries.findByIso(country)
                ?: Countries.COUNTRIES[0]
            reglages.setSetting("pays", found.nom)
        }
        val file = File(filesDir, "coffre.json")
        coffre = SecureVault(file)
        val store = AiStore()
        store.prefs = getSharedPreferences("ia", Context.MODE_PRIVATE)
        ia = store
        // Reader and writer wrap the same "compteur" preferences, so the counter reads back what
        // it writes.
        val sharedPreferences = getSharedPreferences("compteur", Context.MODE_PRIVATE)
        val reader = PreferenceStore(sharedPreferences)
        val writer = PreferenceStore(sharedPreferences)
        compteur = Settings(reader, writer)
        trackers = MediaTypes(TrackerSet.EMPTY)
        telechargements = ActivityRef(this)
        modules = ScriptManager(this)
        accueil = HomeCache(filesDir, TaskRunner(5, this), TaskRunner(6, this))
        Thread(ActivityRunnable(4, this)).start()
        // First baseline for trackDataUsage, so bytes received before this launch are never
        // counted.
        lastRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid())
        applyWebSettings()

        val layout = FrameLayout(this)
        layout.setBackgroundColor(Color.parseColor(if (dark) "#14182A" else "#F7F3EC"))
        this.racine = layout
        this.contenu = FrameLayout(this)

        // La barre d'actions : une WebView chargée une fois, pontée sur DJ.
        val barView = WebView(this)
        // The toolbar page runs JavaScript, talks to the app through the DJ interface, and has no
        // file access.
        barView.getSettings().setJavaScriptEnabled(true)
        barView.getSettings().setAllowFileAccess(false)
        barView.setBackgroundColor(Color.WHITE)
        barView.setVerticalScrollBarEnabled(false)
        barView.setOverScrollMode(View.OVER_SCROLL_NEVER)
        barView.addJavascriptInterface(JsBridge(this), "DJ")
        barView.setWebViewClient(TrackingWebViewClient(this, TaskRunner(0, this)))
        this.barre = barView

        // La page-UI, masquée tant qu'aucune page n'est ouverte.
        val uiView = WebView(this)
        uiView.getSettings().setJavaScriptEnabled(true)
        uiView.getSettings().setDomStorageEnabled(true)
        uiView.getSettings().setAllowFileAccess(false)
        uiView.setBackgroundColor(Color.TRANSPARENT)
        uiView.addJavascriptInterface(JsBridge(this), "DJ")
        uiView.setWebViewClient(TrackingWebViewClient(this, ActionDispatcher(8)))
        // Starts hidden; loadUiPage shows it when an asset page is opened.
        uiView.setVisibility(View.GONE)
        this.ui = uiView

        // Barre de recherche dans la page (masquée).
        val findBar = LinearLayout(this)
        findBar.setOrientation(LinearLayout.HORIZONTAL)
        findBar.setGravity(Gravity.CENTER_VERTICAL)
        findBar.setBackgroundColor(Color.WHITE)
        findBar.setPadding(dpToPx(12), dpToPx(8), dpToPx(8), dpToPx(8))
        findBar.setVisibility(View.GONE)
        findBar.setElevation(dpToPx(4).toFloat())
        val findField = EditText(this)
        findField.setHint(getString(R.string.trouver_indice))
        findField.setSingleLine()
        findField.setImeOptions(EditorInfo.IME_ACTION_SEARCH)
        val drawable = GradientDrawable()
        drawable.setCornerRadius(dpToPx(10).toFloat())
        drawable.setStroke(dpToPx(2), Color.parseColor("#01B4DC"))
        drawable.setColor(Color.WHITE)
        findField.setBackground(drawable)
        findField.setPadding(dpToPx(12), 0, dpToPx(12), 0)
        findField.addTextChangedListener(FindInPageWatcher(this))
        findField.setOnEditorActionListener(EditorActionListener(this))
        this.trouverChamp = findField
        val findCount = TextView(this)
        findCount.setPadding(dpToPx(10), 0, dpToPx(6), 0)
        findCount.setTextColor(Color.parseColor("#4B5D78"))
        this.trouverCompte = findCount
        val fieldHeight = dpToPx(44)
        findBar.addView(trouverChamp, LinearLayout.LayoutParams(0, fieldHeight, 1.0f))
        findBar.addView(trouverCompte)
        val nextLabel = getString(R.string.suivant)
        findBar.addView(makeButton(this, "\u2304", nextLabel, TaskRunner(1, this)))
        val closeLabel = getString(R.string.fermer)
        findBar.addView(makeButton(this, "\u2715", closeLabel, TaskRunner(2, this)))
        this.trouver = findBar

        // Voile opaque qui masque le contenu pendant le déverrouillage.
        val veil = View(this)
        veil.setBackgroundColor(Color.parseColor("#262A3F"))
        veil.setVisibility(View.GONE)
        veil.setClickable(true)
        this.voile = veil

        // These layout params for barre and trouver are provisional; layoutBars replaces them
        // right after, according to the barreBas setting.
        racine.addView(contenu, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        racine.addView(barre, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(112), Gravity.BOTTOM))
        racine.addView(trouver, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60), Gravity.TOP))
        racine.addView(ui, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        racine.addView(voile, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(racine)

        // Window insets for the root are handled by a dispatcher object rather than a lambda.
        ViewCompat.setOnApplyWindowInsetsListener(racine, ActionDispatcher(9))

        layoutBars()
        barre.loadUrl("https://appassets.androidplatform.net/assets/ui/barre.html")
        // The private profile is created ahead of time so createTabView can attach private tabs to
        // it. If the feature check or the creation throws, private tabs simply use the default
        // profile.
        if (runCatching { WebViewFeature.isFeatureSupported("MULTI_PROFILE") }.getOrDefault(false)) {
            try {
                ProfileStore.getInstance().getOrCreateProfile("veldatix-prive")
            } catch (e: Throwable) {
            }
        }
        // Safe Browsing is only started when the engine supports it; whether it is enabled per
        // view depends on the hameconnage setting.
        if (WebViewFeature.isFeatureSupported("START_SAFE_BROWSING")) {
            WebViewCompat.startSafeBrowsing(this, null)
        }
        // Missing or malformed saved tabs fall back to an empty array, so a bad preference cannot
        // stop startup.
        val saved = runCatching {
            val json = (reglages.prefs as SharedPreferences).getString("onglets", "[]")
            JSONArray(json)
        }.getOrDefault(JSONArray())
        val length = saved.length()
        // Restored tabs only keep their URL; none gets a WebView here.
        for (index in 0 until length) {
            val id = nextTabId++
            val restored = TabState(id, false)
            tabs.add(restored)
            restored.url = saved.getString(index)
        }

        // At least one tab always exists after this point, so the index below cannot go out of
        // range.
        if (tabs.isEmpty()) {
            val id = nextTabId++
            tabs.add(TabState(id, false))
        }
        // saveTabs stores -1 when the current tab was not saved; clamping turns that, and any
        // index past the end, into a valid position. Example: a stored 4 with 2 tabs gives index
        // 1.
        val current = tabs[(reglages.prefs as SharedPreferences).getInt("ongletCourant", 0).coerceIn(0, tabs.size - 1)]
        currentTab = current
        // Only the current tab's saved URL is loaded at startup.
        val pendingUrl = current.url
        if (pendingUrl != null) {
            current.url = null
            loadUrlInTab(pendingUrl, current)
        }

        // Until accueilFait is set, v02.html is shown instead of the home page, over whatever the
        // restored tab loaded.
        if (!reglages.getBoolean("accueilFait")) loadUiPage("v02.html") else showHomePage()

        // A launch intent (shared text, search or a link) is handled after tabs are restored, so
        // it can open in a new tab beside them.
        handleIntent(intent)
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A failure to register the network callback is ignored, so startup continues without it.
        try {
            manager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Throwable) {
        }
    }

    /**
     * Intents that arrive while the activity is running go through the same path as the one that
     * created it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // Au retour dans l'appli, un onglet privé exige le déverrouillage de l'appareil.
    override fun onStart() {
        super.onStart()
        // The lock only applies when returning after an onStop, only when the current tab is
        // private and verrouPrive is on, and only when the device has a secure lock. The veil goes
        // up before the credential screen, and onActivityResult request 7 takes it down.
        if (lastStopMillis > 0L) {
            val tab = currentTab
            if (tab != null && tab.incognito && reglages.getBoolean("verrouPrive")) {
                val manager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                if (manager.isDeviceSecure) {
                    voile.setVisibility(View.VISIBLE)
                    val intent = manager.createConfirmDeviceCredentialIntent(getString(R.string.app_name), getString(R.string.verrou))
                    if (intent != null) {
                        startActivityForResult(intent, 7)
                        return
                    }
                    voile.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * The stop time lets onStart tell a return from the first start. Data use, the counter and the
     * tab list are saved here because onDestroy may never run.
     */
    override fun onStop() {
        super.onStop()
        lastStopMillis = System.currentTimeMillis()
        trackDataUsage()
        compteur.save()
        saveTabs()
    }

    /**
     * The network callback is unregistered inside runCatching, so a callback that was never
     * registered does not throw.
     */
    override fun onDestroy() {
        tts?.shutdown()
        runCatching { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback) }
        // Data is erased only when the activity is really finishing. "Historique" clears history
        // only, and "Tout" clears everything through clearBrowsingData.
        if (isFinishing) {
            val mode = reglages.getString("effacer")
            if (mode == "Historique") {
                donnees.historyStore.clear()
            } else if (mode == "Tout") {
                clearBrowsingData()
            }
            // Private data is closed out if any private tab is still open at exit.
            if (tabs.any { it.incognito }) {
                IoUtils.closePrivate(this)
            }
        }
        super.onDestroy()
    }

    /**
     * Back is always consumed here, so the system never finishes the activity directly; exit goes
     * through goBackOrExit's double press.
     */
    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Request 7 is the device-credential screen started in onStart. Request 8 returns a document
     * whose links are imported as favorites.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // The veil comes down in both cases. A refusal closes every private tab, collecting
            // the ids first so closeTab can change the list safely.
            7 -> {
                voile.setVisibility(View.GONE)
                if (resultCode != Activity.RESULT_OK) { // déverrouillage refusé : on ferme les onglets privés
                    tabs.filter { it.incognito }.map { it.id }.forEach { closeTab(it) }
                }
            }
            8 -> {
                if (intent == null) return
                val data = intent.getData() ?: return
                // A missing URI, an unreadable stream or a failed read all end the import
                // silently.
                val content: String? = runCatching {
                    contentResolver.openInputStream(data)?.use { stream ->
                        String(stream.readBytes(), Charsets.UTF_8)
                    }
                }.getOrNull()
                if (content == null) return
                // Each link match is turned into a title-and-URL pair, and duplicates are removed
                // before comparing with existing favorites.
                val imported: List<Pair<String, String>> = HtmlPatterns.linkPattern.findAll(content)
                    .map { ActionDispatcher(4).invoke(it) as Pair<String, String> }
                    .distinctBy(ActionDispatcher(5))
                    .toList()
                // Les liens déjà présents (hors dossiers) ne sont pas réimportés.
                val favorites = donnees.favoritesStore
                val currentTimeMillis = System.currentTimeMillis()
                val existing = favorites.toList()
                val links = ArrayList<JSONObject>()
                for (item in existing) {
                    if (item.optString("type") != "dossier") {
                        links.add(item)
                    }
                }
                val linkUrls = ArrayList<String>(links.size)
                for (item in links) {
                    linkUrls.add(item.optString("url"))
                }
                // Only non-folder URLs count as known. add returns false for a URL already
                // present, which also drops repeats within the import. Example: existing A and B,
                // imported B, C, C give only C.
                val knownUrls = LinkedHashSet<String>(linkUrls)
                // New entries are numbered consecutively from the value IoUtils.maxOrder returns
                // for the existing list and the root folder.
                var order: Long = IoUtils.maxOrder(existing, "")
                val newLinks = ArrayList<Pair<String, String>>()
                for (link in imported) {
                    val url = link.second
                    if (url.length > 0 && knownUrls.add(url)) {
                        newLinks.add(link)
                    }
                }
                val newEntries = ArrayList<JSONObject>(newLinks.size)
                for (link in newLinks) {
                    val title = link.first
                    val url = link.second
                    newEntries.add(
                        JSONObject().put("url", url).put("titre", title)
                            .put("date", currentTimeMillis).put("dossier", "")
                            .put("ordre", order)
                    )
                    ++order
                }
                // Entries are inserted at index 0 in reverse, so they end up at the head in import
                // order: for e1, e2, e3, e3 goes in first and e1 last. The list is then trimmed
                // from the tail to the store's limit.
                synchronized(favorites) {
                    for (obj in newEntries.reversed()) {
                        if (!obj.has("id")) {
                            obj.put("id", favorites.newId())
                        }
                        favorites.items.add(0, obj)
                    }
                    while (favorites.items.size > favorites.limit) {
                        val items = favorites.items
                        items.removeAt(items.size - 1)
                    }
                    favorites.save()
                }
                (reglages.prefs as SharedPreferences).edit().putInt("favorisImportes", newLinks.size).apply()
                // The count of new links is stored and reported; zero shows the "nothing imported"
                // message.
                showMessage(if (newLinks.isEmpty()) getString(R.string.import_vide) else getString(R.string.import_ok, newLinks.size))
                refreshUi()
            }
        }
    }

    /**
     * Asks the asset page to refresh itself only when it is visible; the page function may be
     * absent, which the && guard allows.
     */
    fun refreshUi() {
        if (ui.getVisibility() == View.VISIBLE)
            ui.evaluateJavascript("window.djRafraichir&&window.djRafraichir()", null)
    }

    /**
     * The site options are rebuilt from settings. Text zoom, autoplay and Safe Browsing are
     * updated on every open tab's view, but third-party cookies only on the current tab's; other
     * tabs keep the value createTabView gave them.
     */
    fun applyWebSettings() {
        val tab = currentTab
        webPrefs = SiteOptions(
            reglages.getBoolean("bloqueur"),
            reglages.getString("images"),
            reglages.getString("videos"),
            reglages.getBoolean("eco"), false, true
        )
        for (openTab in tabs) {
            val view = openTab.webView
            if (view != null) {
                val webSettings = view.settings
                if (webSettings != null) {
                    webSettings.setTextZoom((reglages.prefs as SharedPreferences).getInt("tailleTexte", 100))
                    webSettings.setMediaPlaybackRequiresUserGesture(reglages.getBoolean("pasAuto"))
                    if (WebViewFeature.isFeatureSupported("SAFE_BROWSING_ENABLE")) {
                        WebSettingsCompat.setSafeBrowsingEnabled(webSettings, reglages.getBoolean("hameconnage"))
                    }
                }
            }
        }
        if (tab != null) {
            val view = tab.webView
            if (view != null) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(view, !reglages.getBoolean("bloqueur"))
            }
        }
    }

    /**
     * Nothing happens without a current tab and URL. A tab with no WebView yet gets one through
     * loadUrlInTab.
     */
    fun reloadCurrent() {
        val tab = currentTab ?: return
        val url = tab.url ?: return
        ui.setVisibility(View.GONE)
        val view = tab.webView
        if (view != null) view.loadUrl(url) else loadUrlInTab(url, currentTab)
        updateToolbar()
    }

    /**
     * Back is handled in this order: close the find bar, then the asset page, then the tab's own
     * history, and finally return to the home page.
     */
    fun handleBack() {
        if (trouver.getVisibility() == View.VISIBLE) {
            hideFindBar()
            return
        }
        if (ui.getVisibility() == View.VISIBLE) {
            val url = ui.getUrl()
            // On v13.html the page decides what Back does; its result reaches
            // ScriptResultCallback.
            if (url != null && url.endsWith("/v13.html")) {
                ui.evaluateJavascript("window.DJ_FAV_RETOUR?window.DJ_FAV_RETOUR():false", ScriptResultCallback(1, this))
                return
            }
            goBackOrExit()
            return
        }
        val view = currentTab?.webView
        if (view != null && view.canGoBack()) {
            view.goBack()
            return
        }
        showHomePage()
    }

    /**
     * The asset page's history is walked first. After first-run, a tab with a WebView is revealed
     * instead of exiting, and exit otherwise needs two presses within 2500 ms: presses at 0 and
     * 2000 ms exit, while 0 and 3000 ms show the notice again.
     */
    fun goBackOrExit() {
        if (ui.canGoBack()) {
            ui.goBack()
            return
        }
        if (currentTab?.webView != null && reglages.getBoolean("accueilFait")) {
            resetToBlank()
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastBackPress < 2500L) {
            finish()
            return
        }
        lastBackPress = now
        showNotice("Appuyez encore une fois sur Retour pour quitter Acme Browser")
    }

    // Seuls les onglets web non privés sont mémorisés.
    fun saveTabs() {
        // Only non-private tabs with no saved offline page and an http or https URL are stored, as
        // a JSON array of URLs.
        val array = JSONArray()
        val savedTabs = ArrayList<TabState>()
        val iterator = tabs.iterator()
        while (iterator.hasNext()) {
            val tab = iterator.next()
            if (!tab.incognito && tab.savedPageUrl == null) {
                val url = tab.url ?: ""
                if (url.startsWith("http")) {
                    savedTabs.add(tab)
                }
            }
        }
        val savedIterator = savedTabs.iterator()
        while (savedIterator.hasNext()) {
            val tab = savedIterator.next()
            array.put(tab.url)
        }
        val editor = (reglages.prefs as SharedPreferences).edit().putString("onglets", array.toString())
        // The current tab's position is taken within the saved list, not the full list, so the
        // index matches what onCreate restores; it is -1 when the current tab was skipped.
        editor.putInt("ongletCourant", savedTabs.indexOf(currentTab)).apply()
    }

    // Ajoute au compteur du jour les octets reçus depuis le dernier relevé.
    fun trackDataUsage() {
        // TrafficStats returns a negative value when it cannot count, and then nothing is recorded
        // and the baseline is kept.
        val uidRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid())
        if (uidRxBytes < 0L) return
        val lastBytes = lastRxBytes
        // Bytes are added only when the counter has grown. After a reset, such as a reboot, the
        // value is lower, nothing is added, and the baseline simply moves to the new value.
        // Example: baseline 10000 and reading 25000 add 15000.
        if (lastBytes >= 0L && uidRxBytes > lastBytes) {
            val counter = compteur
            val received = uidRxBytes - lastRxBytes
            synchronized(counter) {
                if (received > 0L) {
                    val nowMillis = ((counter.defaults as () -> Any?)() as Number).toLong()
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = nowMillis
                    calendar.add(Calendar.DAY_OF_YEAR, 0)
                    // The day key is built with Locale.ROOT in yyyy-MM-dd form, so keys stay ASCII
                    // and sort by date whatever the device language.
                    val day = String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
                    var recus = (counter.data as JSONObject).optJSONObject("recus")
                    if (recus == null) {
                        recus = JSONObject()
                        (counter.data as JSONObject).put("recus", recus)
                    }
                    // Bytes accumulate per day under "recus", and pruneOldDays then trims the
                    // stored days; all of this happens under the counter's lock.
                    recus.put(day, recus.optLong(day) + received)
                    counter.pruneOldDays(recus)
                }
            }
        }
        lastRxBytes = uidRxBytes
    }

    /**
     * The typed text becomes a URL or a search, depending on eco mode and the chosen engine.
     */
    fun openInput(texte: String, inPrivate: Boolean) {
        val eco = reglages.getBoolean("eco")
        Countries.findByName(reglages.getString("pays"))
        val url = UrlUtils.resolveInput(texte, eco, reglages.getString("moteur"))
        // A private request reuses the current tab when it is already private; otherwise a new
        // private tab is created and made current.
        if (inPrivate) {
            val tab = currentTab
            if (tab == null || !tab.incognito) {
                val privateTab = TabState(nextTabId++, true)
                tabs.add(privateTab)
                switchTab(privateTab)
            }
        }
        loadUrlInTab(url, currentTab)
    }

    /**
     * The text comes from the intent's data URI, then EXTRA_TEXT, then the search query, trimmed.
     * Intents with none of these, or with any other action, are ignored.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val data = intent.data
        var text = data?.toString()
        if (text == null) {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.getStringExtra(SearchManager.QUERY) ?: return
            text = sharedText.trim()
        }
        if (intent.action == Intent.ACTION_VIEW
            || intent.action == Intent.ACTION_SEND
            || intent.action == Intent.ACTION_WEB_SEARCH
        ) {
            // When the current tab already shows a page, the link opens in a new tab so that page
            // is kept.
            if (currentTab?.webView != null) {
                newTab(this)
            }
            openInput(text, false)
        }
    }

    /**
     * Idempotent: a tab's WebView is built once and returned on later calls. It is added to
     * contenu and stays hidden unless the tab is current.
     */
    fun createTabView(tab: TabState): WebView {
        val existing = tab.webView
        if (existing != null) return existing
        val view = WebView(this)

        // Onglet privé : profil WebView séparé quand le moteur le permet.
        val incognito = tab.incognito
        // When profiles are unsupported or setProfile fails, the private tab uses the default
        // profile, and LOAD_NO_CACHE below still keeps its pages out of the cache.
        if (incognito) {
            val multiProfile = runCatching { WebViewFeature.isFeatureSupported("MULTI_PROFILE") }.getOrDefault(false)
            if (multiProfile) {
                try {
                    WebViewCompat.setProfile(view, "veldatix-prive")
                } catch (e: Throwable) {
                }
            }
        }
        val ws = view.getSettings()
        ws.setJavaScriptEnabled(true)
        ws.setDomStorageEnabled(true)
        ws.setDatabaseEnabled(true)
        ws.setAllowFileAccess(false) // jamais de fichier local
        ws.setAllowContentAccess(false)
        ws.setSupportMultipleWindows(false)
        ws.setBuiltInZoomControls(true)
        ws.setDisplayZoomControls(false)
        ws.setLoadWithOverviewMode(true)
        ws.setUseWideViewPort(true)
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW) // contenu mixte bloqué
        ws.setMediaPlaybackRequiresUserGesture(reglages.getBoolean("pasAuto"))
        ws.setTextZoom((reglages.prefs as SharedPreferences).getInt("tailleTexte", 100))
        if (incognito) {
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE) // pas de cache pour un onglet privé
        }
        if (WebViewFeature.isFeatureSupported("SAFE_BROWSING_ENABLE")) {
            WebSettingsCompat.setSafeBrowsingEnabled(view.getSettings(), reglages.getBoolean("hameconnage"))
        }
        // Thème sombre de l'appli appliqué aux sites.
        if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(view.getSettings(), isDarkTheme())
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, !reglages.getBoolean("bloqueur"))

        // Each tab's clients receive the tab itself, so callbacks update the right TabState.
        view.setWebViewClient(TrackingWebViewClient(this, tab))
        view.setWebChromeClient(BrowserChromeClient(this, tab))
        view.setDownloadListener(DownloadStartListener(this, view))
        // Canal des mots de passe : écouteur de messages si disponible, sinon interface JavaScript.
        if (!incognito) {
            val bridge = CredentialBridge(this, tab)
            // Private tabs get no credential channel. When the engine refuses the listener rules,
            // only a warning is logged and there is no fallback to the JavaScript interface.
            if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                try {
                    WebViewCompat.addWebMessageListener(view, "DJMdp", AllHosts.ALL_HOSTS, WebDataTask(tab, bridge, 2))
                } catch (e: IllegalArgumentException) {
                    Log.w("AcmeBrowser", "canal des mots de passe refusé par le moteur : " + e.message)
                }
            } else view.addJavascriptInterface(bridge, "DJMdp")
        }
        // Per-page scripts are registered for this tab; closeTab removes the handlers stored under
        // the tab id.
        modules.injectInto(tab, view)

        tab.webView = view
        contenu.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (currentTab !== tab) view.setVisibility(View.GONE)
        return view
    }

    /**
     * Posting to the main handler makes it safe to call from WebView callbacks on other threads.
     */
    fun openWithSource(url: String, source: String) {
        mainHandler.post(ActionRunnable(url, this, source))
    }

    // Ajoute la page courante aux favoris (en tête de la racine) ou l'en retire.
    fun setFavorite(add: Boolean) {
        // The URL comes from tab.label; nothing happens without a current tab or a label.
        val tab = currentTab ?: return
        val url = tab.label ?: return
        if (add) {
            // Entries that this filter selects for the URL are removed before adding.
            donnees.favoritesStore.removeIf(JsonFilter(url, 6))
            val favoris = donnees.favoritesStore
            val title = tab.title
            val name = if (title.isNullOrBlank()) UrlUtils.hostOf(url) else title
            val currentTimeMillis = System.currentTimeMillis()
            val entry = JSONObject().put("url", url).put("titre", name).put("date", currentTimeMillis)
                .put("dossier", "")
            // A new favorite goes before every root-level item: its order is one less than the
            // lowest root order. Example: orders 3 and 5 give 2, and no root items give 0.
            val rootItems = favoris.toList().filter {
                val folder = if (it.has("dossier") && !it.isNull("dossier")) it.optString("dossier") else ""
                folder == ""
            }
            val lowest = rootItems.minOfOrNull { it.optLong("ordre", 0L) }
            favoris.add(entry.put("ordre", (lowest ?: 1L) - 1L))
            showMessage(getString(R.string.favori_ajoute))
        } else {
            donnees.favoritesStore.removeIf(JsonFilter(url, 7))
            showMessage(getString(R.string.favori_retire))
        }
        resetToBlank()
    }

    /**
     * Linked means liaison.json exists and a token loads from it; any failure while loading counts
     * as not linked.
     */
    fun isLinked(): Boolean {
        val file = File(filesDir, "liaison.json")
        if (!file.exists()) return false
        return runCatching { SecureVault(file).loadToken() != null }.getOrDefault(false)
    }

    /**
     * Rounds to the nearest pixel. Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun updateToolbar() {
        // Can be called before onCreate has created the toolbar, and then returns without doing
        // anything.
        if (!this::barre.isInitialized) return
        val tab = currentTab
        val webView = tab?.webView
        val state = JSONObject().put("lang", getLanguage())
        val offline = tab?.savedPageUrl
        // An offline page shows its host with an offline suffix and counts as secure, as does any
        // https URL.
        val host = if (offline != null) UrlUtils.hostOf(offline) + " · hors ligne" else UrlUtils.hostOf(tab?.url)
        val withHost = state.put("hote", host)
        var saved = ""
        val url = tab?.url ?: ""
        val isHttps = url.startsWith("https://")
        val withFlags = withHost.put("securise", isHttps || tab?.savedPageUrl != null)
            .put("eco", reglages.getBoolean("eco"))
        // Saved bytes show in Ko below 1 MiB and in Mo above it, with one decimal below 10 and
        // rounded otherwise. Example: 5000 bytes give "4.9", shown as "4,9 Ko" in French and "4.9
        // KB" in English; 3145728 bytes give "3.0", shown as "3,0 Mo" or "3.0 MB".
        if (reglages.getBoolean("eco") && (tab?.savedBytes ?: 0L) > 0L) {
            val bytes = tab!!.savedBytes
            val lang = getLanguage()
            val amount = bytes.toDouble()
            val pair: Pair<Double, String> =
                if (bytes < 1048576L) Pair(amount / 1024.0, "Ko") else Pair(amount / 1.048576E6, "Mo")

            val amountInUnit = pair.first
            var unit = pair.second
            var text = if (amountInUnit < 10.0) String.format(
                Locale.ROOT, "%.1f", amountInUnit
            ) else Math.round(amountInUnit).toString()

            if (lang == "fr" || lang == "pt") text = text.replace('.', ',')
            if (lang != "fr") unit = if (unit == "Ko") "KB" else "MB"
            saved = text + "\u00a0" + unit
        }
        // "precedent" is true whenever the tab has a WebView, because handleBack then returns to
        // the home page even with no history.
        val payload = withFlags.put("economise", saved).put("onglets", tabs.size)
            .put("precedent", webView != null && webView.canGoBack() || tab?.webView != null)
            .put("suivant", webView != null && webView.canGoForward())
            .put("prive", tab != null && tab.incognito)
            .put("progression", tab?.progress ?: 0)
            .put("imagesMasquees", if (tab != null && !tab.showImages) tab.hiddenImages else 0)
        barre.evaluateJavascript("window.djBarre&&window.djBarre(" + payload + ")", null)
    }

    /**
     * A null target creates a new tab, which also opens the home page; the load below then hides
     * it again.
     */
    fun loadUrlInTab(url: String, target: TabState?) {
        val tab = target ?: newTab(this)
        // A blank URL or a flagged phishing host stops here, before the tab's URL changes.
        if (url.isBlank()) return
        if (warnOfPhishing(url, tab)) return
        tab.savedPageUrl = null
        tab.url = url
        createTabView(tab).loadUrl(url)

        // The asset page is hidden and emptied only when the loaded tab is the visible one.
        if (tab === currentTab) {
            ui.setVisibility(View.GONE)
            ui.loadUrl("about:blank")
            updateToolbar()
        }
    }

    // Hôte signalé comme hameçonnage : avertissement, sauf si l'onglet l'a déjà autorisé.
    fun warnOfPhishing(url: String, tab: TabState): Boolean {
        // Checked only when hameconnage is on. A host the tab has already allowed passes, so one
        // approved visit is not blocked again.
        if (reglages.getBoolean("hameconnage")) {
            val host = UrlUtils.hostOf(url)
            if (host.length > 0 && phishingDomains.containsDomain(host) && tab.allowedHost != host) {
                openWithSource(url, "liste")
                return true
            }
        }
        return false
    }

    /**
     * The outgoing tab's view is paused and hidden, and the incoming one is shown and resumed, so
     * only the current tab keeps running.
     */
    fun switchTab(tab: TabState) {
        val previous = currentTab
        if (previous != null) {
            val view = previous.webView
            if (view != null) {
                // A thumbnail is drawn only from a view that is actually visible; a hidden view
                // keeps its previous thumbnail.
                val shown = previous.webView?.takeIf { it.visibility == View.VISIBLE }
                if (shown != null) {
                    previous.thumbnail = captureThumbnail(shown, 240)
                }
                view.onPause()
                view.visibility = View.GONE
            }
        }
        currentTab = tab
        val view = tab.webView
        if (view != null) {
            view.visibility = View.VISIBLE
            view.onResume()
        }
        updateToolbar()
    }

    // Extrait le texte et les images de la page courante pour le mode lecture.
    fun extractArticle(callback: (JSONObject?) -> Any?) {
        // Non-web pages, and a tab with no view or URL, get a notice and a null callback so the
        // caller always hears back.
        val tab = currentTab
        val view = tab?.webView
        val url = tab?.url
        if (tab == null || view == null || url == null || !url.startsWith("http")) {
            showNotice("Ouvrez d'abord une page")
            callback(null)
            return
        }
        // The script walks the body and skips navigation, ads, forms and hidden nodes, but keeps
        // collapsible blocks and closed details' summary. Inline content joins one text buffer,
        // and block boundaries flush it as a typed block. H4 to H6 count as h3, and table rows
        // become cells joined by " | ". It keeps at most 3000 blocks and 60 images, and drops
        // images under 24 px. The title comes from the first h1, then document.title, then the
        // host.
        view.evaluateJavascript(
            """(function(){
  var SAUT='script,style,noscript,template,svg,canvas,iframe,object,embed,video,audio,map,select,textarea,input,button,nav,[role=navigation],[role=menu],[role=menubar],[role=search],[role=dialog],[role=alertdialog],[aria-hidden=true],.ad,.ads,.advert,.pub,.cookie,.cookies,.menu,.sidebar,.share,.social';
  var TYPE={H1:'h1',H2:'h2',H3:'h3',H4:'h3',H5:'h3',H6:'h3',LI:'li',BLOCKQUOTE:'q'};
  var blocs=[],tampon='',nImg=0;
  function vider(t){var x=tampon.replace(/\s+/g,' ').trim();tampon='';if(x&&blocs.length<3000)blocs.push({t:t,x:x});}
  function ligne(d){return d.indexOf('inline')===0||d==='contents'||d==='ruby';}
  function image(el){
    if(nImg>=60)return;var r=el.getBoundingClientRect();var w=el.naturalWidth||Math.round(r.width),h=el.naturalHeight||Math.round(r.height);
    if(Math.max(r.width,w)<24||Math.max(r.height,h)<24)return;
    var s=el.currentSrc||el.src||'';if((!s||/^data:image\/(gif|svg)/.test(s))&&el.getAttribute('data-src')){try{s=new URL(el.getAttribute('data-src'),location.href).href;}catch(e){}}
    if(!/^(https?:|data:image\/)/.test(s))return;nImg++;blocs.push({t:'img',x:(el.alt||'').replace(/\s+/g,' ').trim(),src:s,w:w,h:h});
  }
  function parcourir(el,t){
    for(var n=el.firstChild;n;n=n.nextSibling){
      if(n.nodeType===3){tampon+=n.nodeValue;continue;}
      if(n.nodeType!==1)continue;
      if(n.matches(SAUT))continue;
      var cs=getComputedStyle(n),replie=n.matches('.collapsible-block');
      if((cs.display==='none'||cs.visibility==='hidden')&&!replie)continue;
      if(el.tagName==='DETAILS'&&!el.open&&n.tagName!=='SUMMARY')continue;
      if(n.tagName==='BR'){tampon+=' ';continue;}
      if(n.tagName==='IMG'){vider(t);image(n);continue;}
      if(ligne(cs.display)&&!replie){parcourir(n,t);continue;}
      vider(t);
      if(n.tagName==='TR'){tampon=[].slice.call(n.cells).map(function(c){return (c.innerText||'').trim();}).filter(function(x){return x;}).join(' | ');vider('p');continue;}
      var tn=TYPE[n.tagName]||(t==='p'?'p':t);
      parcourir(n,tn);vider(tn);
    }
  }
  parcourir(document.body,'p');vider('p');
  var h=document.querySelector('h1');var titre=(h&&h.textContent.replace(/\s+/g,' ').trim())||document.title||location.hostname;
  return JSON.stringify({titre:titre,url:location.href,blocs:blocs});
})()""",
            ParsedPageCallback(this, callback, url, tab)
        )
    }

    /**
     * Without a tab page this falls back to the home page; otherwise the asset page is hidden and
     * cleared, with its history, to reveal the tab.
     */
    fun resetToBlank() {
        if (currentTab?.webView == null) {
            showHomePage()
            return
        }
        ui.visibility = View.GONE
        ui.loadUrl("about:blank")
        ui.clearHistory()
        updateToolbar()
    }

    /**
     * Unknown ids are ignored. Injected script handlers are removed one by one, and a failure on
     * one does not stop the rest.
     */
    fun closeTab(id: Long) {
        val tab = tabs.firstOrNull { it.id == id } ?: return
        val index = tabs.indexOf(tab)
        tabs.remove(tab)
        val handlers = modules.injectedByPage.remove(tab.id) as List<androidx.webkit.ScriptHandler>?
        if (handlers != null) {
            for (handler in handlers) {
                try {
                    handler.remove()
                } catch (e: Throwable) {
                }
            }
        }
        val view = tab.webView
        if (view != null) {
            contenu.removeView(view)
            view.destroy()
        }
        // Dernier onglet privé fermé : on efface les données privées.
        if (tab.incognito && tabs.none { it.incognito }) {
            IoUtils.closePrivate(this)
        }
        // Closing the last tab opens a fresh one, so the list is never left empty.
        if (tabs.isEmpty()) {
            currentTab = null
            newTab(this)
            return
        }
        // The tab now at the closed one's position becomes current, or the last tab. Example:
        // closing index 2 of [1, 2, 3] selects tab 2, and closing index 0 selects tab 2.
        if (currentTab === tab) {
            switchTab(tabs[Math.min(index, tabs.size - 1)])
        }
        updateToolbar()
    }

    /**
     * Clearing the field also clears the highlighted matches, so the next search starts empty.
     */
    fun hideFindBar() {
        trouver.visibility = View.GONE
        currentTab?.webView?.clearMatches()
        trouverChamp.setText("")
        hideKeyboard()
    }

    /**
     * On the main thread the block runs directly, because posting and waiting would block that
     * thread forever.
     */
    fun runOnMainThread(block: () -> Any?): Any? {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        var result: Result<Any?>? = null
        val latch = CountDownLatch(1)
        mainHandler.post {
            result = runCatching { block() }
            latch.countDown()
        }
        // Other threads wait up to 5 seconds. A timeout throws IllegalStateException, and an
        // exception from the block is rethrown in the caller.
        latch.await(5L, TimeUnit.SECONDS)
        val outcome = result ?: Result.failure(IllegalStateException("délai dépassé"))
        return outcome.getOrThrow()
    }

    /**
     * A private current tab gets v09.html, hab "A" gets v34.html, and every other case gets
     * v01.html.
     */
    fun showHomePage() {
        val tab = currentTab
        loadUiPage(
            if (tab != null && tab.incognito) "v09.html"
            else if (reglages.getString("hab") == "A") "v34.html"
            else "v01.html"
        )
    }

    /**
     * Both notice methods post to the main handler, so they can be called from any thread; they
     * differ only in the mode code given to ActivityCommand.
     */
    fun showNotice(message: String) {
        mainHandler.post(ActivityCommand(this, message, 0))
    }

    fun showMessage(message: String) {
        mainHandler.post(ActivityCommand(this, message, 2))
    }

    /**
     * Clears history, cookies, web storage, every tab's cache and the data counter, which is
     * replaced and saved under its lock.
     */
    fun clearBrowsingData() {
        donnees.historyStore.clear()
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        for (openTab in tabs) openTab.webView?.clearCache(true)
        val counter = compteur
        synchronized(counter) { counter.data = JSONObject(); counter.save() }
        showMessage(getString(R.string.donnees_effacees))
    }

    /**
     * "sombre" forces dark, "systeme" follows the device's night mode, and any other value is
     * light.
     */
    fun isDarkTheme(): Boolean {
        val theme = reglages.getString("theme")
        if (theme == "sombre") return true
        return theme == "systeme" && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * false stops speech. true reads the title, then every paragraph of articleJson joined with
     * spaces; nothing happens without an article.
     */
    fun speakArticle(start: Boolean) {
        if (!start) {
            tts?.stop()
            return
        }
        val article = articleJson ?: return
        val title = article.optString("titre")
        val array = article.optJSONArray("paragraphes")
        val text = title + ". " + (0 until (array?.length() ?: 0)).joinToString(" ", transform = { DispatchingFunction(5, article).invoke(it) as CharSequence })
        val speak = PageAction(this, text)
        val engine = tts
        // An existing engine speaks at once. On first use, the action goes to the init listener so
        // speech starts only after the engine is ready.
        if (engine != null) {
            speak.invoke(engine)
            return
        }
        tts = TextToSpeech(this, SpeechInitListener(this, speak))
    }

    /**
     * An explicit setting wins; otherwise the device language is used when supported, else French.
     * Example: a German device with no setting gives "fr".
     */
    fun getLanguage(): String {
        val lang = reglages.getString("lang")
        if (lang.length > 0) return lang
        val language = Locale.getDefault().language
        return if (supportedLangs.contains(language)) language else "fr"
    }

    /**
     * Uses the root's window token, so it works whichever view has focus.
     */
    fun hideKeyboard() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(racine.windowToken, 0)
    }
}
