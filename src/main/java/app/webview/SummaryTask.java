/*
 * Builds one summary request from the saved address, model and encrypted key plus the page's
 * non-image text, and sends it in the wire format that provider.format names. It then turns the
 * reply, or any failure, into an OkResult or ErrorResult. Setup problems with the key, the address
 * or the URL stop before any network call. Otherwise the request is sent up to twice, and the HTTP
 * status picks the message. The result goes into a fresh copy of tabState, that copy is stored on
 * activity.summaryState, and only then is ActivityRunnable(2) posted to the main handler.
 */
package app.webview;

import android.content.SharedPreferences;

import com.veldatix.viewer.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.DispatchingFunction;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

// Asks the configured AI provider for a summary of the page and hands the
// outcome, merged into a copy of the tab state, back to the activity.
public final class SummaryTask implements Runnable {
    /**
     * All inputs are fixed at construction; run copies them into locals once and never reassigns
     * them.
     */
    public final Provider provider;
    public final MainActivity activity;
    public final String languageCode;
    public final PageData page;
    public final JSONObject tabState;

    public SummaryTask(Provider provider, MainActivity activity, String languageCode, PageData page, JSONObject tabState) {
        this.provider = provider;
        this.activity = activity;
        this.languageCode = languageCode;
        this.page = page;
        this.tabState = tabState;
    }

