/*
 * Separates detail rows (0) from summary rows (1); summary lookups filter collectstatus by
 * COLLECT's int code.
 */
package kd.fi.pa.enums;

public enum PACollectStatusEnum {
    DETAIL(0), COLLECT(1);

    private final int code;

    PACollectStatusEnum(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }

    public long getLongCode() {
        return code;
    }
}
