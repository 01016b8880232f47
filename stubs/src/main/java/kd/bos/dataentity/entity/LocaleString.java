// Stand-in for the host platform: a multi-language text (the stand-in keeps one text for every language).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String get(String lang) {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
