package com.calralia.office.rt2.protocol;

import static com.calralia.office.rt2.protocol.RT2MessageFlags.FLAG_DOC_BASED;
import static com.calralia.office.rt2.protocol.RT2MessageFlags.FLAG_NONE;
import static com.calralia.office.rt2.protocol.RT2MessageFlags.FLAG_SEQUENCE_NR_BASED;
import static com.calralia.office.rt2.protocol.RT2MessageFlags.FLAG_SESSION_BASED;
import static com.calralia.office.rt2.protocol.RT2MessageFlags.FLAG_SIMPLE_MSG;

import com.calralia.office.rt2.protocol.value.RT2MessageType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The protocol tables: the flag of each header, the flags of each message type, and the short
 * name of each header and type for the client JSON form (encode gives the short name, decode the
 * long one).
 *
 * A header may be read or written only on a message whose flags hold the header's flag, and there
 * it is mandatory; a header with FLAG_NONE is optional on every message. The flags of a response
 * hold those of its request, because the response is cloned from the request with all headers.
 */
public class RT2Protocol {

    public static final String HEADER_MSG_ID = "msg_id_header";
    public static final String HEADER_MSG_TYPE = "internal.type";
    public static final String HEADER_RECIPIENTS = "internal_recipients_header";
    public static final String HEADER_BACKEND_NODE = "internal_backend_processing_node_header";
    public static final String HEADER_SEQ_NR = "seq_nr_header";
    public static final String HEADER_SESSION_ID = "session_id_header";
    public static final String HEADER_CLIENT_UID = "client_uid_header";
    public static final String HEADER_OLD_CLIENT_UID = "old_client_uid_header";
    public static final String HEADER_DOC_UID = "doc_uid_header";
    public static final String HEADER_DOC_TYPE = "doc_type_header";
    public static final String HEADER_DOC_STATE = "doc_state_header";
    public static final String HEADER_DRIVE_DOC_ID = "drive_doc_id_header";
    public static final String HEADER_FOLDER_ID = "folder_id_header";
    public static final String HEADER_FILE_ID = "file_id_header";
    public static final String HEADER_PREVIEW = "preview_header";
    public static final String HEADER_FAST_EMPTY = "fast_empty_header";
    public static final String HEADER_FAST_EMPTY_OSN = "fast_empty_osn_header";
    public static final String HEADER_AUTH_CODE = "auth_code_header";
    public static final String HEADER_NEW_DOC = "new_doc_header";
    public static final String HEADER_STORAGE_VERSION = "storage_version_header";
    public static final String HEADER_STORAGE_OSN = "storage_osn_header";
    public static final String HEADER_UNAVAILABLE_TIME = "unavailable_time_header";
    public static final String HEADER_APP_ACTION = "app_action_header";
    public static final String HEADER_ADMIN_ID = "admin_id_header";
    public static final String HEADER_ADMIN_HZ_MASTER_UUID = "admin_hz_master_uuid_header";
    public static final String HEADER_ADMIN_HZ_MEMBER_UUID = "admin_hz_member_uuid_header";
    public static final String HEADER_AUTO_CLOSE = "auto_close_header";
    public static final String HEADER_NO_RESTORE = "no_restore_header";
    public static final String HEADER_ERROR = "error_header";
    public static final String HEADER_CAUSE = "cause_header";

    /** Properties a JMS provider adds to a received message; they are kept, but never encoded or sent. */
    private static final String JMS_PREFIX = "JMS";

    private static final RT2Protocol INSTANCE = new RT2Protocol();

    private final Map<String, Integer> flag4Header = new HashMap<>();
    private final Map<String, Integer> flags4Type = new HashMap<>();
    private final Map<String, String> long2Short = new HashMap<>();
    private final Map<String, String> short2Long = new HashMap<>();

