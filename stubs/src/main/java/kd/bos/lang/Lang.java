// Stand-in for the host platform: the user's language (the host runs in zh_CN).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
