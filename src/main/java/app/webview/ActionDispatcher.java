/*
 * Packs several small callbacks into one class, and each instance picks its behaviour from the
 * kind set at construction. As a Function0, invoke() returns the current time in milliseconds, or
 * Unit for kind 8. As a Function1, invoke(arg) maps its argument by kind: XML fragments for image
 * types and relationships, text pulled from blocks, pairs or JSON, a link title and target from a
 * regex match, an integer parse, or two hex digits for a byte. As an insets listener, it pads the
 * view by the insets and reports them consumed.
 */
package app.webview;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.IndexedValue;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Plusieurs petites fonctions regroupées dans une seule classe, choisies par {@code kind}.
 */
    public final class ActionDispatcher implements Function0, Function1, OnApplyWindowInsetsListener {
        public ActionDispatcher(int kind) {
            this.kind = kind;
        }

        public final int kind;

        @Override
        public Object invoke() {
            switch (this.kind) {
                case 0:
                    return Long.valueOf(System.currentTimeMillis());
                case 8:
                    return Unit.INSTANCE;
                default:
                    // Every kind other than 8 returns the time, including the kinds used by
                    // invoke(arg).
                    return Long.valueOf(System.currentTimeMillis());
            }
        }

        @Override
        public final Object invoke(Object obj) {
            switch (this.kind) {
                case 1:
                    String extension = (String) obj;
                    // For "png" this gives a Default element with ContentType "image/png".
                    return "<Default Extension=\"" + extension + "\" ContentType=\"image/" + extension + "\"/>";
                case 2:
                    IndexedValue indexed = (IndexedValue) obj;
                    Pair pair = (Pair) indexed.getValue();
                    // Relationship ids count from 1, so the item at index 0 gets rIdImg1,
                    // targeting "media/" followed by the pair's first value.
                    return "<Relationship Id=\"rIdImg" + (indexed.getIndex() + 1) + "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"media/" + pair.getFirst() + "\"/>";
                case 3:
                    Block block = (Block) obj;
                    return block.text;
                case 4:
                    MatchResult matchResult = (MatchResult) obj;
                    CharSequence innerText = matchResult.getGroupValues().get(2);
                    kotlin.text.Regex tagPattern = HtmlPatterns.tagPattern;
                    // Group 2 is the inner text: tags are removed first, then five entities are
                    // decoded in order, starting with &amp;.
                    String stripped = tagPattern.replace(innerText, "");
                    String decoded = stripped.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
                    String text = kotlin.text.StringsKt.trim((CharSequence) decoded).toString();
                    if (text.length() == 0) {
                        // When the text is empty after trimming, group 1, the link, becomes the
                        // title; titles are cut to 200 characters.
                        text = matchResult.getGroupValues().get(1);
                    }
                    String title = StringsKt.take(text, 200);
                    String link = matchResult.getGroupValues().get(1);
                    return new Pair(title, link.replace("&amp;", "&"));
                case 5:
                    Pair entry = (Pair) obj;
                    return (String) entry.getSecond();
                case 6:
                    return ((JSONObject) obj).optString("text");
                case 7:
                    app.bridge.MatchResult widthMatch = (app.bridge.MatchResult) obj;
                    // Group 1 has to be decimal digits; anything else makes parseInt throw
                    // NumberFormatException.
                    return Integer.valueOf(Integer.parseInt(widthMatch.getDestructured().get(1)));
                case 10:
                    // Kind 10 and every unlisted kind format one byte as two lowercase hex digits;
                    // byte -1 gives "ff", because Formatter treats a negative Byte as unsigned.
                    return String.format("%02x", (Byte) obj);
                default:
                    return String.format("%02x", (Byte) obj);
            }
        }

        @Override
        public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            // The view's padding is replaced on all four sides from the system bar and IME insets, and
            // the CONSUMED state is returned instead of the incoming insets.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        }
    }
