/*
 * One suggested site of a country, offered by the first-run page and as home shortcuts.
 */
package app.webview;

public final class Proposal {
    public final String code;
    public final String name;
    public final String url;
    public final String icon;
    public final String detail;

    public Proposal(String code, String name, String url, String icon, String detail) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.icon = icon;
        this.detail = detail;
    }
}
