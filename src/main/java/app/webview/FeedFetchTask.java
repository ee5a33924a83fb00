/*
 * Callable that refreshes one news source's cached RSS file and returns a JSON summary for it. A
 * file that is absent or older than 30 minutes is downloaded again with retries, and the download
 * is kept only if it parses into at least one item. The cached file is then parsed. When it has an
 * item from the last 7 days, two headlines go into titres. HomeCache supplies the cache directory,
 * the clock, downloads and the image helpers. The result's etat is indisponible, perime or ok, and
 * horsLigne reports a failed refresh.
 */
package app.webview;

import android.text.format.DateUtils;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * FeedFetchTask
 * Met à jour le flux d'une source si besoin et construit son résumé JSON.
 */
public final class FeedFetchTask implements Callable {
    public final HomeCache provider;
    public final Source source;

    /**
     * When true, headlines carry a null image and no image is read or downloaded.
     */
    public final boolean offline;

    public FeedFetchTask(HomeCache provider, Source source, boolean offlineOnly) {
        this.provider = provider;
        this.source = source;
        this.offline = offlineOnly;
    }

    @Override
    public final Object call() throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException, NoSuchAlgorithmException, JSONException {
        HomeCache homeCache = provider;
        File cacheDir = homeCache.cacheSubDir("actualites");
        Source source = this.source;
        File file = new File(cacheDir, "flux-" + source.id + ".xml");
        boolean exists = file.exists();
        Function0 clock = homeCache.getClock();
        boolean horsLigne;
        // A missing file gets age Long.MAX_VALUE, so it is always fetched. For example, a file
        // written 40 minutes ago has age 2,400,000 ms, which is above the 1,800,000 limit.
        long age = exists ? ((Number) clock.invoke()).longValue() - file.lastModified() : Long.MAX_VALUE;
        // nouveau téléchargement si le fichier a plus de 30 minutes
        if (age > 1800000L) {
            String fallbackUrl = source.fallbackUrl;
            // The main URL gets two tries, plus a third try on fallbackUrl when one is set.
            int attempts = fallbackUrl != null ? 3 : 2;
            horsLigne = false;
            int attempt = 0;
            while (attempt < attempts) {
                Object downloaded;
                try {
                    String url;
                    // Attempts 0 and 1 use source.url; attempt 2 exists only when fallbackUrl is
                    // non-null.
                    if (attempt == 2) {
                        url = fallbackUrl;
                    } else {
                        url = source.url;
                    }
                    downloaded = homeCache.downloadBytes(url, 3145728);
                } catch (Throwable e) {
                    downloaded = new Result.Failure(e);
                }
                // A download exception counts as a failed try, just like a null result.
                if (downloaded instanceof Result.Failure) {
                    downloaded = null;
                }
                byte[] bytes = (byte[]) downloaded;
                if (bytes != null) {
                    Object valid;
                    try {
                        // The bytes are written only when parseItems(text, 8) returns a non-empty
                        // list, so an empty or unparsable download never replaces the cached file.
                        valid = !RssParser.INSTANCE.parseItems(new String(bytes, Charsets.UTF_8), 8).isEmpty();
                    } catch (Throwable e) {
                        valid = new Result.Failure(e);
                    }
                    if (valid instanceof Result.Failure) {
                        valid = Boolean.FALSE;
                    }
                    if ((Boolean) valid) {
                        // A successful write clears horsLigne and ends the loop; the write also
                        // resets the file's age.
                        FilesKt.writeBytes(file, bytes);
                        horsLigne = false;
                        break;
                    }
                }
                // The 800 ms pause happens only after the first failed try.
                if (attempt == 0) {
                    Thread.sleep(800L);
                }
                attempt++;
                // This stays true if every try fails; any older file is still summarised below.
                horsLigne = true;
            }
        } else {
            horsLigne = false;
        }
        // The summary starts with id, source, court, an empty titres array and horsLigne; etat is
        // added last.
        JSONObject base = new JSONObject().put("id", source.id).put("source", source.name);
        String shortName = source.shortName;
        JSONObject summary = base.put("court", shortName).put("titres", new JSONArray()).put("horsLigne", horsLigne);
        JSONObject result;
        // No cached file, or a file that fails to parse, gives etat indisponible.
        if (!file.exists()) {
            result = summary.put("etat", "indisponible");
        } else {
            Object parsed;
            try {
                parsed = RssParser.INSTANCE.parseItems(kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8), 50);
            } catch (Throwable e) {
                parsed = new Result.Failure(e);
            }
            List list = (List) (parsed instanceof Result.Failure ? null : parsed);
            if (list == null) {
                result = summary.put("etat", "indisponible");
            } else {
                // maj is the largest headline date, or 0 when the list is empty.
                Iterator iterator = list.iterator();
                Long latest;
                if (!iterator.hasNext()) {
                    latest = null;
                } else {
                    latest = ((Headline) iterator.next()).date;
                    while (iterator.hasNext()) {
                        Long candidate = ((Headline) iterator.next()).date;
                        if (latest.compareTo(candidate) < 0) {
                            latest = candidate;
                        }
                    }
                }
                summary.put("maj", latest != null ? latest.longValue() : 0L);
                List allSources = RssParser.INSTANCE.getSOURCES();
                long now = ((Number) clock.invoke()).longValue();
                // An empty list skips the titles and gives etat perime.
                if (!list.isEmpty()) {
                    Iterator newestIterator = list.iterator();
                    if (!newestIterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // newest is the largest date. For example, with now at 1,000,000,000,000 it
                    // must be at least 999,395,200,000 for titles to be shown; otherwise etat
                    // becomes perime.
                    long newest = ((Headline) newestIterator.next()).date;
                    while (newestIterator.hasNext()) {
                        long candidate = ((Headline) newestIterator.next()).date;
                        if (newest < candidate) {
                            newest = candidate;
                        }
                    }
                    // le flux n'est affiché que s'il a un titre de moins de 7 jours
                    if (newest >= now - DateUtils.WEEK_IN_MILLIS) {
                        // Takes the first two items after sorting with SortComparator(4), and each
                        // one is tagged with the source's short name.
                        Iterable top = CollectionsKt.take(CollectionsKt.sortedWith(list, new SortComparator(4)), 2);
                        JSONArray titles = summary.getJSONArray("titres");
                        for (Headline headline : (Iterable<Headline>) top) {
                            JSONObject item = new JSONObject().put("titre", headline.text).put("lien", headline.link).put("date", headline.date).put("source", shortName);
                            Object image;
                            if (this.offline) {
                                image = JSONObject.NULL;
                            } else {
                                String imageUrl = headline.image;
                                String dataUri = null;
                                if (imageUrl != null) {
                                    // l'image est mise en cache sous une empreinte de son adresse
                                    File imageDir = homeCache.cacheSubDir("actualites");
                                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                    byte[] urlBytes = imageUrl.getBytes(Charsets.UTF_8);
                                    byte[] digest = messageDigest.digest(urlBytes);
                                    // The file name is the first 24 characters of the string built
                                    // from the digest, plus .jpg, so the same image URL always
                                    // maps to the same file.
                                    String fileName = StringsKt.take(kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", new ActionDispatcher(12)), 24).concat(".jpg");
                                    File imageFile = new File(imageDir, fileName);
                                    // An image already cached is reused with no network call.
                                    if (imageFile.exists()) {
                                        dataUri = homeCache.toDataUri(FilesKt.readBytes(imageFile));
                                    } else {
                                        Object fetched;
                                        try {
                                            fetched = null;
                                            byte[] imageBytes = homeCache.downloadBytes(imageUrl, 6291456);
                                            // A new image is kept only when detectImageMime
                                            // recognises it and resizeJpeg(96, true, ...) returns
                                            // bytes; those resized bytes are cached and returned
                                            // as a data URI.
                                            if (imageBytes != null && homeCache.detectImageMime(imageBytes) != null) {
                                                byte[] resized = homeCache.resizeJpeg(96, true, imageBytes);
                                                if (resized != null) {
                                                    FilesKt.writeBytes(imageFile, resized);
                                                    fetched = homeCache.toDataUri(resized);
                                                }
                                            }
                                        } catch (Throwable e) {
                                            fetched = new Result.Failure(e);
                                        }
                                        // Any failure leaves the image as JSON null but still
                                        // keeps the headline.
                                        if (fetched instanceof Result.Failure) {
                                            fetched = null;
                                        }
                                        dataUri = (String) fetched;
                                    }
                                }
                                image = dataUri == null ? JSONObject.NULL : dataUri;
                            }
                            titles.put(item.put("image", image));
                        }
                        result = summary.put("etat", "ok");
                        // Returns early so the perime state below is skipped.
                        return result;
                    }
                }
                result = summary.put("etat", "perime");
            }
        }
        return result;
    }
}
