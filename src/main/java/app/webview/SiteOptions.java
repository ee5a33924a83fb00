/*
 * Immutable value holding one site's six settings: blocker, image mode, video mode, eco mode,
 * images allowed and site protection. equals compares all six fields and hashCode folds them in
 * the same order, so two instances built from the same values are interchangeable. toString prints
 * French field labels.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

/**
 * Six réglages propres à un site ; égalité et hashCode structurels sur les
 * six champs.
 */
public final class SiteOptions {
    /** [bloqueur, images, videos, eco, imagesAutorisees, protectionSite] */
    public final boolean blockerEnabled;
    public final String imageMode;
    public final String videoMode;
    public final boolean ecoMode;
    public final boolean imagesAllowed;
    public final boolean siteProtection;

    public SiteOptions(boolean blockerEnabled, String imageMode, String videoMode, boolean ecoMode, boolean imagesAllowed, boolean siteProtection) {
        this.blockerEnabled = blockerEnabled;
        this.imageMode = imageMode;
        this.videoMode = videoMode;
        this.ecoMode = ecoMode;
        this.imagesAllowed = imagesAllowed;
        this.siteProtection = siteProtection;
    }

    /**
     * Compares fields in declaration order. The two mode strings go through Intrinsics.areEqual and the
     * booleans are compared by value.
     */
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SiteOptions)) return false;
        SiteOptions one = (SiteOptions) other;
        if (blockerEnabled != one.blockerEnabled) return false;
        if (!Intrinsics.areEqual(imageMode, one.imageMode)) return false;
        if (!Intrinsics.areEqual(videoMode, one.videoMode)) return false;
        if (ecoMode != one.ecoMode) return false;
        if (imagesAllowed != one.imagesAllowed) return false;
        if (siteProtection != one.siteProtection) return false;
        return true;
    }

    /**
     * Folds with the usual multiplier of 31 in field order. imageMode and videoMode are
     * dereferenced directly, so both must be non-null here.
     */
    @Override public final int hashCode() {
        int h = Boolean.hashCode(blockerEnabled);
        h = h * 31 + imageMode.hashCode();
        h = h * 31 + videoMode.hashCode();
        h = h * 31 + Boolean.hashCode(ecoMode);
        h = h * 31 + Boolean.hashCode(imagesAllowed);
        h = h * 31 + Boolean.hashCode(siteProtection);
        return h;
    }

    @Override public final String toString() {
        return "Options(bloqueur=" + blockerEnabled + ", images=" + imageMode
                + ", videos=" + videoMode + ", eco=" + ecoMode + ", imagesAutorisees="
                + imagesAllowed + ", protectionSite=" + siteProtection + ")";
    }
}
