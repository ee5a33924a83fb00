/*
 * Immutable value holding a source's id, display name, short name, URL and optional fallback URL,
 * with equality and hashing over all five fields.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class Source {
    public final String fallbackUrl;
    public final String id;
    public final String name;
    public final String shortName;
    public final String url;

    public Source(String id, String name, String shortName, String url, String fallbackUrl) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two sources are equal only when all five fields match pairwise through Intrinsics.areEqual, so a
        // differing fallback URL alone makes them unequal.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Source)) {
            return false;
        }
        Source other = (Source) obj;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.shortName, other.shortName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, other.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fallbackUrl, other.fallbackUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // id is dereferenced directly, so hashCode needs a non-null id. name, shortName and url
        // are folded in through hashCode with multiplier 31, and a null fallbackUrl adds 0.
        int result = this.id.hashCode() * 31;
        int withName = (result + this.name.hashCode()) * 31;
        int withShortName = (withName + this.shortName.hashCode()) * 31;
        int withUrl = (withShortName + this.url.hashCode()) * 31;
        String fallbackUrl = this.fallbackUrl;
        return withUrl + (fallbackUrl == null ? 0 : fallbackUrl.hashCode());
    }

    @Override
    public final String toString() {
        // The labels are French (nom, court, secours) and differ from the field names.
        return "Source(id=" + this.id + ", nom=" + this.name + ", court=" + this.shortName + ", url=" + this.url + ", secours=" + this.fallbackUrl + ")";
    }
}
