package com.calralia.office.rt2.protocol.value;

/**
 *
 * Transport type for {@link Integer} values.
 *
 */
public class RT2InternalDocTypeType extends RT2ValueType<Integer> {

    /**
     * Null is passed through unchanged, and no range check is applied.
     */
    public RT2InternalDocTypeType(Integer value) {
        super(value);
    }

}
