package com.calralia.office.tools.rt;

import com.calralia.realtime.packet.ID;

/**
 * Reads the parts of realtime IDs.
 */
public class IDUtils {

    private IDUtils() {
    }

    /**
     * The resource part of a realtime id (the document of a group), null when it has none.
     */
    public static String getResourceId(ID id) {
        return (null == id) ? null : id.getResource();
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
