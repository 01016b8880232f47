/*
 * Two error kinds, system and business, for PABusinessException.
 */
package kd.fi.pa.engine.exception;

public enum PABusinessErrorCodeBox {
    SYSTEM, BUSINESS
}
