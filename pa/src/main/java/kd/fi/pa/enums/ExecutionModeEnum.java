package kd.fi.pa.enums;

/**
 * Code is the value stored in pa_executionlog.executionmode.
 */
public enum ExecutionModeEnum {
    execute("1"), adjust("2"), writeOff("3");

    private final String code;

    ExecutionModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
