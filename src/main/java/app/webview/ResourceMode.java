/*
 * Four resource handling modes; the enum itself carries no data or behavior.
 */
package app.webview;

public enum ResourceMode {
    PASSE,
    TRAQUEUR,
    IMAGE_ECO,
    VIDEO_ECO;
}
