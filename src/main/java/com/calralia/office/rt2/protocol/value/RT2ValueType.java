package com.calralia.office.rt2.protocol.value;

import java.util.Objects;

/**
 * Base of the RT2 value types: each wraps one value, and two of the same class are equal when
 * their values are.
 */
public abstract class RT2ValueType<T> {

    private final T value;

    protected RT2ValueType(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        return Objects.equals(value, ((RT2ValueType<?>) obj).value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
