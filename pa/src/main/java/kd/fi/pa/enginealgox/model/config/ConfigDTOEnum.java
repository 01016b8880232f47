/*
 * Keys under which ConfigDTOManager stores one config object each.
 */
package kd.fi.pa.enginealgox.model.config;

public enum ConfigDTOEnum {
    MODEL, LOG, ALLOCATION, DERIVATION
}
