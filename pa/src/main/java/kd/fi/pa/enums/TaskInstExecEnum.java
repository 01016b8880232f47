/*
 * Task instance execution kind, with the single constant MANUAL and code "1".
 */
package kd.fi.pa.enums;

public enum TaskInstExecEnum {
    MANUAL("1");

    private final String code;

    TaskInstExecEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
