// Stand-in for the middleware host's RealtimeExceptionCodes: the codes of realtime failures, each creating its exception.
package com.calralia.realtime.exception;

public enum RealtimeExceptionCodes {

    COMPONENT_HANDLE_CREATION_DENIED("The component denied to create a handle for %s"),
    NO_SUCH_COMPONENT("No component for %s"),
    NO_SUCH_GROUP("No open group %s"),
    NOT_A_MEMBER("%s is no member of the group"),
    JOIN_REFUSED("The group refused the join of %s"),
    NO_ANSWER("No answer from %s in time"),
    INVALID_STANZA("Invalid stanza: %s");

    private final String message;

    RealtimeExceptionCodes(String message) {
        this.message = message;
    }

    public RealtimeException create(Object... args) {
        return new RealtimeException(this, String.format(message, args));
    }
}
