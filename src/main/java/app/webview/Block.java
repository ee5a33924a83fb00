/*
 * Immutable content block holding a type, text, source, width and height, with value equals,
 * hashCode and toString over all five fields.
 */
package app.webview;

import java.util.Objects;


// Bloc de contenu : type, texte, source et dimensions.
public final class Block {

    public final String type, text, source;

    public final int width, height;

    public Block(String type, String text, String src, int width, int height) {
        this.type = type;
        this.text = text;
        this.source = src;
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Block)) {
            return false;
        }

        // The three strings are compared with Objects.equals, so a null text or source matches
        // only another null.
        Block bloc = (Block) other;

        if (!Objects.equals(this.type, bloc.type)) {
            return false;
        }

        if (!Objects.equals(this.text, bloc.text)) {
            return false;
        }

        if (!Objects.equals(this.source, bloc.source)) {
            return false;
        }

        if (this.width != bloc.width) {
            return false;
        }

        return this.height == bloc.height;
    }

    @Override
    public final int hashCode() {
        // type.hashCode() is called directly, so type must be non-null even though equals
        // tolerates null. Text and source are folded in by their hashCode, and the sizes are
        // added as plain ints with a factor of 31, so blocks equal under equals hash alike.
        int result = this.type.hashCode() * 31;
        int withText = (result + this.text.hashCode()) * 31;
        int withSource = (withText + this.source.hashCode()) * 31;
        int withWidth = (Integer.hashCode(this.width) + withSource) * 31;
        return Integer.hashCode(this.height) + withWidth;
    }

    @Override
    public final String toString() {
        return "Bloc(type=" + this.type + ", texte=" + this.text + ", src=" + this.source +
               ", largeur=" + this.width  + ", hauteur=" + this.height + ")";
    }
}
