/*
 * Immutable, serializable holder of three values. extValue has no getter and is read only by
 * toString, which prints the three values as (key, value, extValue).
 */
package kd.fi.pa.model.impl;

import java.io.Serializable;

public class ThreeValueTuple<K, V, E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;
    private final V value;
    private final E extValue;

    public ThreeValueTuple(K key, V value, E extValue) {
        this.key = key;
        this.value = value;
        this.extValue = extValue;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ", " + extValue + ")";
    }
}
