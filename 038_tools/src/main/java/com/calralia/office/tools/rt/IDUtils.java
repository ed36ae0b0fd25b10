package com.calralia.office.tools.rt;

import com.calralia.realtime.packet.ID;

/**
 * Reads the parts of realtime IDs.
 */
public class IDUtils {

    private IDUtils() {
    }

    /**
     * The account user id of a client's realtime ID, or -1 when its user part is no number.
     */
    public static int getUserIdFromRealTimeId(ID id) {
        try {
            return Integer.parseInt(id.getUser());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
