/*
 * Runs one of three jobs chosen by kind. Kind 0 hands the url to an activity through a SENDTO
 * intent, kind 1 loads it in the bridge activity's current tab, and any other value, which the
 * HomeCache constructor sets, fetches a site icon. The icon job skips hosts whose icon file is
 * under seven days old or that were tried in the last fifteen minutes. Otherwise it downloads the
 * page, ranks the icon links the page declares, appends /favicon.ico, and tries up to five
 * candidates until HomeCache.saveIcon accepts one. owner is a JsBridge for kinds 0 and 1 and a
 * HomeCache otherwise.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;

import com.veldatix.viewer.MainActivity;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import app.bridge.MatchGroup;
import app.bridge.MatchResult;
import app.bridge.ProfileInstallerCallback;
import app.bridge.RegexMatcher;

/**
 * Background task: opens a "mailto"-style link or a page in the current tab for the
 * bridge, or fetches and stores the favicon of a site for the home cache.
 */
public final class FaviconTask implements Runnable {
    public final int kind;
    public final String url;
    public final Object owner;

    /**
     * Always builds an icon task: kind 2 goes to the default branch of run.
     */
    public FaviconTask(String url, final HomeCache self) {
        kind = 2; this.url = url; this.owner = self;
    }

    @Override public void run() {
        switch (kind) {
        // Any failure to start the activity, such as no app handling the intent, is swallowed.
        case 0: try { ((JsBridge) owner).activity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse(url))); } catch (Throwable ignored) {} break;
        case 1: { final MainActivity activity = ((JsBridge) owner).activity; activity.loadUrlInTab(url, activity.currentTab); } break;
        default: final HomeCache self = (HomeCache) owner; {
            String host = UrlUtils.hostOf(url);
            final File iconFile = self.iconFile(host);
            final Function0 clock = self.getClock();
            // iconAge becomes the age in milliseconds of the stored icon file; it stays null when
            // there is no file.
            Long iconAge = null;
            if (iconFile != null) {
                File existing = iconFile.exists() ? iconFile : null;
                if (existing != null) { long now = ((Number) clock.invoke()).longValue(); iconAge = now - existing.lastModified(); }
            }
            Long last = (Long) self.getMemoryCache().get(host);
            // Already recent? Otherwise attempt at most every 15 min,
            // successful or not.
            if (iconAge != null && iconAge < 7L * 24 * 3600 * 1000) return;   // frais < 7 j
            // Any attempt, successful or not, blocks another attempt for the same host for fifteen
            // minutes.
            if (last != null && ((Number) clock.invoke()).longValue() - last < 15L * 60 * 1000) return;
            // The attempt time is recorded before downloading, so a failed or slow fetch also
            // counts toward the fifteen-minute wait.
            self.getMemoryCache().put(host, (Long) clock.invoke());
            String html;
            try {
                // The page is read with a cap of 819200 bytes; any error is treated like an empty
                // page.
                byte[] pageBytes = self.downloadBytes(url, 819200);
                html = pageBytes != null ? new String(pageBytes, StandardCharsets.UTF_8) : null;
            } catch (Throwable t) {
                html = null;
            }
            // An empty page yields no link candidates, so only /favicon.ico is tried.
            if (html == null) html = "";
            URI base;
            try {
                base = new URI(url);
            } catch (Throwable t) {
                base = null;
            }
            List<String> candidates;
            // If the url cannot be parsed as a URI, nothing is tried, not even /favicon.ico.
            if (base == null) {
                candidates = java.util.Collections.emptyList();
            } else {
                // Candidates: the icon links of the page, then /favicon.ico
                ArrayList<Pair<String, Integer>> cands = new ArrayList<Pair<String, Integer>>();
                // Each tag found on the page is split into attributes. Attribute names are
                // lowercased, and a repeated name keeps its last value.
                Iterator tags = RegexMatcher.findAll(MimeSniffer.htmlTagPattern, html).iterator();
                while (tags.hasNext()) {
                    String tag = ((MatchResult) tags.next()).matcher.group();
                    Iterator attributeMatches = RegexMatcher.findAll(MimeSniffer.attributePattern, tag).iterator();
                    LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
                    while (attributeMatches.hasNext()) {
                        MatchResult attributeMatch = (MatchResult) attributeMatches.next();
                        String name = attributeMatch.getDestructured().get(1).toLowerCase(Locale.ROOT);
                        List<MatchGroup> groups = attributeMatch.groups;
                        MatchGroup group = groups.get(2);
                        String value;
                        // The value comes from group 2, else group 3, else group 4, else "".
                        if (group == null && (group = groups.get(3)) == null) {
                            MatchGroup unquoted = groups.get(4);
                            value = unquoted != null ? unquoted.value : null;
                            if (value == null) value = "";
                        } else {
                            value = group.value;
                        }
                        attributes.put(name, value);
                    }
                    String rel = attributes.get("rel");
                    if (rel == null) continue;
                    String relLower = rel.toLowerCase(Locale.ROOT);
                    String href = attributes.get("href");
                    if (href == null) continue;
                    // rel must contain "icon" as a space-separated word, or contain
                    // "apple-touch-icon" anywhere. For example, "shortcut icon" passes and
                    // "mask-icon" is skipped.
                    if (!StringsKt.split(relLower, new char[]{' '}, false, 0).contains("icon") && !relLower.contains("apple-touch-icon")) continue;
                    String type = attributes.get("type"); if (type == null) type = "";
                    String typeLower = type.toLowerCase(Locale.ROOT);
                    // Decode "&amp;" in the attribute value (attr="…?a=1&amp;b" en HTML).
                    String norm = StringsKt.trim((CharSequence) href).toString().replace("&amp;", "&");
                    // SVG icons are skipped, whether marked by their type or by a .svg path before
                    // a query, a fragment or the end of the link.
                    if (typeLower.contains("svg")) continue;
                    Pattern svgPattern = Pattern.compile("\\.svg(\\?|#|$)", ProfileInstallerCallback.ensureUnicodeCase(Pattern.CASE_INSENSITIVE));
                    if (svgPattern.matcher(norm).find()) continue;
                    URI uri;
                    try {
                        uri = base.resolve(norm);
                    } catch (Throwable t) {
                        uri = null;
                    }
                    // Links that cannot be resolved against the page, or that do not resolve to
                    // https, are dropped.
                    if (uri == null || !"https".equals(uri.getScheme())) continue;
                    // Declared size: the largest "sizes" entry; apple-touch-icon defaults to 180.
                    int score = relLower.contains("apple-touch-icon") ? 180 : 0;
                    String sizes = attributes.get("sizes");
                    if (sizes == null) sizes = "";
                    // Collects the width part of each WxH entry in sizes; the score becomes the
                    // largest of them.
                    List widths = SequencesKt.toList(SequencesKt.map(
                            RegexMatcher.findAll(new RegexMatcher("(\\d+)x\\d+"), sizes), new ActionDispatcher(7)));
                    Pattern icoPat = Pattern.compile("\\.ico$", ProfileInstallerCallback.ensureUnicodeCase(Pattern.CASE_INSENSITIVE));
                    String upath = uri.getPath() != null ? uri.getPath() : "";
                    boolean ico = icoPat.matcher(upath).find();
                    if (!widths.isEmpty()) {
                        Iterator iterator = widths.iterator();
                        if (!iterator.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        Comparable largest = (Comparable) iterator.next();
                        while (iterator.hasNext()) {
                            Comparable next = (Comparable) iterator.next();
                            if (largest.compareTo(next) < 0) {
                                largest = next;
                            }
                        }
                        score = ((Number) largest).intValue();
                    }
                    // With no usable size, an .ico counts as 32 and anything else as 48.
                    if (score == 0) score = ico ? 32 : 48;
                    // Rank (lower is better): sizes close to 128 first, sizes
                    // outside 48..256 far behind.
                    int pref;
                    // Worked ranks: "192x192" gives 64; no size and not .ico gives 80; "16x16
                    // 32x32" gives 300 + 96 = 396, plus 40 if the file is .ico. An
                    // apple-touch-icon always ranks 150, whatever its size.
                    if (relLower.contains("apple-touch-icon")) pref = 150;
                    else if (score >= 48 && score < 257) pref = Math.abs(score - 128);
                    else pref = 300 + Math.abs(score - 128);
                    if (ico) pref += 40;   // .ico ranks lower
                    cands.add(new Pair<String, Integer>(uri.toString(), pref));
                }
                // Best rank first, without duplicates.
                List<Pair<String, Integer>> sorted = CollectionsKt.sortedWith(cands, new SortComparator(1));
                ArrayList<String> urls = new ArrayList<String>();
                for (Pair<String, Integer> pair : sorted) urls.add((String) pair.getFirst());
                // LinkedHashSet keeps the first, best-ranked copy of each url in sorted order.
                List<String> distinct = CollectionsKt.toList(new LinkedHashSet<String>(urls));
                ArrayList<String> ordered = new ArrayList<String>(distinct);
                // /favicon.ico is added last, unless a page link already points to it.
                String defaultFav = base.resolve("/favicon.ico").toString();
                if (!ordered.contains(defaultFav)) ordered.add(defaultFav);
                candidates = ordered;
            }
            // At most five candidates are tried, each capped at 49152 bytes; a failed download
            // moves on to the next.
            for (String cand : (List<String>) CollectionsKt.take(candidates, 5)) {
                byte[] data;
                try {
                    data = self.downloadBytes(cand, 49152);
                } catch (Throwable t) {
                    data = null;
                }
                if (data == null) continue;
                // The task ends at the first icon that saveIcon accepts; if it accepts none, the
                // task simply returns.
                if (self.saveIcon(host, data)) return;
            }
        }
        break;
        }
    }

    /**
     * kind selects the bridge job: 0 for the intent, 1 for the tab load.
     */
    public FaviconTask(JsBridge bridge, String url, int kind) {
        this.kind = kind;
        this.owner = bridge;
        this.url = url;
    }
}
