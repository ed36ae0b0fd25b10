package com.calralia.office.tools.monitoring;

/**
 * Standalone event of the background save, carrying its type and a value (0 when none is given).
 */
public class BackgroundSaveEvent {

    private final BackgroundSaveEventType eventType;
    private final long value;

    public BackgroundSaveEvent(BackgroundSaveEventType eventType) {
        this(eventType, 0);
    }

    public BackgroundSaveEvent(BackgroundSaveEventType eventType, long value) {
        this.eventType = eventType;
        this.value = value;
    }

    public BackgroundSaveEventType getEventType() {
        return this.eventType;
    }

    public long getValue() {
        return this.value;
    }
}