    private RT2Protocol() {
        header(HEADER_MSG_ID, "mi", FLAG_NONE);
        header(HEADER_MSG_TYPE, "it", FLAG_NONE);
        header(HEADER_RECIPIENTS, "ir", FLAG_NONE);
        header(HEADER_BACKEND_NODE, "ib", FLAG_NONE);
        header(HEADER_SEQ_NR, "sn", FLAG_SEQUENCE_NR_BASED);
        header(HEADER_SESSION_ID, "si", FLAG_SESSION_BASED);
        header(HEADER_CLIENT_UID, "cu", FLAG_NONE);
        header(HEADER_OLD_CLIENT_UID, "oc", FLAG_NONE);
        header(HEADER_DOC_UID, "du", FLAG_DOC_BASED);
        header(HEADER_DOC_TYPE, "dt", FLAG_NONE);
        header(HEADER_DOC_STATE, "ds", FLAG_NONE);
        header(HEADER_DRIVE_DOC_ID, "dd", FLAG_NONE);
        header(HEADER_FOLDER_ID, "fo", FLAG_NONE);
        header(HEADER_FILE_ID, "fi", FLAG_NONE);
        header(HEADER_PREVIEW, "pv", FLAG_NONE);
        header(HEADER_FAST_EMPTY, "fe", FLAG_NONE);
        header(HEADER_FAST_EMPTY_OSN, "fs", FLAG_NONE);
        header(HEADER_AUTH_CODE, "ac", FLAG_NONE);
        header(HEADER_NEW_DOC, "nd", FLAG_NONE);
        header(HEADER_STORAGE_VERSION, "sv", FLAG_NONE);
        header(HEADER_STORAGE_OSN, "so", FLAG_NONE);
        header(HEADER_UNAVAILABLE_TIME, "ut", FLAG_NONE);
        header(HEADER_APP_ACTION, "aa", FLAG_NONE);
        header(HEADER_ADMIN_ID, "ai", FLAG_NONE);
        header(HEADER_ADMIN_HZ_MASTER_UUID, "hm", FLAG_NONE);
        header(HEADER_ADMIN_HZ_MEMBER_UUID, "hu", FLAG_NONE);
        header(HEADER_AUTO_CLOSE, "au", FLAG_NONE);
        header(HEADER_NO_RESTORE, "nr", FLAG_NONE);
        header(HEADER_ERROR, "er", FLAG_NONE);
        header(HEADER_CAUSE, "ca", FLAG_NONE);

        // client requests carry the client's session and sequence number
        final int nClientFlags = FLAG_SESSION_BASED | FLAG_SEQUENCE_NR_BASED | FLAG_DOC_BASED;

        type(RT2MessageType.PING, "pi", FLAG_NONE);
        type(RT2MessageType.PONG, "po", FLAG_NONE);
        type(RT2MessageType.ACK_SIMPLE, "ak", FLAG_SIMPLE_MSG | FLAG_DOC_BASED);
        type(RT2MessageType.NACK_SIMPLE, "nk", FLAG_SIMPLE_MSG | FLAG_DOC_BASED);
        type(RT2MessageType.REQUEST_JOIN, "jq", nClientFlags);
        type(RT2MessageType.RESPONSE_JOIN, "js", nClientFlags);
        type(RT2MessageType.REQUEST_OPEN_DOC, "oq", nClientFlags);
        type(RT2MessageType.RESPONSE_OPEN_DOC, "os", nClientFlags);
        type(RT2MessageType.REQUEST_ABORT_OPEN, "bq", nClientFlags);
        type(RT2MessageType.RESPONSE_ABORT_OPEN, "bs", nClientFlags);
        type(RT2MessageType.REQUEST_APPLY_OPS, "aq", nClientFlags);
        type(RT2MessageType.RESPONSE_APPLY_OPS, "as", nClientFlags);
        type(RT2MessageType.REQUEST_SAVE_DOC, "wq", nClientFlags);
        type(RT2MessageType.RESPONSE_SAVE_DOC, "ws", nClientFlags);
        type(RT2MessageType.REQUEST_SYNC, "yq", nClientFlags);
        type(RT2MessageType.RESPONSE_SYNC, "ys", nClientFlags);
        type(RT2MessageType.REQUEST_SYNC_STABLE, "tq", nClientFlags);
        type(RT2MessageType.RESPONSE_SYNC_STABLE, "ts", nClientFlags);
        type(RT2MessageType.REQUEST_EDITRIGHTS, "eq", nClientFlags);
        type(RT2MessageType.RESPONSE_EDITRIGHTS, "es", nClientFlags);
        type(RT2MessageType.REQUEST_CLOSE_DOC, "cq", nClientFlags);
        type(RT2MessageType.RESPONSE_CLOSE_DOC, "cs", nClientFlags);
        type(RT2MessageType.REQUEST_LEAVE, "lq", nClientFlags);
        type(RT2MessageType.RESPONSE_LEAVE, "ls", nClientFlags);
        type(RT2MessageType.REQUEST_CLOSE_AND_LEAVE, "xq", nClientFlags);
        type(RT2MessageType.RESPONSE_CLOSE_AND_LEAVE, "xs", nClientFlags);
        // sent by the node of the client's proxy, not by the client
        type(RT2MessageType.REQUEST_UNAVAILABILITY, "uq", FLAG_DOC_BASED);
        type(RT2MessageType.RESPONSE_UNAVAILABILITY, "us", FLAG_DOC_BASED);
        // sent through the REST API when the client's page goes, outside the sequence
        type(RT2MessageType.REQUEST_EMERGENCY_LEAVE, "mq", FLAG_SESSION_BASED | FLAG_DOC_BASED);
        type(RT2MessageType.RESPONSE_EMERGENCY_LEAVE, "ms", FLAG_SESSION_BASED | FLAG_DOC_BASED);
        type(RT2MessageType.RESPONSE_GENERIC_ERROR, "ge", nClientFlags);
        type(RT2MessageType.BROADCAST_UPDATE, "bu", FLAG_SEQUENCE_NR_BASED | FLAG_DOC_BASED);
        type(RT2MessageType.BROADCAST_UPDATE_CLIENTS, "bc", FLAG_SEQUENCE_NR_BASED | FLAG_DOC_BASED);
        type(RT2MessageType.REQUEST_ADMIN_TASK, "kq", FLAG_NONE);
        type(RT2MessageType.RESPONSE_ADMIN_TASK, "ks", FLAG_NONE);
    }

    public static RT2Protocol get() {
        return INSTANCE;
    }

    /**
     * The one flag of a header (FLAG_NONE for an optional one and for the properties a JMS provider
     * adds); an unknown header throws IllegalArgumentException.
     */
    public int getFlag4Header(String sHeader) {
        Integer nFlag = flag4Header.get(sHeader);
        if (nFlag != null)
            return nFlag;
        if (StringUtils.startsWith(sHeader, JMS_PREFIX))
            return FLAG_NONE;
        throw new IllegalArgumentException("Unknown RT2 header '" + sHeader + "'.");
    }

    /**
     * The flags of a message type by its wire value; an unknown one throws IllegalArgumentException.
     */
    public Integer getFlags4Type(String sType) {
        return impl_lookup(flags4Type, sType, "message type");
    }

    /**
     * The short name of a header name or type value.
     */
    public String encode(String sLong) {
        return impl_lookup(long2Short, sLong, "name");
    }

    /**
     * The header name or type value of a short name; the inverse of encode.
     */
    public String decode(String sShort) {
        return impl_lookup(short2Long, sShort, "short name");
    }

    private void header(String sHeader, String sShort, int nFlag) {
        flag4Header.put(sHeader, nFlag);
        impl_addName(sHeader, sShort);
    }

    private void type(RT2MessageType eType, String sShort, int nFlags) {
        flags4Type.put(eType.getValue(), nFlags);
        impl_addName(eType.getValue(), sShort);
    }

    private void impl_addName(String sLong, String sShort) {
        if ((long2Short.put(sLong, sShort) != null) || (short2Long.put(sShort, sLong) != null))
            throw new IllegalStateException("RT2 name '" + sLong + "' or short name '" + sShort + "' given twice.");
    }

    private static <T> T impl_lookup(Map<String, T> aMap, String sKey, String sWhat) {
        T aValue = aMap.get(sKey);
        if (aValue == null)
            throw new IllegalArgumentException("Unknown RT2 " + sWhat + " '" + sKey + "'.");
        return aValue;
    }
}
