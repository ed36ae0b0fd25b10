/*
 * Standalone event holding one RestoreDocEventType in a final field; it does not extend
 * DocumentEvent and carries no document type.
 */
package com.calralia.office.tools.monitoring;

public class RestoreDocEvent {

    private final RestoreDocEventType eventType;

    public RestoreDocEvent(RestoreDocEventType eventType) {
        this.eventType = eventType;
    }

    public RestoreDocEventType getEventType() {
        return this.eventType;
    }
}
