/*
 * Four categories a resource can fall into: document, image, video, or anything else.
 */
package app.webview;

/**
 * Catégorie d'une ressource.
 */
public enum ResourceKind {
    DOCUMENT, IMAGE, VIDEO, AUTRE
}
