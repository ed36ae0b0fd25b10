package com.calralia.office.tools.json;

import java.util.Comparator;

import org.json.JSONValue;

/**
 * Compares JSON values for equality only: equal values give 0, any other pair gives -1.
 */
public class JSONValueComparator implements Comparator<JSONValue> {

    @Override
    public int compare(JSONValue value1, JSONValue value2) {
        if (value1.isEqualTo(value2)) {
            return 0;
        } else {
            // Unequal pairs always give -1 whichever argument comes first, so no ordering is
            // reported.
            return -1;
        }
    }
}
