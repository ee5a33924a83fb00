/*
 * Immutable value for one headline: text, link, a long date and an optional image, compared and
 * hashed over all four fields.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

public final class Headline {
    public final long date;
    public final String image;
    public final String link;
    public final String text;

    public Headline(String text, String link, long date, String image) {
        this.text = text;
        this.link = link;
        this.date = date;
        this.image = image;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Headline)) {
            return false;
        }
        Headline other = (Headline) obj;
        if (!Intrinsics.areEqual(this.text, other.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.link, other.link)) {
            return false;
        }
        // date is compared as a primitive long, while the three string fields go through Intrinsics.areEqual.
        if (this.date != other.date) {
            return false;
        }
        if (!Intrinsics.areEqual(this.image, other.image)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // text must be non-null here. date enters through Long.hashCode before the last multiply
        // by 31, and a null image adds 0.
        int result = this.text.hashCode() * 31;
        int withLink = (result + this.link.hashCode()) * 31;
        int withDate = (Long.hashCode(this.date) + withLink) * 31;
        String image = this.image;
        return withDate + (image == null ? 0 : image.hashCode());
    }

    @Override
    public final String toString() {
        // toString uses the label Titre and French field labels.
        return "Titre(texte=" + this.text + ", lien=" + this.link + ", date=" + this.date + ", image=" + this.image + ")";
    }
}
