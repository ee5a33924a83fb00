/*
 * Holds two shared regexes built once at class load. linkPattern captures the URL and inner text
 * of anchors whose href is a double-quoted http or https address, and tagPattern matches any
 * single tag such as <b>.
 */
package app.webview;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import java.util.Iterator;
import java.util.regex.Pattern;

/*
 * HtmlPatterns
 * Expressions régulières pour les liens et les balises HTML.
 */
public abstract class HtmlPatterns {
    public static final Regex linkPattern;
    public static final Regex tagPattern;

    static {
        // options : casse ignorée, le point couvre aussi les retours à la ligne
        Iterator iterator = SetsKt.setOf(new RegexOption[]{RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL}).iterator();
        int flags = 0;
        while (iterator.hasNext()) {
            flags |= ((RegexOption) iterator.next()).getValue();
        }
        // Group 1 is the URL and group 2 the anchor text; the lazy .*? stops at the first closing
        // </a>.
        Pattern pattern = Pattern.compile("<a\\s[^>]*href\\s*=\\s*\"(https?://[^\"]+)\"[^>]*>(.*?)</a>", app.bridge.ProfileInstallerCallback.ensureUnicodeCase(flags));
        linkPattern = new Regex(pattern);
        tagPattern = new Regex("<[^>]+>");
    }
}
