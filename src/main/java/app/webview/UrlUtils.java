package app.webview;

import app.bridge.RegexMatcher;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Moteurs de recherche, parsing d'hôtes et résolution d'une saisie d'URL.
 */
public abstract class UrlUtils {
    /**
     * A null url or a URI that fails to parse yields "". A URI with no host, such as a relative
     * path, passes an empty string on.
     */
    public static String hostOf(String url) {
        if (url == null || kotlin.text.StringsKt.isBlank(url)) return "";
        try {
            String host = new URI(url).getHost();
            return kotlin.text.StringsKt.removePrefix(host != null ? host : "", "www.");
        } catch (Exception e) { return ""; }
    }

    public static String buildSearchUrl(String texte, boolean lightweight, String engineId) {
        try {
            // Form-encodes the text as UTF-8 so it cannot break the query: a space becomes + and &
            // becomes %26.
            String encoded = URLEncoder.encode(texte, "UTF-8");
            // An unknown or null engineId matches no entry and falls back to the first entry of
            // the table.
            SearchEngine engine = SEARCH_ENGINES.stream()
                    .filter(e -> e.id.equals(engineId))
                    .findFirst()
                    .orElse(SEARCH_ENGINES.get(0));
            String base = lightweight && engine.lightweight != null ? engine.lightweight : engine.url;
            String region = "";
            return base + encoded + (!kotlin.text.StringsKt.isBlank(region) && engine.id.equals("duckduckgo") ? "&kl=" + region : "");
        } catch (Throwable throwable) { throw rethrow(throwable); }
    }

    /**
     * Anchored at the start: input beginning with http, https, file, about, data, mailto or tel
     * followed by a colon.
     */
    public static final RegexMatcher SCHEME_PATTERN =
            new RegexMatcher("^(https?|file|about|data|mailto|tel):", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Dot-separated labels of lowercase letters, digits and hyphens, ending in a label of two or
     * more letters, with an optional port and path, e.g. example.com:8080/a.
     */
    public static final RegexMatcher DOMAIN_PATTERN =
            new RegexMatcher("^([a-z0-9-]+\\.)+[a-z]{2,}(:\\d+)?(/.*)?$", java.util.regex.Pattern.CASE_INSENSITIVE);
    public static final RegexMatcher IP_PATTERN =
            new RegexMatcher("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?(/.*)?$");

    public static String resolveInput(String saisie, boolean lightweight, String engineId) {
        String s = kotlin.text.StringsKt.trim((CharSequence) saisie).toString();
        if (s.length() == 0) return "";
        if (kotlin.text.StringsKt.contains(s, ' ', false)) return buildSearchUrl(s, lightweight, engineId);
        if (SCHEME_PATTERN.pattern.matcher(s).find()) return s;
        if (s.startsWith("localhost")) return "http://" + s;
        if (DOMAIN_PATTERN.matches(s) || IP_PATTERN.matches(s)) return "https://" + s;
        return buildSearchUrl(s, lightweight, engineId);
    }

    /**
     * Order matters, because the first entry is the fallback for an unknown id. The third
     * constructor argument is the normal URL prefix and the fourth is the light one, or null.
     */
    public static final List<SearchEngine> SEARCH_ENGINES = java.util.Arrays.asList(
        new SearchEngine("duckduckgo", "DuckDuckGo",
            "https://duckduckgo.com/?q=",
            "https://html.duckduckgo.com/html/?q="),
        new SearchEngine("google", "Google",
            "https://www.google.com/search?q=",
            "https://www.google.com/search?gbv=1&q="),
        new SearchEngine("bing", "Bing",
            "https://www.bing.com/search?q=",
            null),
        new SearchEngine("qwant", "Qwant",
            "https://www.qwant.com/?q=",
            "https://lite.qwant.com/?q="),
        new SearchEngine("ecosia", "Ecosia",
            "https://www.ecosia.org/search?q=",
            null),
        new SearchEngine("brave", "Brave Search",
            "https://search.brave.com/search?q=",
            null)
    );

    /**
     * Deux derniers labels du nom de domaine, ou trois si le second label est un
     * suffixe public à deux labels (co.uk, com.au, gouv.fr…).
     */
    public static String registrableDomain(String host) {
        // host must not be null, or toLowerCase throws.
        String h = kotlin.text.StringsKt.trimEnd(host.toLowerCase(Locale.ROOT), '.');
        List<String> labels = kotlin.text.StringsKt.split(h, new char[]{'.'}, false, 0);
        if (labels.size() <= 2) return String.join(".", labels);

        String suffix = labels.get(labels.size() - 2);
        Collection<?> publicSuffixes = kotlin.collections.SetsKt.setOf(new String[]{"co", "com", "gov", "gouv", "org", "net", "ac", "edu"});
        // Example: labels [www, bbc, co, uk] give suffix co and a two-letter last label, so take
        // is 3 and the tail is [bbc, co, uk]. Labels [www, example, org] give take 2 and the tail
        // [example, org]. Labels [a, co, com] also give take 2, because com has three letters.
        int take = publicSuffixes.contains(suffix) && labels.get(labels.size() - 1).length() == 2
                ? Math.min(3, labels.size())
                : 2;
        List<String> tail =
                labels.subList(labels.size() - take, labels.size());
        return String.join(".", tail);
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping. The cast to T is erased, so
     * no throws clause is needed; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
