/*
 * Immutable value describing a search engine by id, name, URL and an optional lightweight variant,
 * compared and hashed over all four fields.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class SearchEngine {
    public final String id;
    public final String lightweight;
    public final String name;
    public final String url;

    public SearchEngine(String id, String name, String url, String lightweight) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.lightweight = lightweight;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchEngine)) {
            return false;
        }
        SearchEngine other = (SearchEngine) obj;
        // Equality needs all four fields to match pairwise through Intrinsics.areEqual.
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, other.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lightweight, other.lightweight)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // id must be non-null here. name and url are folded in with multiplier 31 through hashCode,
        // and a null lightweight adds 0, so engines without one still hash.
        int result = this.id.hashCode() * 31;
        int withName = (result + this.name.hashCode()) * 31;
        int withUrl = (withName + this.url.hashCode()) * 31;
        String lightweight = this.lightweight;
        return withUrl + (lightweight == null ? 0 : lightweight.hashCode());
    }

    @Override
    public final String toString() {
        // The labels are French: nom for the name and leger for lightweight.
        return "Moteur(id=" + this.id + ", nom=" + this.name + ", url=" + this.url + ", leger=" + this.lightweight + ")";
    }
}
