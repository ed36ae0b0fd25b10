package com.calralia.office.rt2.protocol.value;

/**
 * The RT2 message types. Each has its lower-case wire value, kept here only: RT2Protocol keys its
 * flags and short names by it, JSON carries it as "type" (or its short name as "t") and JMS as the
 * string property "internal.type". Every REQUEST_x has its RESPONSE_x.
 */
public enum RT2MessageType {

    PING("ping"),
    PONG("pong"),

    // acknowledges / asks to resend messages by sequence number
    ACK_SIMPLE("ack_simple"),
    NACK_SIMPLE("nack_simple"),

    // one pair for each handler of a document processor
    REQUEST_JOIN("join_request"),
    RESPONSE_JOIN("join_response"),
    REQUEST_OPEN_DOC("open_doc_request"),
    RESPONSE_OPEN_DOC("open_doc_response"),
    REQUEST_ABORT_OPEN("abort_open_request"),
    RESPONSE_ABORT_OPEN("abort_open_response"),
    REQUEST_APPLY_OPS("apply_ops_request"),
    RESPONSE_APPLY_OPS("apply_ops_response"),
    REQUEST_SAVE_DOC("save_doc_request"),
    RESPONSE_SAVE_DOC("save_doc_response"),
    REQUEST_SYNC("sync_request"),
    RESPONSE_SYNC("sync_response"),
    REQUEST_SYNC_STABLE("sync_stable_request"),
    RESPONSE_SYNC_STABLE("sync_stable_response"),
    REQUEST_EDITRIGHTS("editrights_request"),
    RESPONSE_EDITRIGHTS("editrights_response"),
    REQUEST_CLOSE_DOC("close_doc_request"),
    RESPONSE_CLOSE_DOC("close_doc_response"),
    REQUEST_LEAVE("leave_request"),
    RESPONSE_LEAVE("leave_response"),
    REQUEST_CLOSE_AND_LEAVE("close_and_leave_request"),
    RESPONSE_CLOSE_AND_LEAVE("close_and_leave_response"),
    REQUEST_UNAVAILABILITY("unavailability_request"),
    RESPONSE_UNAVAILABILITY("unavailability_response"),
    REQUEST_EMERGENCY_LEAVE("emergency_leave_request"),
    RESPONSE_EMERGENCY_LEAVE("emergency_leave_response"),

    // the answer to any request that failed; the error header holds the error code
    RESPONSE_GENERIC_ERROR("generic_error_response"),

    // from a document processor to the clients of its document: applied operations, changed clients
    BROADCAST_UPDATE("update_broadcast"),
    BROADCAST_UPDATE_CLIENTS("update_clients_broadcast"),

    // between the nodes (admin id and Hazelcast master/member uuids), no client or document
    REQUEST_ADMIN_TASK("admin_task_request"),
    RESPONSE_ADMIN_TASK("admin_task_response");

    private static final String REQUEST_PREFIX = "REQUEST_";

    private final String value;

    private RT2MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The wire value of the answer to this type (PONG for PING), or null for a type without one.
     */
    public String getResponseType() {
        if (this == PING)
            return PONG.getValue();
        if (!name().startsWith(REQUEST_PREFIX))
            return null;
        return valueOf("RESPONSE_" + name().substring(REQUEST_PREFIX.length())).getValue();
    }

    /**
     * The type of a wire value; an unknown value throws IllegalArgumentException.
     */
    public static RT2MessageType valueOfType(String value) {
        for (RT2MessageType type : values()) {
            if (type.value.equals(value))
                return type;
        }
        throw new IllegalArgumentException("Unknown RT2 message type '" + value + "'.");
    }
}
