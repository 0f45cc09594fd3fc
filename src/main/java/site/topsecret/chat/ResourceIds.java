/*
 * Holds one public static, mutable int that callers can read or overwrite.
 */
package site.topsecret.chat;

public abstract class ResourceIds {
    public static int layoutResId = 2131689478;
}
