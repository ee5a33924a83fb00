/*
 * Implements the callback invoke for two uses, chosen by which constructor ran. The (MainActivity,
 * String) constructor sets kind 0: invoke then receives a TextToSpeech engine and reads the stored
 * string aloud in chunks. The (String, MainActivity) constructor sets kind 1: invoke then receives a
 * PageData and exports it under the stored format. Markdown is built and written right here, DOCX
 * is handed to a BackgroundTask on a new thread, and any other format is printed from the current
 * tab's WebView to PDF. Every export writes into the activity's cache directory and delivers the
 * result through a PermissionOrSaveAction that carries a display name built from the page title.
 */
package app.webview;

import android.print.PdfVersFichier;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.veldatix.viewer.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/** Action à deux usages : lecture vocale d'un texte (kind 0) ou export de la page extraite en MD, DOCX ou PDF (kind 1). */
public final class PageAction implements Function1<Object, Object> {
    /**
     * Set by the constructor, 0 for speech and 1 for export; any value other than 0 takes the
     * export branch of invoke.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * In speech mode this holds the text to read aloud. In export mode it is the file extension:
     * md and docx are handled specially, and any other value goes to PDF.
     */
    public final String format;
    public PageAction(MainActivity activity, String format) {
        this.kind = 0;
        this.activity = activity;
        this.format = format;
    }
    @Override
    public final Object invoke(Object argument) {
        MainActivity activity = this.activity;
        String format = this.format;
        switch (kind) {
            case 0: {
                TextToSpeech tts = (TextToSpeech) argument;
                // The engine language is set from the activity's language code before anything is
                // queued.
                tts.setLanguage(new Locale(activity.getLanguage()));
                // découpe en blocs de 3500 caractères au plus, lus à la suite (utterance id "dj" + n)
                int length = format.length();
                // Capacity is the chunk count rounded up: 7000 characters give 2 chunks, 7001 give
                // 3.
                List<String> blocs = new ArrayList<>(length / 3500 + (length % 3500 == 0 ? 0 : 1));
                // The start >= 0 test stops the loop if start + 3500 overflows int. An empty text
                // yields no chunks, so nothing is spoken.
                for (int start = 0; start >= 0 && start < length; ) {
                    int end = start + 3500;
                    // The last chunk is clipped to the text length. For 8000 characters the chunks
                    // cover 0-3500, 3500-7000 and 7000-8000.
                    blocs.add(format.subSequence(start, end >= 0 && end <= length ? end : length).toString());
                    start = end;
                }
                int nb = 0;
                for (String bloc : blocs) {
                    // The first chunk flushes whatever the engine was already saying and later
                    // chunks queue behind it, so a new reading replaces the old one.
                    tts.speak(bloc, nb == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "dj" + nb++);
                }
                return Unit.INSTANCE;
            }
            default: {
                PageData page = (PageData) argument;
                // A null page, which is what a failed extraction delivers, produces no export and
                // no message.
                if (page != null) {
                    String title = page.title;
                    // nom de fichier : caractères interdits et espaces multiples remplacés, 80 caractères au plus
                    String cleaned = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]").matcher(title).replaceAll(" ");
                    String collapsed = Pattern.compile("\\s+").matcher(cleaned).replaceAll(" ");
                    String base = StringsKt.trimEnd(StringsKt.take(StringsKt.trim((CharSequence) collapsed).toString(), 80), '.', ' ');
                    // An empty base falls back to page, so a title made only of forbidden
                    // characters still gives a name such as page.md.
                    String fileName = (base.length() == 0 ? "page" : base) + "." + format;
                    // The cache file is named from the current time rather than the title, so user
                    // text never reaches the path; the cleaned title travels separately as
                    // fileName.
                    File file = new File(activity.getCacheDir(), "export-" + System.currentTimeMillis() + "." + format);
                    // Created before the format branch so that all three formats deliver through
                    // the same object; the mode 1 here differs from the 2 used for the PDF
                    // wrapper.
                    PermissionOrSaveAction exporter = new PermissionOrSaveAction(activity, fileName, file, 1);
                    if (format.equals("md")) {
                        long now = System.currentTimeMillis();
                        // Front matter block. Title, source and saved go through yamlQuote, while
                        // the heading and Source line of the body use the raw strings.
                        StringBuilder builder = new StringBuilder("---\ntitle: ");
                        builder.append(yamlQuote(title));
                        builder.append("\nsource: ");
                        String url = page.url;
                        builder.append(yamlQuote(url));
                        builder.append("\nsaved: ");
                        // Locale.ROOT keeps digits and separators independent of the device
                        // locale; XXX writes the zone offset, such as +02:00.
                        String saved = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
                                .format(new Date(now));
                        builder.append(yamlQuote(saved));
                        builder.append("\ngenerator: \"PAGELIGHT Reader\"\n---\n\n# ");
                        builder.append(title);
                        builder.append("\n\nSource: <");
                        builder.append(url);
                        builder.append(">\n\n");
                        String previous = "";
                        // previous holds the tag of the last emitted block and is used to open and
                        // close runs of list items with a blank line.
                        for (Block block : page.blocks) {
                            String text = block.text;
                            // le titre principal figure déjà en tête du document
                            if (block.type.equals("h1") && title.equals(text)) {
                                continue;
                            }
                            String tag = block.type;
                            // A blank line before the first item of a list separates it from the
                            // preceding text, while consecutive items stay on adjacent lines.
                            if (tag.equals("li") && !previous.equals("li")) {
                                builder.append('\n');
                            }
                            switch (tag) {
                                // h1 is demoted to ## because the single # heading is already
                                // taken by the document title.
                                case "h1":
                                case "h2":
                                    builder.append("\n## ");
                                    builder.append(text);
                                    builder.append("\n\n");
                                    break;
                                case "h3":
                                    builder.append("\n### ");
                                    builder.append(text);
                                    builder.append("\n\n");
                                    break;
                                case "img": {
                                    String src = block.source;
                                    // Only sources starting with http are kept. Relative or data
                                    // sources are dropped silently, yet previous still becomes
                                    // img.
                                    if (src.startsWith("http")) {
                                        builder.append("\n![");
                                        builder.append(text.replace("]", ""));
                                        builder.append("](");
                                        builder.append(src.replace(" ", "%20"));
                                        builder.append(")\n\n");
                                    }
                                    break;
                                }
                                case "li":
                                    builder.append("- ");
                                    builder.append(text);
                                    builder.append('\n');
                                    break;
                                case "q":
                                    builder.append("> ");
                                    builder.append(text);
                                    builder.append("\n\n");
                                    break;
                                default:
                                    // Ends a preceding list with a blank line so that this
                                    // paragraph is not joined to the last item.
                                    if (previous.equals("li")) {
                                        builder.append('\n');
                                    }
                                    builder.append(text);
                                    builder.append("\n\n");
                                    break;
                            }
                            previous = tag;
                        }
                        // Any run of three or more newlines left by the appends above collapses
                        // into a single blank line.
                        String markdown = Pattern.compile("\n{3,}").matcher(builder.toString()).replaceAll("\n\n");
                        // retire les blancs de fin
                        CharSequence trimmed = "";
                        // Scans back to the last character that is not whitespace. If there is
                        // none, trimmed stays empty and the file holds only a newline.
                        for (int i = markdown.length() - 1; i >= 0; i--) {
                            if (!CharsKt.isWhitespace(markdown.charAt(i))) {
                                trimmed = markdown.subSequence(0, i + 1);
                                break;
                            }
                        }
                        FilesKt.writeText(file, trimmed.toString() + "\n", Charsets.UTF_8);
                        // The file is fully written before delivery starts.
                        exporter.invoke("text/markdown");
                    } else if (format.equals("docx")) {
                        TabState tab = activity.currentTab;
                        WebView webView;
                        WebSettings settings;
                        String userAgent;
                        // Any link in this chain may be missing; a null at any step gives an empty
                        // user agent instead of aborting the export.
                        if (tab == null || (webView = tab.webView) == null || (settings = webView.getSettings()) == null
                                || (userAgent = settings.getUserAgentString()) == null) {
                            userAgent = "";
                        }
                        CookieManager cookies = CookieManager.getInstance();
                        // DOCX building runs off the main thread, and BackgroundTask posts the
                        // outcome back to the main handler.
                        new Thread(new BackgroundTask(activity, page, userAgent, cookies, file, exporter)).start();
                    } else {
                        TabState tab = activity.currentTab;
                        // Without a current tab or WebView the PDF branch does nothing and shows
                        // no message.
                        if (tab != null) {
                            WebView webView = tab.webView;
                            if (webView != null) {
                                // Prints to A4 at 300 by 300 dpi with no minimum margins.
                                PrintAttributes attributes = new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .setResolution(new PrintAttributes.Resolution("dj", "PAGELIGHT", 300, 300))
                                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                                activity.resetToBlank();
                                PdfVersFichier writer = new PdfVersFichier(attributes);
                                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(fileName);
                                // Writes the adapter's output into file and reports to a new
                                // PermissionOrSaveAction that wraps exporter with mode 2.
                                writer.ecrire(adapter, file, new PermissionOrSaveAction(exporter, file, activity, 2));
                            }
                        }
                    }
                }
                // Both branches return the same Unit value.
                return Unit.INSTANCE;
            }
        }
    }
    public PageAction(String format, MainActivity activity) {
        this.kind = 1;
        this.format = format;
        this.activity = activity;
    }

    /** Chaîne YAML entre guillemets (échappements JSON, sans échapper « / »). */
    private static String yamlQuote(String s) {
        return JSONObject.quote(s).replace("\\/", "/");
    }
}
