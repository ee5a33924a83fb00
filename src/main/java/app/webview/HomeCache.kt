/*
 * Serves the home screen's data. It probes a local server, downloads and caches poem images and
 * site icons under cacheDir/cache-accueil, and builds JSON states for the columns and the poem
 * cards. Network reads go through downloadBytes, which caps the size and follows only https
 * redirects. Disk state lives in the "poemes" and "icones" subfolders, which cacheSubDir creates
 * on demand. A pool of four threads runs column loads and icon warming in parallel; only
 * buildColumns holds lock. The featured poem depends on the day: a vedette.json stamped today
 * wins, else a hash of the date picks one of the day's card ids.
 */
package app.webview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.webview.MimeSniffer.detectMimeType
import app.webview.UrlUtils.hostOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Couche données de l'accueil : colonnes, poèmes et cache d'icônes. Porte l'I/O
 * disque (cache-accueil) et le réseau (liste des poèmes, serveur local sur le port 8070).
 */
class HomeCache(
    val cacheDir: File,
    val ecoMode: FlagSupplier,
    val accountActive: FlagSupplier,
) {
    // Horloge servant à la date du jour.
    val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * Shared by fetchIcons and buildColumns; with four workers, any extra submitted tasks wait in
     * the queue.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(4)
    val memoryCache = ConcurrentHashMap<String, Any>()
    /**
     * Only buildColumns synchronizes on this, so two concurrent column builds run one after the
     * other.
     */
    val lock = Any()

    // Vérifie si le serveur local répond sur le port 8070.
    fun probeLocalServer(): JSONObject {
        var pret = false
        val url = URL("http://localhost:8070")
        // "localhost" is replaced by explicit IPv4 then IPv6 loopback URLs, tried in that order.
        val hotes = if (url.host == "localhost") listOf(
            URL(url.protocol, "127.0.0.1", url.port, url.file),
            URL(url.protocol, "[::1]", url.port, url.file)
        ) else listOf(url)
        // Un seul délai de 1,5 s, partagé entre les adresses.
        val fin = System.currentTimeMillis() + 1500
        for (hote in hotes) {
            // Remaining share of the 1500 ms budget. If the IPv4 attempt uses it all, restant is ≤
            // 0 and the IPv6 address is never tried.
            val restant = (fin - System.currentTimeMillis()).toInt()
            if (restant <= 0) break
            // Redirects are not followed, so any status from 100 to 499 counts as ready, including
            // 3xx and 404. A 5xx status, an exception or a timeout gives false.
            pret = runCatching {
                val liaison = hote.openConnection() as HttpURLConnection
                try {
                    liaison.connectTimeout = restant
                    liaison.readTimeout = restant
                    liaison.instanceFollowRedirects = false
                    liaison.responseCode
                } finally {
                    liaison.disconnect()
                }
            }.getOrNull()?.let { it in 100..499 } ?: false
            if (pret) break
        }
        val compte = accountActive() as Boolean
        // "ouvrir" is true only when a server answered and the account flag is set. "url" is
        // always the localhost form, whichever address answered.
        return JSONObject().put("pret", pret).put("url", "http://localhost:8070").put("compte", compte).put("ouvrir", pret && compte)
    }

    fun detectImageMime(bytes: ByteArray): String? {
        val mime = detectMimeType(bytes)
        // GIF and icon types are refused here. loadIconDataUri and saveIcon accept any type that
        // detectMimeType recognises.
        return if (mime == null || mime == "image/x-icon" || mime == "image/gif") null else mime
    }

    // Télécharge au plus maxBytes octets ; au plus cinq requêtes, les redirections
    // n'étant suivies que vers https.
    fun downloadBytes(source: String, maxBytes: Int): ByteArray? {
        var url = URL(source)
        // Serveur de remplacement (stubs/StubServer) : la propriété veldatix.serveur, par exemple
        // https://localhost:8443, reçoit la requête sous le chemin /hôte/chemin d'origine.
        System.getProperty("veldatix.serveur")?.let { url = URL(it + "/" + url.host + url.file) }
        // Each pass makes one request. return@repeat acts as a continue after a redirect, so five
        // redirects in a row end in null below.
        repeat(5) {
            val liaison = url.openConnection() as HttpURLConnection
            try {
                liaison.connectTimeout = 15_000
                liaison.readTimeout = 15_000
                liaison.instanceFollowRedirects = false
                liaison.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) VELDATIX-Viewer/1.0")
                val code = liaison.responseCode
                if (code in 300..399) {
                    // Location is resolved against the current URL, so relative redirects work. A
                    // missing header returns null.
                    url = URL(url, liaison.getHeaderField("Location") ?: return null)
                    if (url.protocol != "https") return null
                    return@repeat
                }
                // Content-Length is -1 when unknown and then passes this check; the read loop
                // still enforces maxBytes.
                if (code !in 200..299 || liaison.contentLengthLong > maxBytes) return null
                return liaison.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        // Stops as soon as the body passes the cap, without reading the rest. The
                        // finally block still disconnects.
                        if (out.size() > maxBytes) return null
                    }
                    out.toByteArray()
                }
            } finally {
                liaison.disconnect()
            }
        }
        return null
    }

    // Réencode en JPEG : carré `width`×`width` recadré au centre, sinon hauteur
    // limitée à `width` en gardant les proportions.
    fun resizeJpeg(width: Int, square: Boolean, bytes: ByteArray): ByteArray? = runCatching {
        // Undecodable bytes give null. runCatching also turns Bitmap exceptions, such as a zero
        // target width, into null.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val scaled = if (square) {
            val side = minOf(source.width, source.height)
            // Centre crop: a 400×300 source gives side 300, cut from origin (50, 0).
            val cropped = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
            Bitmap.createScaledBitmap(cropped, width, width, true)
        } else {
            // Height is capped, never enlarged. With width 108, a 400×300 source becomes
            // round(400·108/300)=144×108, and a 200×50 source stays 200×50.
            val height = minOf(width, source.height)
            Bitmap.createScaledBitmap(source, maxOf(1, Math.round(source.width.toDouble() * height / source.height).toInt()), height, true)
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
        out.toByteArray()
    }.getOrNull()

    fun toDataUri(bytes: ByteArray): String {
        // GIF and icon bytes also get the image/jpeg label, since detectImageMime returns null for
        // them.
        val mime = detectImageMime(bytes) ?: "image/jpeg"
        return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // Date du jour (yyyy-MM-dd) dans le fuseau de l'appareil.
    fun todayDate(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(clock()))

    /**
     * mkdirs runs on every call, so callers can write at once. Its result is not checked.
     */
    fun cacheSubDir(name: String): File = File(cacheDir, "cache-accueil/$name").apply { mkdirs() }

    /**
     * Only a positive integer body is stored, stamped with today's date, so buildHomeState ignores
     * it on any later day. Returns "ok" or "refuse".
     */
    fun saveFeatured(body: String): String {
        val id = body.toLongOrNull()
        return if (id != null && id > 0) {
            File(cacheSubDir("poemes"), "vedette.json").writeText(JSONObject().put("jour", todayDate()).put("id", id).toString())
            "ok"
        } else "refuse"
    }

    // Cache d'icônes : un fichier par domaine ; seuls les lettres et chiffres ASCII,
    // '.' et '-' sont admis dans le nom de fichier.
    fun iconFile(domain: String): File? {
        val name = domain.lowercase().removePrefix("www.")
        if (name.isEmpty() || name.length > 253) return null
        // Accented letters, '/' and '_' are refused, so the file name never holds a path
        // separator.
        for (c in name) if (!(c.isLetterOrDigit() && c.code < 128) && c != '.' && c != '-') return null
        return File(cacheSubDir("icones"), "$name.ico.bin")
    }

    // L'icône en cache local, en data-URI.
    fun loadIconDataUri(domain: String): String? {
        val file = iconFile(domain)?.takeIf { it.exists() } ?: return null
        val bytes = file.readBytes()
        // Unknown content gives null; icon and GIF types pass here.
        val mime = detectMimeType(bytes) ?: return null
        return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // Prépare en parallèle l'icône de chaque adresse https (40 au plus), puis rend
    // les icônes en cache par adresse, en data-URI.
    fun fetchIcons(domainsJson: String): JSONObject {
        val array = runCatching { JSONArray(domainsJson) }.getOrNull()
        // Invalid JSON gives an empty list. Non-https entries are dropped before the cap of 40
        // applies.
        val domains = array?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.startsWith("https://") }.take(40) }.orEmpty()
        // warmIcon gets the full address, while the lookup below uses hostOf of that address.
        val futures = domains.map { executor.submit { warmIcon(it) } }
        // Waits for every task before reading the cache, so icons fetched in this call are
        // included.
        futures.forEach { runCatching { it.get() } } // les échecs sont ignorés
        val out = JSONObject()
        // Keys are the full addresses as given; addresses with no cached icon are left out.
        domains.forEach { loadIconDataUri(hostOf(it))?.let { uri -> out.put(it, uri) } }
        return out
    }

    // Image d'un poème, en data-URI : servie depuis le cache local si présente,
    // sinon téléchargée puis mémorisée. Mode "mini" : vignette JPEG de 108 px
    // de haut au plus, elle aussi mise en cache.
    fun getPoemImage(rangArg: String, mini: Boolean): String {
        // Non-numeric or non-positive ranks give "refuse" before any disk access.
        val rang = rangArg.toLongOrNull() ?: return "refuse"
        if (rang <= 0) return "refuse"
        val dir = cacheSubDir("poemes")
        val plein = File(dir, "$rang.img")
        val miniFile = File(dir, "$rang.mini.jpg")
        // A cached thumbnail is returned without reading the full image.
        if (mini && miniFile.exists()) return toDataUri(miniFile.readBytes())
        val octets = if (plein.exists()) {
            plein.readBytes()
        } else {
            val poemes = loadPoemList()
            // Looks only in the cached liste.json that buildHomeState writes; an id not found
            // there gives "absente".
            val entree = (0 until poemes.length()).map { poemes.getJSONObject(it) }.find { it.optLong("id") == rang }
                ?: return "absente"
            // Cap of 6 shl 20 = 6 MiB.
            val image = runCatching { downloadBytes(entree.optString("image"), 6 shl 20) }.getOrNull()
            // A failed download or a refused type, GIF included, gives "hors-ligne" and writes
            // nothing.
            if (image == null || detectImageMime(image) == null) return "hors-ligne"
            plein.writeBytes(image)
            image
        }
        if (!mini) {
            // Only full-image requests update derniere.txt.
            File(dir, "derniere.txt").writeText(rang.toString()) // dernier poème servi
            return toDataUri(octets)
        }
        // Thumbnails are at most 108 px high. A cached full image that cannot be decoded gives
        // "refuse", and no thumbnail is written.
        val vignette = resizeJpeg(108, false, octets) ?: return "refuse"
        miniFile.writeBytes(vignette)
        return toDataUri(vignette)
    }

    // La liste des poèmes en cache local ; vide si absente ou illisible.
    fun loadPoemList(): JSONArray = runCatching {
        val file = File(cacheSubDir("poemes"), "liste.json")
        // parseList errors and read errors are caught, so this never throws and gives an empty
        // array.
        if (file.exists()) parseList(file.readText()) else JSONArray()
    }.getOrElse { JSONArray() }

    // État des colonnes de l'accueil, chargées en parallèle ; une colonne en échec
    // est rendue « indisponible ».
    fun buildColumns(): JSONObject = synchronized(lock) {
        // The eco flag is read once, so every column sees the same value.
        val eco = ecoMode() as Boolean
        val futures = Column.entries.map { column -> executor.submit(Callable { column.load(this, eco) }) }
        // Results keep the order of Column.entries. A column whose task throws becomes
        // {"etat":"indisponible"} without affecting the others.
        val colonnes = futures.map { future ->
            runCatching { future.get() }.getOrElse { JSONObject().put("etat", "indisponible") }
        }
        JSONObject().put("colonnes", JSONArray(colonnes)).put("eco", eco)
    }

    // État des poèmes de l'accueil : liste (en ligne, sinon cache local), cartes
    // du jour et poème vedette.
    fun buildHomeState(): JSONObject {
        val fraiche = runCatching {
            // Cap of 4 shl 20 = 4 MiB; any failure makes fraiche null.
            val source = downloadBytes("https://www.cards.example/api/poem-cards", 4 shl 20)
                ?: throw IllegalStateException("hors ligne")
            val contenu = String(source)
            val list = parseList(contenu)
            // The cache is overwritten only by a non-empty parsed list, so an empty response keeps
            // the previous copy.
            if (list.length() > 0) File(cacheSubDir("poemes"), "liste.json").writeText(contenu)
            list
        }.getOrNull()
        // An empty online list counts as offline.
        val enLigne = fraiche != null && fraiche.length() > 0
        // Hors-ligne : la bibliothèque = les rangs listés ET téléchargés.
        val liste = fraiche?.takeIf { enLigne } ?: run {
            val biblio = cacheSubDir("poemes")
            val poemes = loadPoemList()
            // Keeps only listed entries whose <id>.img is already on disk.
            JSONArray((0 until poemes.length()).map { poemes.getJSONObject(it) }.filter { File(biblio, "${it.optLong("id")}.img").exists() })
        }
        val jourAccueil = todayDate()
        val entrees = (0 until liste.length()).mapNotNull { liste.optJSONObject(it) }
        // If today's date yields no day value, the filter below matches nothing. The single most
        // recent card by date string is then used.
        val duJour = jourDeLaDate(jourAccueil)
        // Les cartes du jour ; à défaut, la plus récente.
        val feuilles = entrees.filter { duJour != null && jourDeLaDate(it.optString("date")) == duJour }
            .sortedBy { it.optLong("id") }
            .ifEmpty { entrees.sortedByDescending { it.optString("date") }.take(1) }
            .map { card -> JSONObject(card.toString()) } // copie : ne touche pas la liste source
        // Card ids in ascending id order.
        val idsCartes = feuilles.map { it.optLong("id") }
        val ids = idsCartes.toSet()
        val cache = cacheSubDir("poemes")
        // Vedette déjà choisie aujourd'hui, si elle figure parmi les cartes.
        val vedetteCache = File(cache, "vedette.json")
            .takeIf { it.exists() }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
            ?.takeIf { it.optString("jour") == jourAccueil }
            ?.optLong("id")?.takeIf { it in ids }
        // Sinon tirage stable pour la journée : hash FNV-1a 32 bits de la date, sur les ids triés.
        val tirage = vedetteCache ?: idsCartes.sorted()
            .takeIf { it.isNotEmpty() }
            ?.let { tries ->
                var hash = 2166136261L
                // FNV-1a over the date's characters: start at 2166136261, XOR each char, multiply
                // by 16777619, mask to 32 bits. The same date always picks the same index, hash %
                // count, in the sorted ids.
                for (c in jourAccueil) hash = ((hash xor c.code.toLong()) * 16777619L) and 0xffffffffL
                tries[(hash % tries.size).toInt()]
            }
        val vedette = tirage
            // Dernier filet : une vedette déjà vue plutôt qu'aucune vedette.
            ?: File(cache, "derniere.txt").takeIf { it.exists() }
                ?.let { fichier -> fichier.readText().trim().let { it.toLongOrNull()?.takeIf(ids::contains) } }
            ?: ids.minOrNull()
        // "vedette" is JSON null when there are no cards. ecoMode is read again here, so it may
        // differ from an earlier buildColumns value.
        return JSONObject()
            .put("liste", JSONArray(feuilles))
            .put("enLigne", enLigne)
            .put("eco", ecoMode())
            .put("jour", jourAccueil)
            .put("vedette", vedette ?: JSONObject.NULL)
    }

    /**
     * Refuses an invalid domain, empty bytes, more than 48 KiB or an unrecognised type. A failed
     * write also returns false.
     */
    fun saveIcon(domain: String, bytes: ByteArray): Boolean {
        val file = iconFile(domain) ?: return false
        if (bytes.isEmpty() || bytes.size > 48 * 1024 || detectMimeType(bytes) == null) return false
        return runCatching { file.writeBytes(bytes) }.isSuccess
    }

    // Icône du site d'une adresse, téléchargée et mise en cache.
    fun warmIcon(url: String) = FaviconTask(url, this).run()

    // Icône en cache d'un hôte, en data-URI.
    fun faviconFor(host: String): String? = loadIconDataUri(host)
}

typealias FlagSupplier = () -> Any?

// Colonnes d'actualités de l'accueil : une source RSS chacune ; en mode éco, sans images.
enum class Column(val source: Source) {
    BBC(RssParser.SOURCES[0]), AMA(RssParser.SOURCES[1]), EURONEWS(RssParser.SOURCES[2]), RFI(RssParser.SOURCES[3]);

    fun load(home: HomeCache, eco: Boolean): JSONObject = FeedFetchTask(home, source, eco).call() as JSONObject
}

// La liste des poèmes : un tableau JSON.
fun parseList(text: String): JSONArray = JSONArray(text)

// Le jour (yyyy-MM-dd) d'une date, null si elle n'en commence pas par un.
fun jourDeLaDate(date: String): String? = date.take(10).takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }
