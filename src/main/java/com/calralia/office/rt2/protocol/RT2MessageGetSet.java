/*
 * Static helpers that give each named RT2 header a typed getter and setter over the message's
 * generic header store. Every setter goes through impl_set. All getters except getUnvailableTime
 * and getInternalBackendProcessingNode go through impl_getString, impl_getInt or impl_getBoolean.
 * These accept a value stored either in its own type or as its string form.
 */
package com.calralia.office.rt2.protocol;

import static com.calralia.office.rt2.protocol.RT2Protocol.*;

import com.calralia.office.rt2.protocol.internal.EDocState;
import com.calralia.office.tools.common.error.ErrorCode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The typed header accessors of RT2Message. Reads and writes are flag-checked (RT2Protocol); a
 * null value removes the header. A header read from a JMS message holds a string, so the getters
 * convert it back to the header's type.
 */
public class RT2MessageGetSet {

    /** The code of ErrorCode.NO_ERROR: an error header with it reports no error. */
    private static final int NO_ERROR_CODE = 0;

    /**
     * Client uids must not contain this character, or getRecipients splits them apart.
     */
    private static final String RECIPIENTS_SEPARATOR = ",";

    /**
     * No instances; all members are static.
     */
    private RT2MessageGetSet() {
    }

    /**
     * A header read back as the string "12" yields 12, and one set in memory as Integer 12 yields
     * it unchanged.
     */
    public static Integer getSeqNumber(RT2Message msg) {
        return impl_getInt(msg, HEADER_SEQ_NR);
    }

    public static boolean hasSeqNumber(RT2Message msg) {
        return msg.hasHeader(HEADER_SEQ_NR);
    }

    public static void setSeqNumber(RT2Message msg, Integer nr) {
        impl_set(msg, HEADER_SEQ_NR, nr);
    }

    /**
     * Same as setSeqNumber with null: the header is removed without the flag check.
     */
    public static void clearSeqNumber(RT2Message msg) {
        impl_set(msg, HEADER_SEQ_NR, null);
    }

    public static String getSessionID(RT2Message msg) {
        return impl_getString(msg, HEADER_SESSION_ID);
    }

    public static void setSessionID(RT2Message msg, String sessionId) {
        impl_set(msg, HEADER_SESSION_ID, sessionId);
    }

    public static String getClientUID(RT2Message msg) {
        return impl_getString(msg, HEADER_CLIENT_UID);
    }

    public static void setClientUID(RT2Message msg, String clientUid) {
        impl_set(msg, HEADER_CLIENT_UID, clientUid);
    }

    public static String getOldClientUID(RT2Message msg) {
        return impl_getString(msg, HEADER_OLD_CLIENT_UID);
    }

    public static void setOldClientUID(RT2Message msg, String clientUid) {
        impl_set(msg, HEADER_OLD_CLIENT_UID, clientUid);
    }

    public static String getDriveDocID(RT2Message msg) {
        return impl_getString(msg, HEADER_DRIVE_DOC_ID);
    }

    public static void setDriveDocID(RT2Message msg, String driveDocId) {
        impl_set(msg, HEADER_DRIVE_DOC_ID, driveDocId);
    }

    public static String getFolderID(RT2Message msg) {
        return impl_getString(msg, HEADER_FOLDER_ID);
    }

    public static void setFolderID(RT2Message msg, String folderId) {
        impl_set(msg, HEADER_FOLDER_ID, folderId);
    }

    public static String getFileID(RT2Message msg) {
        return impl_getString(msg, HEADER_FILE_ID);
    }

    public static void setFileID(RT2Message msg, String fileId) {
        impl_set(msg, HEADER_FILE_ID, fileId);
    }

    public static String getDocUID(RT2Message msg) {
        return impl_getString(msg, HEADER_DOC_UID);
    }

    public static void setDocUID(RT2Message msg, String docUid) {
        impl_set(msg, HEADER_DOC_UID, docUid);
    }

    public static String getDocType(RT2Message msg) {
        return impl_getString(msg, HEADER_DOC_TYPE);
    }

    public static void setDocType(RT2Message msg, String docType) {
        impl_set(msg, HEADER_DOC_TYPE, docType);
    }

    public static EDocState getDocState(RT2Message msg) {
        String sState = impl_getString(msg, HEADER_DOC_STATE);
        // A missing header gives null rather than a default state.
        return (sState == null) ? null : EDocState.fromString(sState);
    }

    public static void setDocState(RT2Message msg, EDocState state) {
        // Stored as the state's string form, so getDocState reads it the same way from memory or
        // from a JMS property.
        impl_set(msg, HEADER_DOC_STATE, (state == null) ? null : EDocState.toString(state));
    }

    public static void markAsPreview(RT2Message msg) {
        // Only ever sets true; isPreview returns null, not false, for a message where this was
        // never called.
        impl_set(msg, HEADER_PREVIEW, Boolean.TRUE);
    }

    public static Boolean isPreview(RT2Message msg) {
        return impl_getBoolean(msg, HEADER_PREVIEW);
    }

    public static Boolean getFastEmpty(RT2Message msg) {
        return impl_getBoolean(msg, HEADER_FAST_EMPTY);
    }

    public static void setFastEmpty(RT2Message msg, Boolean fastEmpty) {
        impl_set(msg, HEADER_FAST_EMPTY, fastEmpty);
    }

    public static Integer getFastEmptyOSN(RT2Message msg) {
        return impl_getInt(msg, HEADER_FAST_EMPTY_OSN);
    }

    public static void setFastEmptyOSN(RT2Message msg, Integer osn) {
        impl_set(msg, HEADER_FAST_EMPTY_OSN, osn);
    }

    public static String getAuthCode(RT2Message msg) {
        return impl_getString(msg, HEADER_AUTH_CODE);
    }

    public static void setAuthCode(RT2Message msg, String authCode) {
        impl_set(msg, HEADER_AUTH_CODE, authCode);
    }

    public static Boolean getNewDocState(RT2Message msg) {
        return impl_getBoolean(msg, HEADER_NEW_DOC);
    }

    public static String getStorageVersion(RT2Message msg) {
        return impl_getString(msg, HEADER_STORAGE_VERSION);
    }

    public static Integer getStorageOSN(RT2Message msg) {
        return impl_getInt(msg, HEADER_STORAGE_OSN);
    }

    public static Long getUnvailableTime(RT2Message msg) {
        Object aValue = msg.getHeader(HEADER_UNAVAILABLE_TIME);
        if (aValue == null)
            return null;
        // Converted here rather than with impl_getInt, which would narrow the value to int; a
        // stored string "5000000000" becomes 5000000000L.
        return (aValue instanceof Number) ? ((Number) aValue).longValue() : Long.valueOf(aValue.toString());
    }

    public static void setUnvailableTime(RT2Message msg, Long time) {
        impl_set(msg, HEADER_UNAVAILABLE_TIME, time);
    }

    public static String getAppAction(RT2Message msg) {
        return impl_getString(msg, HEADER_APP_ACTION);
    }

    public static void setAppAction(RT2Message msg, String action) {
        impl_set(msg, HEADER_APP_ACTION, action);
    }

    public static String getAdminID(RT2Message msg) {
        return impl_getString(msg, HEADER_ADMIN_ID);
    }

    public static void setAdminID(RT2Message msg, String adminId) {
        impl_set(msg, HEADER_ADMIN_ID, adminId);
    }

    public static String getAdminHZMasterUUID(RT2Message msg) {
        return impl_getString(msg, HEADER_ADMIN_HZ_MASTER_UUID);
    }

    public static void setAdminHZMasterUUID(RT2Message msg, String uuid) {
        impl_set(msg, HEADER_ADMIN_HZ_MASTER_UUID, uuid);
    }

    public static String getAdminHZMemberUUID(RT2Message msg) {
        return impl_getString(msg, HEADER_ADMIN_HZ_MEMBER_UUID);
    }

    public static void setAdminHZMemberUUID(RT2Message msg, String uuid) {
        impl_set(msg, HEADER_ADMIN_HZ_MEMBER_UUID, uuid);
    }

    public static Boolean getAutoClose(RT2Message msg) {
        return impl_getBoolean(msg, HEADER_AUTO_CLOSE);
    }

    public static void setAutoClose(RT2Message msg, Boolean autoClose) {
        impl_set(msg, HEADER_AUTO_CLOSE, autoClose);
    }

    public static Boolean getNoRestore(RT2Message msg) {
        return impl_getBoolean(msg, HEADER_NO_RESTORE);
    }

    public static void setNoRestore(RT2Message msg, Boolean noRestore) {
        impl_set(msg, HEADER_NO_RESTORE, noRestore);
    }

    /**
     * The error header holds the code; this gives the ErrorCode constant with that code, or null.
     */
    public static ErrorCode getError(RT2Message msg) {
        // A missing header gives null; a non-numeric string throws NumberFormatException from
        // impl_getInt.
        Integer nCode = impl_getInt(msg, HEADER_ERROR);
        if (nCode == null)
            return null;
        try {
            // Scans every public static field of type ErrorCode by reflection and returns the
            // first whose code matches. For example, header "12" returns the constant with
            // getCode() 12, and a code that no constant has gives null.
            for (Field aField : ErrorCode.class.getFields()) {
                if (Modifier.isStatic(aField.getModifiers()) && (aField.getType() == ErrorCode.class)) {
                    ErrorCode aCode = (ErrorCode) aField.get(null);
                    if (aCode.getCode() == nCode)
                        return aCode;
                }
            }
        } catch (IllegalAccessException ex) {
            // Wraps the checked exception, so callers need not declare it.
            throw new IllegalStateException(ex);
        }
        return null;
    }

    public static void setError(RT2Message msg, ErrorCode errorCode) {
        // Only the numeric code is stored, so getError can find the constant again only if it is
        // one of ErrorCode's public static fields.
        impl_set(msg, HEADER_ERROR, (errorCode == null) ? null : errorCode.getCode());
    }

    public static boolean isError(RT2Message msg) {
        Integer nCode = impl_getInt(msg, HEADER_ERROR);
        // A missing header or code 0 means no error: "0" gives false, and "12" gives true.
        return (nCode != null) && (nCode != NO_ERROR_CODE);
    }

    /**
     * The client uids go as one comma-separated string, so they pass as one JMS string property.
     */
    public static void setRecipients(RT2Message msg, List<String> recipients) {
        // For example, ["c1","c2"] is stored as "c1,c2", while an empty list stores an empty
        // string instead of removing the header.
        impl_set(msg, HEADER_RECIPIENTS, (recipients == null) ? null : String.join(RECIPIENTS_SEPARATOR, recipients));
    }

    public static List<String> getRecipients(RT2Message msg) {
        String sRecipients = impl_getString(msg, HEADER_RECIPIENTS);
        // A missing or empty header gives an empty list, not null.
        if (StringUtils.isEmpty(sRecipients))
            return new ArrayList<>();
        // split drops trailing empty strings, so "c1,c2," gives [c1, c2]; the result is a new
        // mutable list.
        return new ArrayList<>(Arrays.asList(sRecipients.split(RECIPIENTS_SEPARATOR)));
    }

    /**
     * Mandatory: a message without the header throws ValidationException.
     */
    public static String getInternalBackendProcessingNode(RT2Message msg) throws Exception {
        // Read through getHeader2 with the flag RT2Protocol gives for this header, then turned
        // into a string whatever type it holds.
        Object aValue = msg.getHeader2(HEADER_BACKEND_NODE, 1, RT2Protocol.get().getFlag4Header(HEADER_BACKEND_NODE));
        return aValue.toString();
    }

    public static void setInternalBackendProcessingNode(RT2Message msg, String nodeId) {
        impl_set(msg, HEADER_BACKEND_NODE, nodeId);
    }

    // - Implementation --------------------------------------------------------

    private static void impl_set(RT2Message msg, String sHeader, Object aValue) {
        if (aValue == null) {
            // checked only when set: a header the flags make mandatory can still be cleared
            msg.setHeaderWithoutCheck(sHeader, null);
        } else {
            msg.setHeader(sHeader, aValue);
        }
    }

    private static String impl_getString(RT2Message msg, String sHeader) {
        Object aValue = msg.getHeader(sHeader);
        // Any stored type becomes its string form; for example, Integer 7 gives "7".
        return (aValue == null) ? null : aValue.toString();
    }

    private static Integer impl_getInt(RT2Message msg, String sHeader) {
        Object aValue = msg.getHeader(sHeader);
        if (aValue == null)
            return null;
        // A Number is narrowed with intValue, so a Long beyond int range loses its high bits. A
        // string is parsed, and anything that is not a whole number throws NumberFormatException.
        return (aValue instanceof Number) ? ((Number) aValue).intValue() : Integer.valueOf(aValue.toString());
    }

    private static Boolean impl_getBoolean(RT2Message msg, String sHeader) {
        Object aValue = msg.getHeader(sHeader);
        if (aValue == null)
            return null;
        // A string is parsed with Boolean.valueOf: "true" in any letter case gives true, and any
        // other string, such as "yes", gives false.
        return (aValue instanceof Boolean) ? (Boolean) aValue : Boolean.valueOf(aValue.toString());
    }
}
