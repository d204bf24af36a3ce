/*
 * Stand-in for the push SDK's event item (jp.iridge.popinfo.sdk), which can't be had here.
 */
package jp.iridge.popinfo.sdk.data;

public final class PopinfoEventItem {
    public final String name;
    public final String value;

    public PopinfoEventItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
