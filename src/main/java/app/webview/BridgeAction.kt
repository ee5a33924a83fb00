/*
 * Turns requests from the page-side JavaScript bridge into work on the activity held by the
 * bridge. invoke branches on mode: 0 runs remove, which deletes one record from the store or list
 * named by action; 1 runs perform, a large when on action whose String result is returned to the
 * caller; any other value stores data as a per-site setting. Most branches parse data as an id, a
 * number or JSON, then call into the activity, its stores, modules, vault or download helper.
 * Action names that match no branch do nothing. Vault reads and rewrites are done inside blocks
 * synchronized on the vault object.
 */
package app.webview

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.veldatix.viewer.MainActivity
import com.veldatix.viewer.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import app.util.IoUtils

// Actions demandées par les pages (le pont JavaScript) : suppressions (mode 0),
// actions qui renvoient une réponse à la page (mode 1) et réglages par site (mode 2)
class BridgeAction(val action: String,
                   val bridge: JsBridge,
                   val data: String,
                   val mode: Int) : () -> Any {

    /**
     * Secondary constructor for per-site settings: it takes bridge before action, unlike the
     * primary one, and fixes mode to 2 so invoke takes its else branch.
     */
    constructor(bridge: JsBridge, action: String, data: String) : this(action, bridge, data, 2)

    /**
     * Modes 0 and 2 return Unit and mode 1 returns perform's String; any mode other than 0 or 1,
     * not just 2, is handled as a site setting.
     */
    override fun invoke(): Any = when (mode) {
        0 -> { remove(); Unit }
        1 -> perform()
        else -> {
            // Réglage propre au site de l'onglet courant ("site:<clé>")
            val settings = bridge.activity.settings
            // The setting is scoped to the host of the current tab's label; with no current tab,
            // hostOf receives null. For action "site:zoom" the stored key is "zoom", while an
            // action without the prefix is stored unchanged.
            settings.putSiteSetting(UrlUtils.hostOf(bridge.activity.currentTab?.label), action.removePrefix("site:"), data)
            Unit
        }
    }

    // Suppressions demandées depuis les pages de listes
    private fun remove() {
        // Unmatched names are ignored, and no branch reports success or failure back to the page.
        when (action) {
            "favori" -> bridge.activity.dataStore.favoritesStore.remove(data)
            "enregistree" -> {
                // Le fichier de l'archive n'est effacé que s'il se trouve dans le dossier de l'application
                val activity = bridge.activity
                // remove returns the deleted record or null, and the file is looked at only when a
                // record was actually removed.
                val record = activity.dataStore.savedStore.remove(data)
                if (record != null) {
                    val file = File(record.optString("fichier"))
                    // Canonical paths resolve ".." segments and symbolic links before the prefix
                    // test, so a stored path such as filesDir/../x is not treated as inside
                    // filesDir. A record pointing elsewhere leaves the list, but its file stays on
                    // disk.
                    if (file.canonicalPath.startsWith(activity.filesDir.canonicalPath)) file.delete()
                }
            }
            "onglet" -> data.toLongOrNull()?.let { bridge.activity.closeTab(it) }
            "telechargement" -> {
                val downloads = bridge.activity.downloads
                // The downloads store is reached through downloads.activity cast to MainActivity;
                // the record removed here decides whether the system download must also be
                // cancelled.
                val rec = (downloads.activity as MainActivity).dataStore.downloadsStore.remove(data)
                // Records flagged local were written by the app and have no DownloadManager entry.
                // Only the other records carry a "dm" id, which optLong reads as 0 when it is
                // absent.
                if (rec != null && !rec.optBoolean("local")) {
                    val id = rec.optLong("dm")
                    // Annuler un téléchargement encore en cours (effacer la ligne ne suffirait pas)
                    try { downloads.downloadManager().query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                        if (cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                            // A finished download is left in DownloadManager, so its file
                            // survives; an unfinished or failed one is removed there. Any error
                            // raised by the query, such as a missing status column, is swallowed,
                            // and the store record stays deleted.
                            downloads.downloadManager().remove(id)
                        }
                    } } catch (ignore: Throwable) {}
                }
            }
            "scriptPerso" -> {
                val modules = bridge.activity.modules
                val store = modules.repository
                // The whole list is rewritten without the entry whose id equals data, so an
                // unknown id saves it unchanged. refreshAll then runs on the modules object
                // after the save.
                store.save(ArrayList(store.load().filter { it.id != data }))
                modules.refreshAll()
            }
            "acces" -> bridge.activity.dataStore.accessStore.remove(data)
            "motDePasse" -> {
                val vault = bridge.activity.vault
                // Load, filter and save run under the vault's monitor, so no other block
                // synchronized on the vault can interleave with this read-modify-write.
                synchronized(vault) {
                    val entries = vault.loadArray()
                    (0 until entries.length()).map { entries.getJSONObject(it) }.filter { it.optString("id") != data }
                        .let { vault.saveArray(JSONArray(it)) }
                }
            }
            "historique" -> {
                val historyStore = bridge.activity.dataStore.historyStore
                // The literal "*" clears the whole history; any other value is passed to remove as
                // one key.
                if (data == "*") historyStore.clear() else historyStore.remove(data)
            }
        }
    }

    /**
     * Returns the reply for the page. module, scriptPerso, ajouterAcces, ajouterScript and
     * reglerIa return their own result or error message, and every other action falls through to
     * "ok" at the end. Several UI actions are posted to mainHandler instead of being run directly.
     */
    private fun perform(): String {
        when (action) {
            "importerFavoris" -> bridge.activity.mainHandler.post(ActivityRunnable(1, bridge.activity))
            "retourSecurite" -> {
                val mainView = bridge.activity.currentTab?.webView
                // With history in the current view, it steps back and then calls resetToBlank.
                // With no tab, no view or nothing to go back to, the home page is shown instead.
                if (mainView != null && mainView.canGoBack()) {
                    mainView.goBack()
                    bridge.activity.resetToBlank()
                } else {
                    bridge.activity.showHomePage()
                }
            }
            "ongletPrive" -> {
                val activity = bridge.activity
                // nextTabId++ gives the new tab the current value and then increments it, so
                // consecutive tabs get distinct ids. The tab is added to the list before switchTab
                // makes it current and the home page is shown.
                val tab = TabState(activity.nextTabId++, true)
                activity.tabs.add(tab)
                activity.switchTab(tab)
                activity.showHomePage()
            }
            "effacerDonnees" -> bridge.activity.clearBrowsingData()       // efface toutes les données de navigation
            "reessayer" -> bridge.activity.reloadCurrent()
            "lireAVoixHaute" -> bridge.activity.speakArticle(true)
            // "Ouvrir dans un nouvel onglet" depuis le menu des liens
            "ouvrirNouvelOnglet" -> if (data.startsWith("http")) {
                // Only data starting with "http", which also admits "https", is opened. newTab
                // runs first, and the URL is loaded into whatever currentTab is after that call.
                MainActivity.newTab(bridge.activity); bridge.activity.loadUrlInTab(data, bridge.activity.currentTab) }
            "copier" -> {
                val clipboard = bridge.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies data as plain text; the first argument is the clip's label, not its
                // content.
                clipboard.setPrimaryClip(ClipData.newPlainText("VELDATIX", data))
            }
            "effacerCleIa" -> (bridge.activity.aiStore.prefs as SharedPreferences).edit().remove("cle").apply()
            "nouvelOnglet" -> MainActivity.newTab(bridge.activity)
            "renommerFavori" -> bridge.activity.mainHandler.post(ActivityCommand(bridge.activity, data, 4))
            "module" -> {
                // Malformed JSON returns "ko" instead of throwing back into the bridge.
                val request = runCatching { JSONObject(data) }.getOrNull() ?: return "ko"
                val modules = bridge.activity.modules
                val id = request.optString("id")
                val actif = request.optBoolean("actif")
                // Seuls les modules connus dont l'empreinte a été vérifiée sont activables,
                // quel que soit ce qu'une page réclame
                if (ScriptUtils.BUILTIN_SCRIPTS.none { it.id == id }) return "Module refusé : empreinte non vérifiée"
                // The id must appear in ScriptUtils.BUILTIN_SCRIPTS, and switching a module on also
                // needs an entry in modules.modulesById; switching a catalogued module off skips
                // the fingerprint test. Both refusals return the same message.
                if (actif && modules.modulesById[id] == null) return "Module refusé : empreinte non vérifiée"
                // The on/off state is stored as a boolean keyed by module id, and refreshAll
                // runs before the open tabs are updated.
                modules.prefs.edit().putBoolean(id, actif).apply()
                modules.refreshAll()
                // Tabs without a live WebView or URL, and pages for which ScriptUtils.httpHost is
                // empty, are skipped.
                for (tab in modules.activity.tabs) {
                    val view = tab.webView ?: continue
                    val url = tab.url
                    if (url == null || ScriptUtils.httpHost(url).isEmpty()) continue
                    // Enabling injects the module and moves on. Otherwise the script below runs in
                    // the page: it sets data-veldatix-off-<id> on the root, drops the
                    // data-veldatix-<id> marker and elements tagged data-veldatix-module=<id>,
                    // clears data-veldatix-cache tags, and resets overflow and position where
                    // data-veldatix-defile=<id>. JSONObject.quote turns the id into a quoted,
                    // escaped JS string literal.
                    if (actif) {
                        modules.runScript(tab, view, url, id)
                        continue
                    }
                    // Retirer de la page ce que le module y avait ajouté
                    view.evaluateJavascript("(function(id){var r=document.documentElement;if(!r)return;r.setAttribute('data-veldatix-off-'+id,'1');r.removeAttribute('data-veldatix-'+id);document.querySelectorAll('[data-veldatix-module=\"'+id+'\"]').forEach(function(e){e.remove()});document.querySelectorAll('[data-veldatix-cache=\"'+id+'\"]').forEach(function(e){e.removeAttribute('data-veldatix-cache')});document.querySelectorAll('[data-veldatix-defile=\"'+id+'\"]').forEach(function(e){e.style.removeProperty('overflow');e.style.removeProperty('position');e.removeAttribute('data-veldatix-defile')});})("
                            + JSONObject.quote(id) + ")", null)
                }
                return "ok"
            }
            "copierMotDePasse" -> {
                val vault = bridge.activity.vault
                // Lookup and decryption run inside the vault lock. A missing entry or a decrypt
                // failure yields null, and then nothing is copied and no message is shown.
                val secret = synchronized(vault) {
                    val entries = vault.loadArray()
                    val entry = (0 until entries.length()).map { entries.getJSONObject(it) }.firstOrNull { it.optString("id") == data }
                    entry?.let { runCatching { SecureVault.decrypt(it.optString("chiffre")) }.getOrNull() }
                }
                if (secret != null) {
                    val clipboard = bridge.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("VELDATIX", secret))
                    bridge.activity.showMessage(bridge.activity.getString(R.string.mdp_copie))
                }
            }
            "enregistrerPage" -> {
                // Enregistrer une copie lisible hors-ligne (archive WebArchive)
                val activity = bridge.activity
                val tab = activity.currentTab
                val source = tab?.webView
                val pageUrl = tab?.url
                // Needs a current tab with a view and a URL starting with http; otherwise only a
                // notice is shown.
                if (tab == null || source == null || pageUrl == null || !pageUrl.startsWith("http")) {
                    activity.showNotice("Ouvrez d'abord une page")
                } else {
                    // Archives go under filesDir/hors-ligne, which lies inside filesDir, so remove
                    // and ouvrirEnregistree accept these files.
                    val dir = File(activity.filesDir, "hors-ligne").apply { mkdirs() }
                    val file = File(dir, "p" + System.currentTimeMillis() + ".mht")
                    val title = tab.title.ifBlank { UrlUtils.hostOf(pageUrl) }
                    val snippet = MainActivity.captureThumbnail(source, 160)
                    // saveWebArchive with autoname false writes to the given path asynchronously.
                    // SavedPageCallback gets the URL, title and snippet captured at this point,
                    // with blank titles replaced by the host.
                    source.saveWebArchive(file.absolutePath, false,
                        SavedPageCallback(activity, pageUrl, title, snippet))
                }
            }
            "enregistrerSous" -> {
                // Formats proposés par « Enregistrer sous »
                val activity = bridge.activity
                // Any format other than pdf, docx or md is ignored.
                if (data in listOf("pdf", "docx", "md")) activity.extractArticle(PageAction(data, activity))
            }
            "arreterLecture" -> bridge.activity.speakArticle(false)
            "reglerIa" -> return try {
                // The page receives applyAiSetting's result; invalid JSON or any exception returns
                // "Choisissez un fournisseur".
                bridge.activity.aiStore.applyAiSetting(JSONObject(data))
            } catch (ignore: Throwable) { "Choisissez un fournisseur" }
            "ignorerAlerte" -> {
                // Poursuivre malgré l'avertissement : le site est mémorisé pour l'onglet, puis rouvert
                val initial = runCatching { Uri.parse(bridge.activity.ui.url).getQueryParameter("url") }.getOrNull()
                if (initial != null) {
                    val tab = bridge.activity.currentTab
                    if (tab != null) {
                        // The target's host is stored in the tab's allowedHost before the target is
                        // loaded in the current tab.
                        tab.allowedHost = UrlUtils.hostOf(initial)
                        bridge.activity.loadUrlInTab(initial, bridge.activity.currentTab)
                    }
                }
            }
            "scriptPerso" -> {
                // Modifier un miniscript existant
                val request = runCatching { JSONObject(data) }.getOrNull() ?: return "ko"
                val modules = bridge.activity.modules
                val id = request.optString("id")
                // Absent keys give null, so a partial update such as {"id":"s1","actif":false}
                // changes only enabled and keeps the script's isPrivate.
                val actif = if (request.has("actif")) request.optBoolean("actif") else null
                val prive = if (request.has("prive")) request.optBoolean("prive") else null
                val store = modules.repository
                val scripts = store.load()
                // An unknown id returns "ko" without saving anything.
                if (scripts.none { it.id == id }) return "ko"
                store.save(ArrayList(scripts.map {
                    // The matching script is rebuilt, not mutated: id, domain, name and code are
                    // copied as they are.
                    if (it.id == id) UserScript(it.id, it.domain, it.name, it.code, actif ?: it.enabled, prive ?: it.isPrivate)
                    else it
                }))
                modules.refreshAll()
                return "ok"
            }
            "retirerFavori" -> bridge.activity.setFavorite(false)
            "ajouterAcces" -> {
                val request = runCatching { JSONObject(data) }.getOrNull() ?: return "Adresse invalide"
                val addr = UrlUtils.resolveInput(request.optString("url"), false, "duckduckgo")
                // The url field goes through resolveInput, and the result must start with http and
                // have a non-empty host, or "Adresse invalide" is returned.
                if (!addr.startsWith("http") || UrlUtils.hostOf(addr).isEmpty()) return "Adresse invalide"
                val store = bridge.activity.dataStore
                // The test uses the current size, so an eighth entry is accepted when seven exist,
                // and a ninth is refused.
                if (store.accessStore.toList().size >= 8) return "8 accès rapides au plus"
                // The name is trimmed, replaced by the host when empty and cut to 40 characters;
                // every entry added here gets the globe icon.
                store.accessStore.add(JSONObject()
                    .put("nom", request.optString("nom").trim().ifEmpty { UrlUtils.hostOf(addr) }.take(40))
                    .put("url", addr).put("icone", "globe"))
                return "ok"
            }
            "ajouterFavori" -> bridge.activity.setFavorite(true)
            "lecture" -> {
                val mainView = bridge.activity.currentTab?.webView
                if (mainView == null) bridge.activity.showNotice("Ouvrez d'abord une page") else {
                    // Each candidate container is scored by the total length of its paragraphs
                    // longer than 60 characters. The last candidate in document order scoring at
                    // least 80% of the best becomes the source; body is used if all scores are 0.
                    // For scores of 1000 and 850, both qualify and the later one wins. Blocks over
                    // 30 characters are kept, and with fewer than two, every p of the page is
                    // used. The result is JSON holding the title, at most 400 paragraphs and the
                    // word count of all kept text.
                    val js = "(function(){\n" +
                            "  function score(el){var t=0;el.querySelectorAll('p').forEach(function(p){var n=(p.innerText||'').trim().length;if(n>60){t+=n;}});return t;}\n" +
                            "  var cands=[].slice.call(document.querySelectorAll('article,main,[role=main],.post,.article,.entry-content,.content,#content,section,div'));\n" +
                            "  var sc=cands.map(function(c){return [c,score(c)];}),max=0;sc.forEach(function(x){if(x[1]>max){max=x[1];}});\n" +
                            "  var best=document.body;sc.forEach(function(x){if(max>0&&x[1]>=0.8*max){best=x[0];}});\n" +
                            "  var ps=[].slice.call(best.querySelectorAll('h2,h3,p,li,blockquote')).map(function(p){return (p.innerText||'').replace(/\\s+/g,' ').trim();}).filter(function(t){return t.length>30;});\n" +
                            "  if(ps.length<2){ps=[].slice.call(document.querySelectorAll('p')).map(function(p){return (p.innerText||'').replace(/\\s+/g,' ').trim();}).filter(function(t){return t.length>30;});}\n" +
                            "  var h=document.querySelector('h1');var titre=(h&&h.innerText.trim())||document.title||'';\n" +
                            "  var mots=ps.join(' ').split(/\\s+/).length;\n" +
                            "  return JSON.stringify({titre:titre,paragraphes:ps.slice(0,400),mots:mots});\n})()"
                    // evaluateJavascript passes the return value JSON-encoded, so the JSON string
                    // arrives to ScriptResultCallback quoted a second time.
                    mainView.evaluateJavascript(js, ScriptResultCallback(0, bridge.activity))
                }
            }
            "barre" -> bridge.activity.mainHandler.post(ActivityCommand(bridge.activity, data, 3))
            "ouvrirTelechargement" -> {
                val downloads = bridge.activity.downloads
                val activity = downloads.activity as MainActivity
                val rec = activity.dataStore.downloadsStore.find(JsonFilter(data, 12))
                if (rec != null) if (rec.optBoolean("local")) {
                    // Fichier enregistré par l'application : ouvert sans passer par DownloadManager
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(rec.optString("uri")), rec.optString("type").ifEmpty { "*/*" })
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // FLAG_ACTIVITY_NEW_TASK is added on this branch only. Any failure to start a
                    // viewer, such as no app for the type, shows the erreur_ouvrir message.
                    try { activity.startActivity(intent) } catch (e: Throwable) { activity.showMessage(activity.getString(R.string.erreur_ouvrir)) }
                } else {
                    // When DownloadManager has no file available for the id, the uri is null and
                    // nothing opens.
                    val uri = downloads.downloadManager().getUriForDownloadedFile(rec.optLong("dm"))
                    if (uri != null) {
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, downloads.downloadManager().getMimeTypeForDownloadedFile(rec.optLong("dm")) ?: "*/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try { activity.startActivity(intent) } catch (e: Throwable) { activity.showMessage(activity.getString(R.string.erreur_ouvrir)) }
                    }
                }
            }
            // Seules les pages internes de l'application peuvent être ouvertes ainsi
            "ecran" -> if (data.matches(Regex("^(v\\d\\d|v34r|licences|moteur|ia|resume|appareils|modules)\\.html(\\?[\\w=&%.-]*)?$")))
                // Accepted names are v plus two digits, v34r, or a listed name, then .html and an
                // optional query of word characters, =, &, %, . and -. "v12.html?x=1" passes;
                // "../v12.html" and "v1.html" do not.
                bridge.activity.loadUiPage(data)
            "ajouterScript" -> {
                val request = runCatching { JSONObject(data) }.getOrNull() ?: return "ko"
                val modules = bridge.activity.modules
                val domaine = request.optString("domaine")
                val nom = request.optString("nom")
                val code = request.optString("code")
                val prive = request.optBoolean("prive", false)
                // The id is "s" plus the current milliseconds and is computed even when the script
                // is then rejected.
                val id = "s" + System.currentTimeMillis()
                val store = modules.repository
                val host = IoUtils.parseSingleHost(domaine)
                // Checks run in order: single host, non-blank code, size, then count. The first
                // failing check's message is what the page receives.
                val result = if (host == null) {
                    ErrorResult("Indiquez un seul site, par exemple exemple.tg")
                } else if (code.isBlank()) {
                    ErrorResult("Le script est vide")
                } else if (code.toByteArray(Charsets.UTF_8).size > 16384) {
                    ErrorResult("Script trop long : 16 Ko au plus")
                } else {
                    val scripts = store.load()
                    // With 19 scripts stored, the new one becomes the twentieth and is accepted.
                    if (scripts.size >= 20) {
                        ErrorResult("20 scripts personnels au plus")
                    } else {
                        val name = nom.trim().take(60).ifEmpty { host }
                        // New scripts are saved active, and prive defaults to false when absent.
                        val script = UserScript(id, host, name, code, true, prive)
                        store.save(ArrayList(scripts + script))
                        OkScript(script)
                    }
                }
                // refreshAll runs only once a script was added; a rejection returns its message
                // as the reply.
                return when (result) {
                    is OkScript -> {
                        modules.refreshAll()
                        "ok"
                    }
                    else -> (result as ErrorResult).message
                }
            }
            "terminerAccueil" -> {
                // Premier réglage : le pays choisi et les accès suggérés retenus sont enregistrés
                val keys = runCatching { JSONArray(data) }.getOrDefault(JSONArray())
                val settings = bridge.activity.settings
                // An empty stored country is passed to findByName as null, and the name of the
                // country returned is written back.
                val pays = Countries.findByName(settings.getString("pays").ifEmpty { null })
                settings.setSetting("pays", pays.nom)
                val store = bridge.activity.dataStore
                // Existing quick accesses are cleared first, so setup replaces the list; invalid
                // JSON gives an empty key array and leaves the list empty.
                store.accessStore.clear()
                val wanted = (0 until keys.length()).map { keys.getString(it) }
                // Shortcuts are added in siteShortcuts' order, not the page's, and only those with
                // a URL whose key the page sent.
                IoUtils.siteShortcuts(pays).filter { it.code in wanted && it.url != null }
                    .forEach { shortcut -> store.accessStore.add(
                        JSONObject().put("nom", shortcut.name).put("url", shortcut.url).put("icone", shortcut.icon)) }
                // accueilFait is set after the shortcuts are stored.
                settings.setSetting("accueilFait", "true")
            }
            "resumer" -> bridge.activity.extractArticle(TaskRunner(3, bridge.activity))
            "partager" -> bridge.activity.mainHandler.post(ActivityCommand(data, bridge.activity))
            "hauteurBarre" -> data.toIntOrNull()?.let { size ->
                bridge.activity.mainHandler.post(BarHeightUpdater(size, bridge.activity))
            }
            "chercherDansPage" -> {
                val mainView = bridge.activity.currentTab?.webView
                if (mainView != null) {
                    val activity = bridge.activity
                    // The find bar is shown, FindResultListener is attached to the current view to
                    // receive find results, and the keyboard is requested for the focused field.
                    activity.resetToBlank()
                    activity.trouver.visibility = View.VISIBLE
                    mainView.setFindListener(FindResultListener(activity))
                    activity.trouverChamp.requestFocus()
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(activity.trouverChamp, 0)
                }
            }
            "choisirOnglet" -> { val target = data.toLongOrNull()
                if (target != null) {
                    val activity = bridge.activity
                    val tab = activity.tabs.firstOrNull { it.id == target }
                    // An unknown id does nothing. For a found tab: a tab with no view but a
                    // remembered URL has url cleared and that URL reloaded, a tab with a view gets
                    // resetToBlank, and a tab with neither shows the home page.
                    if (tab != null) { activity.switchTab(tab); val view = tab.webView
                        val pending = tab.url
                        // La page de cet onglet a été libérée : on la rouvre
                        if (view == null && pending != null) { tab.url = null; activity.loadUrlInTab(pending, tab) }
                        else if (view != null) activity.resetToBlank() else activity.showHomePage() }
                } }
            "ouvrirEnregistree" -> {
                // Rouvrir une page enregistrée (archive WebArchive locale) : autorisée
                // uniquement pour un fichier du dossier de l'application
                val store = bridge.activity.dataStore
                val rec = store.savedStore.find(JsonFilter(data, 8))
                if (rec != null) {
                    val file = File(rec.optString("fichier"))
                    // The file must exist and pass the same canonical filesDir test that remove
                    // uses before deleting.
                    if (file.exists() && file.canonicalPath.startsWith(bridge.activity.filesDir.canonicalPath)) {
                        // With no current tab a new one is created, and file access is enabled on
                        // the view from createTabView before the file: URL loads.
                        val tab = bridge.activity.currentTab ?: MainActivity.newTab(bridge.activity)
                        val view = bridge.activity.createTabView(tab)
                        view.settings.allowFileAccess = true
                        tab.url = Uri.fromFile(file).toString()
                        // tab.url now holds the local file URI, while savedPageUrl keeps the page's
                        // original address.
                        tab.savedPageUrl = rec.optString("url")   // adresse d'origine de la page
                        tab.title = rec.optString("titre")
                        view.loadUrl(tab.url!!)
                        // The UI page view is hidden, then the toolbar is refreshed.
                        bridge.activity.ui.visibility = View.GONE
                        bridge.activity.updateToolbar()
                    }
                }
            }
            "mettreAJourEnregistree" -> {
                // Rouvrir en ligne l'adresse d'origine d'une page enregistrée
                val rec = bridge.activity.dataStore.savedStore.find(JsonFilter(data, 11))
                if (rec != null) {
                    val url = rec.optString("url")
                    // The record's stored original url is loaded into the current tab; optString
                    // gives an empty string when the field is missing.
                    bridge.activity.loadUrlInTab(url, bridge.activity.currentTab)
                }
            }
        }
        // Reply for every action without its own return, unknown names included.
        return "ok"
    }
}
