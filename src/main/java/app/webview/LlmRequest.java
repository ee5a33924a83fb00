/*
 * Immutable value holding a request's URL, headers and body, with equality, hashing and a text
 * form built from all three fields.
 */
package app.webview;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/** Requête empaquetée : URL cible, entêtes et corps. */
public final class LlmRequest {
    /** URL cible de la requête. */
    public final String url;

    /** Entêtes associés à la requête. */
    public final Object entetes;

    /** Corps de la requête. */
    public final String corps;

    /** Entêtes : paires clef → valeur. */
    public LlmRequest(String url, Map entetes, String corps) {
        this.url = url;
        this.entetes = entetes;
        this.corps = corps;
    }

    /** Entêtes, lus par LlmClient.postRequest. */
    public Map<String, String> getHeaders() {
        return (Map<String, String>) this.entetes;
    }

    /** Corps, lu par LlmClient.postRequest. */
    public String getBody() {
        return this.corps;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LlmRequest)) return false;
        LlmRequest that = (LlmRequest) other;
        return Intrinsics.areEqual(this.url, that.url) && this.entetes.equals(that.entetes) && this.corps.equals(that.corps);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes as (url * 31 + headers) * 31 + body, so the URL and headers
        // carry more weight than the body, and equal requests under equals get equal hashes.
        return this.corps.hashCode() + ((this.entetes.hashCode() + (this.url.hashCode() * 31)) * 31);
    }

    @Override
    public String toString() {
        return "Requete(url=" + this.url + ", entetes=" + this.entetes + ", corps=" + this.corps + ")";
    }
}
