/*
 * Sub-task instance states with string codes "0" to "3", which are read through getCodeString.
 */
package kd.fi.pa.enums;

public enum SubTaskInstStatusEnum {
    PREPARE("0"), DOING("1"), DONE("2"), FAILED("3");

    private final String code;

    SubTaskInstStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