    @Override
    public final void run() {
        try {
            Provider provider = this.provider;
            MainActivity activity = this.activity;
            String languageCode = this.languageCode;
            PageData page = this.page;
            JSONObject tabState = this.tabState;
            List providers = LlmClient.INSTANCE.getPROVIDERS();
            // Preference keys adresse, modele and cle hold the custom address, the model override
            // and the encrypted key; a null from getString becomes an empty string so later string
            // calls need no null checks.
            String address = ((SharedPreferences) activity.getAiStore().prefs).getString("adresse", "");
            if (address == null) {
                address = "";
            }
            String storedModel = ((SharedPreferences) activity.getAiStore().prefs).getString("modele", "");
            String model = storedModel == null ? "" : storedModel;
            String storedKey = ((SharedPreferences) activity.getAiStore().prefs).getString("cle", "");
            String apiKey;
            // The stored key is decrypted only when it is non-empty; a null or empty entry, or a
            // decryption that throws, all end as an empty apiKey.
            if (storedKey != null) {
                if (storedKey.length() <= 0) {
                    storedKey = null;
                }
                if (storedKey != null) {
                    Object decrypted;
                    try {
                        decrypted = SecureVault.decrypt(storedKey);
                    } catch (Throwable error) {
                        decrypted = new Result.Failure(error);
                    }
                    apiKey = (String) (decrypted instanceof Result.Failure ? "" : decrypted);
                } else {
                    apiKey = "";
                }
            } else {
                apiKey = "";
            }
            String title = page.title;
            String url = page.url;
            // Images carry no text worth summarizing.
            ArrayList textBlocks = new ArrayList<>();
            Iterator iterator = page.blocks.iterator();
            while (iterator.hasNext()) {
                Object block = iterator.next();
                if (!((Block) block).type.equals("img")) {
                    textBlocks.add(block);
                }
            }
            // The remaining blocks keep their order and are joined with newlines through
            // ActionDispatcher(3) into pageText.
            String pageText = CollectionsKt.joinToString(textBlocks, "\n", "", "", -1, "...", new ActionDispatcher(3));
            Object result;
            // The apiKey test runs before the address test, so when both fail the key message
            // wins; only the provider whose id is perso needs a configured address.
            if (StringsKt.isBlank(apiKey)) {
                result = new ErrorResult("Ajoutez d'abord votre cl\u00e9 dans R\u00e9glages \u203a R\u00e9sum\u00e9 par IA");
            } else if (provider.id.equals("perso") && StringsKt.isBlank(address)) {
                result = new ErrorResult("Indiquez l'adresse du service compatible OpenAI");
            } else {
                // An address that is empty after trimming falls back to provider.address, so a
                // blank setting uses the provider default; the model falls back the same way to
                // provider.model.
                String trimmedAddress = StringsKt.trim((CharSequence) address).toString();
                String baseUrl = StringsKt.trimEnd(trimmedAddress.length() == 0 ? provider.address : trimmedAddress, '/');
                String modelName = StringsKt.trim((CharSequence) model).toString();
                if (modelName.length() == 0) {
                    modelName = provider.model;
                }
                // A languageCode absent from LANGUAGES, or mapped to null, makes the prompt ask
                // for French.
                String language = (String) ((Map) LlmClient.INSTANCE.getLANGUAGES()).get(languageCode);
                String systemPrompt = "You summarize web pages for a browser user. Write the summary in "
                        + (language == null ? "French" : language)
                        + " only. Start with one short sentence giving the main point, then 3 to 6 bullet points (lines starting with \"- \") with the key facts. Use only information present in the page; do not invent anything. Plain text, no Markdown headings.";
                // pageText is cut to 12000 characters before it is joined with the title
                // and URL into the user message.
                String userPrompt = "Title: " + title + "\nURL: " + url + "\n\nPage text:\n" + StringsKt.take(pageText, 12000);
                String format = provider.format;
                LlmRequest request;
                // There are three request shapes. Format anthropic posts to /messages with the
                // system prompt as a top-level field and max_tokens 1024. Format gemini puts the
                // model name in the path. Any other format is treated as chat completions, with
                // system and user messages and a Bearer header.
                if (format.equals("anthropic")) {
                    String endpoint = baseUrl + "/messages";
                    Map headers = MapsKt.mapOf(new Pair("x-api-key", apiKey), new Pair("anthropic-version", "2023-06-01"),
                            new Pair("Content-Type", "application/json"));
                    String body = new JSONObject().put("model", modelName).put("max_tokens", 1024).put("system", systemPrompt)
                            .put("messages",
                            new JSONArray().put(new JSONObject().put("role", "user").put("content", userPrompt))).toString();
                    request = new LlmRequest(endpoint, headers, body);
                } else if (format.equals("gemini")) {
                    String endpoint = baseUrl + "/models/" + modelName + ":generateContent";
                    Map headers = MapsKt.mapOf(new Pair("x-goog-api-key", apiKey), new Pair("Content-Type", "application/json"));
                    String body = new JSONObject()
                            .put("systemInstruction",
                            new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", systemPrompt))))
                            .put("contents",
                            new JSONArray()
                            .put(new JSONObject().put("role", "user")
                            .put("parts", new JSONArray().put(new JSONObject().put("text", userPrompt))))).toString();
                    request = new LlmRequest(endpoint, headers, body);
                } else {
                    // /chat/completions is appended only when baseUrl does not end with it, so a
                    // base address that passes that test is used unchanged.
                    String endpoint = !baseUrl.endsWith("/chat/completions") ? baseUrl.concat("/chat/completions") : baseUrl;
                    Pair[] headerPairs = new Pair[2];
                    String authorization = "Bearer ".concat(apiKey);
                    headerPairs[0] = new Pair("Authorization", authorization);
                    headerPairs[1] = new Pair("Content-Type", "application/json");
                    Map headers = MapsKt.mapOf(headerPairs);
                    String body = new JSONObject().put("model", modelName)
                            .put("messages",
                            new JSONArray().put(new JSONObject().put("role", "system").put("content", systemPrompt))
                            .put(new JSONObject().put("role", "user").put("content", userPrompt))).toString();
                    request = new LlmRequest(endpoint, headers, body);
                }
                // The check runs on the final endpoint rather than the base address, so every
                // format's URL goes through LlmClient.isHttpsUrl before postRequest is called.
                if (!LlmClient.INSTANCE.isHttpsUrl(request.url)) {
                    result = new ErrorResult("Adresse refus\u00e9e : https obligatoire");
                } else {
                    Object response;
                    try {
                        // A throwing postRequest is caught and kept as the response, so a network
                        // failure flows into the same checks as a normal reply.
                        response = LlmClient.INSTANCE.postRequest(request);
                    } catch (Throwable error) {
                        response = new Result.Failure(error);
                    }
                    // One retry when the request fails outright.
                    if (response instanceof Result.Failure) {
                        try {
                            response = LlmClient.INSTANCE.postRequest(request);
                        } catch (Throwable error) {
                            response = new Result.Failure(error);
                        }
                    }
                    // When the check on the response is still non-null after the second attempt,
                    // the service is reported unreachable; otherwise the casts take the first value as
                    // the HTTP status and the second as the body.
                    if (!(response instanceof Result.Failure)) {
                        Pair pair = (Pair) response;
                        int status = ((Number) pair.getFirst()).intValue();
                        String responseBody = (String) pair.getSecond();
                        // Statuses 401 and 403 both mean the key was refused and 429 means the
                        // quota was hit; any other status outside 200 to 299, for example 500,
                        // gets the generic error.
                        if (status != 401 && status != 403) {
                            if (status == 429) {
                                result = new ErrorResult("Quota du fournisseur atteint, r\u00e9essayez plus tard");
                            } else if (200 <= status && status < 300) {
                                Object parsed;
                                // A missing JSON field makes getJSONArray or getJSONObject throw.
                                // That throw is caught and ends, like an all-blank reply, as the
                                // unreadable-reply error.
                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    String text;
                                    if (format.equals("anthropic")) {
                                        // Only entries of content whose type is text are kept,
                                        // joined with no separator through ActionDispatcher(6); all
                                        // other block types are dropped.
                                        JSONArray content = json.getJSONArray("content");
                                        IntRange range = RangesKt.until(0, content.length());
                                        int capacity = CollectionsKt.collectionSizeOrDefault(range, 10);
                                        ArrayList items = new ArrayList<>(capacity);
                                        Iterator rangeIterator = range.iterator();
                                        while (rangeIterator.hasNext()) {
                                            items.add(content.getJSONObject(((IntIterator) rangeIterator).nextInt()));
                                        }
                                        ArrayList textItems = new ArrayList<>();
                                        for (Object item : items) {
                                            if (Intrinsics.areEqual(((JSONObject) item).optString("type"), "text")) {
                                                textItems.add(item);
                                            }
                                        }
                                        text = CollectionsKt.joinToString(textItems, "", "", "", -1, "...", new ActionDispatcher(6));
                                    } else if (format.equals("gemini")) {
                                        // Only the first candidate is read, and its parts are
                                        // joined with no separator through DispatchingFunction(4, parts).
                                        JSONArray parts = json.getJSONArray("candidates").getJSONObject(0)
                                                .getJSONObject("content").getJSONArray("parts");
                                        text = CollectionsKt.joinToString(RangesKt.until(0, parts.length()), "", "", "", -1, "...", new DispatchingFunction(4, parts));
                                    } else {
                                        // optString gives an empty string instead of throwing when
                                        // content is absent, and the trim step below then turns
                                        // that into the unreadable-reply error.
                                        text = json.getJSONArray("choices").getJSONObject(0).getJSONObject("message")
                                                .optString("content");
                                    }
                                    String trimmed = StringsKt.trim((CharSequence) text).toString();
                                    parsed = trimmed;
                                    // An empty trimmed text becomes null, so it is handled exactly
                                    // like a failed parse.
                                    if (trimmed.length() == 0) {
                                        parsed = null;
                                    }
                                } catch (Throwable error) {
                                    parsed = new Result.Failure(error);
                                }
                                String summary = (String) (parsed instanceof Result.Failure ? null : parsed);
                                if (summary != null) {
                                    result = new OkResult(summary);
                                } else {
                                    result = new ErrorResult("R\u00e9ponse de l'IA illisible");
                                }
                            } else {
                                result = new ErrorResult("Le service d'IA a r\u00e9pondu par une erreur");
                            }
                        } else {
                            result = new ErrorResult("Cl\u00e9 refus\u00e9e par le fournisseur");
                        }
                    } else {
                        result = new ErrorResult("Service d'IA injoignable");
                    }
                }
            }
            // Round-tripping through toString gives an independent copy, so the caller's tabState
            // object is never modified.
            String stateText = tabState.toString();
            JSONObject state = new JSONObject(stateText);
            if (result instanceof OkResult) {
                state.put("etat", "fini").put("texte", ((OkResult) result).text);
            } else {
                if (!(result instanceof ErrorResult)) {
                    throw new NoWhenBranchMatchedException();
                }
                state.put("etat", "erreur").put("message", ((ErrorResult) result).message);
            }
            // summaryState is assigned before the post so the action running on the main thread
            // reads the new state.
            activity.summaryState = state;
            activity.mainHandler.post(new ActivityRunnable(2, activity));
        } catch (Throwable thrown) {
            // Any throwable, including a checked JSONException from the copy step, leaves run
            // unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * The compiler treats the inferred T as unchecked, which lets a checked exception escape a
     * method that declares none; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
