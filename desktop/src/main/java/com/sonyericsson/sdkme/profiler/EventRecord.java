package com.sonyericsson.sdkme.profiler;

/**
 * Class that models an event that has occured durin the measurement.
 */
final class EventRecord {
    /** The type of this event */
    private EventType type;
    /** The call stack index of this event */
    private int index;
    /** The timestamp */
    private long timestamp;

    /**
     * Constructs a new EventRecord
     *
     * @param type The type code of this event
     * @param threadId The id of the thread that the event occured within (not stored)
     * @param index The index of the stack trace item for this event
     * @param timestamp The time when the event happened
     */
    EventRecord(Byte type, int threadId, int index, Long timestamp) {
        // The boxed type and timestamp are unboxed here, so a null for either throws
        // NullPointerException.
        this.type = EventType.fromCode(type.byteValue());
        this.index = index;
        this.timestamp = timestamp.longValue();
    }

    /**
     * Gets the type for this event
     *
     * @return the type for this event
     */
    final EventType getType() {
        return this.type;
    }

    /**
     * Gets the call stack index for this event
     *
     * @return the call stack index
     */
    final int getIndex() {
        return this.index;
    }

    /**
     * Gets the timestamp from this event
     *
     * @return the timestamp
     */
    final Long getTimestamp() {
        // The stored value is a primitive, so the autoboxed result is never null.
        return this.timestamp;
    }
}
