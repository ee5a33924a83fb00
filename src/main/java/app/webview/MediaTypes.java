/*
 * Holds the extension lists used to tell images from video and audio media, plus one TrackerSet
 * handed in at construction.
 */
package app.webview;

import java.util.List;

/**
 * Extensions d'images et de médias vidéo/audio, et jeu de traqueurs.
 */
public final class MediaTypes {
    public static final List<String> IMAGE_EXTENSIONS = java.util.Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".webp", ".avif", ".bmp", ".svg", ".ico");
    /**
     * The list also contains audio (.mp3, .ogg) and streaming segments (.m3u8, .ts, .m4s). Entries
     * are lowercase and start with a dot.
     */
    public static final List<String> VIDEO_EXTENSIONS = java.util.Arrays.asList(".mp4", ".webm", ".m3u8", ".ts", ".m4s", ".mov", ".mkv", ".mp3", ".ogg");
    public MediaTypes(TrackerSet traqueurs) { this.traqueurs = traqueurs; }
    public final TrackerSet traqueurs;
}
