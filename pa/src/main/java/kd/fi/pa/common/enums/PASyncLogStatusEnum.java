/*
 * Log status constants, each carrying the string code stored for it, from "0" to "3".
 */
package kd.fi.pa.common.enums;

public enum PASyncLogStatusEnum {
    NEW("0"), PROCESSING("1"), SUCCESS("2"), FAILURE("3");

    private final String code;

    PASyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
