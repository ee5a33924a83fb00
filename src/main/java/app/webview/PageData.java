/*
 * Immutable value for a page extracted by MainActivity.extractArticle: title, URL and the content
 * blocks in page order.
 */
package app.webview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Page extraite : titre, adresse et blocs de contenu. */
public final class PageData {
    public final String title;
    public final String url;
    public final List<Block> blocks;

    public PageData(String title, String url, List<Block> blocks) {
        this.title = title;
        this.url = url;
        this.blocks = blocks;
    }

    /**
     * Lit le JSON du script d'extraction ({titre, url, blocs: [{t, x, src, w, h}]}) ; la page
     * reçoit l'adresse [url] de l'onglet.
     */
    public static PageData parse(String json, String url) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray blocs = root.optJSONArray("blocs");
        List<Block> blocks = new ArrayList<>();
        for (int i = 0; blocs != null && i < blocs.length(); i++) {
            JSONObject block = blocs.getJSONObject(i);
            blocks.add(new Block(block.optString("t"), block.optString("x"), block.optString("src"), block.optInt("w"), block.optInt("h")));
        }
        return new PageData(root.optString("titre"), url, blocks);
    }
}
