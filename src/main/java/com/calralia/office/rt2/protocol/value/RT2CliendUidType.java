package com.calralia.office.rt2.protocol.value;

import org.apache.commons.lang3.StringUtils;

public class RT2CliendUidType extends RT2ValueType<String> {

    /**
     * Starts with an empty value, so isEmpty reports true for it.
     */
    public RT2CliendUidType() {
        super("");
    }

    public RT2CliendUidType(String value) {
        super(value);
    }

    /**
     * Compares a RT2CliendUidType object with another RT2ClientUidType object.
     * Neither of both objects can be null and their value cannot be empty.
     *
     * @param c1
     * @param c2
     * @return true, if both object are not null, both values are not
     * empty and the values are equal String compare.
     */
    public static boolean isNotEmptyAndEqual(RT2CliendUidType c1, RT2CliendUidType c2) {
        boolean isEqual = false;
        // Null holders or null or empty values never count as equal, even two empty values.
        if ((c1 != null) && (c2 != null) && StringUtils.isNotEmpty(c1.getValue()) && StringUtils.isNotEmpty(c2.getValue()))
            isEqual = c1.getValue().equals(c2.getValue());

        return isEqual;
    }

    /**
     * Checks if a RT2CliendUidType object contains an empty or null value
     *
     * @param c
     * @return true, if the object is null or the value empty or null
     */
    public static boolean isEmpty(RT2CliendUidType c) {
        // A null holder is treated the same as a null or empty value.
        return ((null == c) || StringUtils.isEmpty(c.getValue()));
    }

    /**
     * Checks if a RT2CliendUidType object contains a non-empty and non-null value
     *
     * @param c
     * @return true, if the object is not null and the value is not empty or null
     */
    public static boolean isNotEmpty(RT2CliendUidType c) {
        return !isEmpty(c);
    }
}
