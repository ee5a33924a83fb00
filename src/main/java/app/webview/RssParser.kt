/*
 * Turns RSS XML text into a list of Headline values. The text is parsed into a DOM with DOCTYPE
 * declarations refused and entity references not expanded. Each `<item>` is then read in document
 * order: a cleaned title, an https link, a publish time and an optional https image URL.
 * findChildElement confines every lookup to direct children, so same-named elements nested deeper
 * in an item are ignored. Items lacking a title or an https link are dropped, and reading stops
 * once the limit is reached.
 */
package app.webview

import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Parseur RSS 2.0 minimal sans dépendance, ne garde que le titre, le lien, la date
 * et l'image de chaque `<item>`.
 */
internal object RssParser {
    val SOURCES = listOf(
        Source("bbc", "BBC World", "BBC", "https://feeds.bbci.co.uk/news/world/rss.xml", null),
        Source("ama", "African Media Agency", "AMA", "https://africanmediaagency.com/feed/?lang=fr", "https://africanmediaagency.com/feed/"),
        Source("euronews", "Euronews", "Euronews", "https://fr.euronews.com/rss", "https://www.euronews.com/rss"),
        Source("rfi", "RFI Afrique", "RFI", "https://www.rfi.fr/fr/afrique/rss", null),
    )

    /** Image dans le corps HTML de secours (contentEncoded/description), APRES les champs officiels. */
    val IMAGE_PATTERN = "<img[^>]+src=[\"'](https://[^\"']+)[\"']".toRegex()

    /** Vrai enfant d'un élément, `getElementsByTagName` descend, trop large (cf. `item`). */
    fun Element.findChildElement(tagName: String, namespace: String?): Element? {
        // With namespace awareness on, the non-NS lookup matches the qualified name, so "title"
        // matches only unprefixed elements.
        val nodes = if (namespace == null) getElementsByTagName(tagName) else getElementsByTagNameNS(namespace, tagName)
        for (i in 0 until nodes.length) {
            val node = nodes.item(i) as Element
            // Identity check on the parent; the first direct child in document order wins,
            // otherwise null.
            if (node.parentNode === this) return node
        }
        return null
    }

    fun parseItems(xml: String, limit: Int): ArrayList<Headline> {
        val factory = DocumentBuilderFactory.newInstance()
        // Required for the getElementsByTagNameNS lookups on media and content elements.
        factory.isNamespaceAware = true
        // Refuse les DOCTYPE (entités externes) ; ignoré si le parseur ne le gère pas.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        // N'étend pas les références d'entités.
        runCatching { factory.isExpandEntityReferences = false }
        // A leading BOM or whitespace is stripped because an XML declaration must come first in
        // the document.
        val document = factory.newDocumentBuilder()
            .parse(ByteArrayInputStream(xml.trimStart('\uFEFF', ' ', '\n', '\r', '\t').toByteArray(Charsets.UTF_8)))

        // Finds items at any depth, in document order; parse errors on malformed XML propagate to
        // the caller.
        val nodes = document.getElementsByTagName("item")
        val items = arrayListOf<Headline>()

        for (i in 0 until nodes.length) {
            val item = nodes.item(i) as Element

            // textContent has already decoded XML entities; this pass strips tags and decodes
            // double-escaped ones, e.g. "Tom &amp;amp; Jerry&amp;#8217;s" arrives as "Tom &amp;
            // Jerry&#8217;s" and leaves as "Tom & Jerry’s". Hex forms such as "&#x27;" are left as
            // they are.
            val title = item.findChildElement("title", null)?.textContent.orEmpty()
                .replace(Regex("<[^>]+>"), "")        // retire les balises HTML
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#039;", "'").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&nbsp;", " ")
                .replace(Regex("&#(\\d+);")) { match ->   // entités numériques
                    (match.groupValues[1].toIntOrNull())?.let { String(Character.toChars(it)) } ?: match.value
                }
                .replace(Regex("\\s+"), " ").trim()

            val link = item.findChildElement("link", null)?.textContent.orEmpty().trim()

            // Skips items with an empty title or a link that is not https.
            if (title.isEmpty() || !link.startsWith("https://")) continue

            val pubDateStr = item.findChildElement("pubDate", null)?.textContent.orEmpty().trim()
            // Patterns are tried in order with English day and month names; the first that parses
            // wins, and an empty date fails every pattern.
            val publishedAtMillis = listOf(
                "EEE, dd MMM yyyy HH:mm:ss Z",
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "EEE, d MMM yyyy HH:mm:ss Z",
                "dd MMM yyyy HH:mm:ss Z",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
            ).firstNotNullOfOrNull { pattern ->
                runCatching { SimpleDateFormat(pattern, Locale.US).parse(pubDateStr) }.getOrNull()?.time
            } ?: 0L
            // `publishedAtMillis = 0` si date illisible.

            // Image : miniature média, enclosure image, contenu média, puis première <img> HTTPS du corps.
            val imageUrl = (item.findChildElement("thumbnail", "http://search.yahoo.com/mrss/")?.getAttribute("url")
                ?.takeIf { it.startsWith("https://") }
                ?: item.getElementsByTagName("enclosure").let { enclosures ->
                    for (index in 0 until enclosures.length) {
                        val enclosure = enclosures.item(index) as Element
                        if (enclosure.parentNode !== item) continue
                        // A missing type attribute counts as an image, so a bare enclosure with a
                        // url is taken; type "audio/mpeg" is passed over for the next enclosure.
                        val type = enclosure.getAttribute("type").ifEmpty { "image" }
                        if (type.startsWith("image")) return@let enclosure.getAttribute("url").takeIf { it.startsWith("https://") }
                    }
                    null
                }
                ?: item.findChildElement("content", "http://search.yahoo.com/mrss/")?.getAttribute("url")
                    ?.takeIf { it.startsWith("https://") }
                ?: item.findChildElement("encoded", "http://purl.org/rss/1.0/modules/content/")?.textContent
                    ?.let { IMAGE_PATTERN.find(it)?.groupValues?.get(1) }
                ?: item.findChildElement("description", null)?.textContent
                    ?.let { IMAGE_PATTERN.find(it)?.groupValues?.get(1) })
                // Ne garder qu'une URL d'image HTTPS.
                ?.takeIf { it.startsWith("https://") }

            // Titles are capped at 220 characters; imageUrl stays null when no https source was
            // found.
            items.add(Headline(title.take(220), link, publishedAtMillis, imageUrl))

            // The check runs after each add, so at most limit valid items are returned for a
            // positive limit.
            if (items.size >= limit) break
        }

        return items
    }
}
