/*
 * Maps the derivation type codes "1" to "3" to constants. The lookup compares codes exactly and
 * returns null for an unknown or null code.
 */
package kd.fi.pa.common.enums;

public enum DerivationTypeEnum {
    DERIVATION_MAPPING_TABLE("1"), DERIVATION_MAPPING_RELATIONSHIP("2"), DERIVATION_CUSTOM("3");

    private final String code;

    DerivationTypeEnum(String code) {
        this.code = code;
    }

    public static DerivationTypeEnum getDerivationTypeEnum(String code) {
        for (DerivationTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
