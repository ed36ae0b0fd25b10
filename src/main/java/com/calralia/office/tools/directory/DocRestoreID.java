/*
 * Holds an immutable pair of a document resource id and a creation timestamp, written as
 * "<id>:<created>". The create methods either join a context id and resource id with "@" or take a
 * ready id, and the single-string create parses the written form back. equals and hashCode both
 * use the id and the timestamp, so a parsed value equals the one it was written from.
 */
package com.calralia.office.tools.directory;

import com.calralia.office.tools.rt.EncodeUtility;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class DocRestoreID {

    /**
     * A single shared instance, so getEmptyDocRestoryID returns the same object on every call.
     */
    private static final DocRestoreID EMPTY_DOC_RESTORE_ID = new DocRestoreID("", 0L);

    public final static String DOC_RESTORE_SEPARATOR = ":";

    private final String docResourceId;
    private final long createdTimeStamp;

    // - Implementation --------------------------------------------------------

    private DocRestoreID(String docRestoreId) {
        // This reverses toString, so "5@abc:100" splits into "5@abc" and "100". The check below
        // needs exactly two parts. An id that contains the separator, or a string with no
        // timestamp such as "abc:", fails with IllegalArgumentException, and a non-numeric
        // timestamp makes parseLong throw NumberFormatException.
        final String[] parts = docRestoreId.split(DOC_RESTORE_SEPARATOR);
        Validate.isTrue(parts.length == 2, "Provided DocRestoreID has not the correct format", (Object[]) parts);
        docResourceId = parts[0];
        createdTimeStamp = Long.parseLong(parts[1]);
    }

    private DocRestoreID(String id, long createdTimeStamp)
    {
        this.docResourceId = id;
        this.createdTimeStamp = createdTimeStamp;
    }

    @Override
    public String toString() {
        return toString(docResourceId, createdTimeStamp);
    }

    public String getResourceID() {
        return docResourceId;
    }

    public long getCreated() {
        return createdTimeStamp;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof DocRestoreID)) {
            return false;
        }
        final DocRestoreID otherRestoreID = (DocRestoreID) other;
        // StringUtils.equals is null-safe, so two instances with null ids and equal timestamps
        // compare equal.
        return  StringUtils.equals(docResourceId, otherRestoreID.docResourceId) &&
                (otherRestoreID.createdTimeStamp == createdTimeStamp);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((docResourceId == null) ? 0 : docResourceId.hashCode());
        result = prime * result + Long.valueOf(createdTimeStamp).hashCode();
        return result;
    }

    // - Static Methods --------------------------------------------------------

    public static DocRestoreID create(int contextID, String resourceId, long createdTimeStamp)
    {
        // With contextID 5, resourceId "abc" and timestamp 100, the id is "5@abc" and toString
        // gives "5@abc:100".
        return new DocRestoreID(contextID+"@"+resourceId, createdTimeStamp);
    }

    public static DocRestoreID create(String contextID, String resourceId, long createdTimeStamp) {
        return new DocRestoreID(contextID + "@" + resourceId, createdTimeStamp);
    }

    public static DocRestoreID createWithEncode(int contextID, String resourceId, long createdTimeStamp) {
        // Works like the int create, but passes the resource part through
        // EncodeUtility.encodeResourcePart before the join.
        return new DocRestoreID(contextID+"@"+EncodeUtility.encodeResourcePart(resourceId), createdTimeStamp);
    }

    // - create from an already created docResourceId
    public static DocRestoreID create(String docResourceID, long createdTimeStamp) {
        return new DocRestoreID(docResourceID, createdTimeStamp);
    }

    // - create from an already created DocRestoreID ("<resourceId>:<created>")
    public static DocRestoreID create(String docRestoreID) {
        return new DocRestoreID(docRestoreID);
    }

    /**
     * The instance toString also uses this method, so the written form always matches what the
     * parsing constructor expects.
     */
    public static String toString(String id, long created)
    {
        final StringBuffer strBuf = new StringBuffer(id);
        strBuf.append(DocRestoreID.DOC_RESTORE_SEPARATOR);
        strBuf.append(created);
        return strBuf.toString();
    }

    public static DocRestoreID getEmptyDocRestoryID() {
        return EMPTY_DOC_RESTORE_ID;
    }
}
