/*
 * Holds the single enable constant with its stored code "1".
 */
package kd.fi.pa.common.enums;

public enum EnableStatusEnum {
    enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
