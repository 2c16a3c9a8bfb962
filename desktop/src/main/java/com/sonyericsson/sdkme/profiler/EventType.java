/*
 * Maps the byte codes of profiler events to named kinds; fromCode turns a raw code back into its
 * constant.
 */
package com.sonyericsson.sdkme.profiler;

/**
 * Enum of the different event types sent by the profiler.
 *
 */
enum EventType {
    COUNT((byte) 0),
    ENTRY((byte) 6),
    EXIT((byte) 7),
    INVOKE((byte) 4),
    RETURNED((byte) 5),
    THREAD((byte) 1);
    private byte code;

    EventType(byte code) {
        this.code = code;
    }

    static EventType fromCode(byte code) {
        for (EventType eventtype : EventType.values()) {
            if (eventtype.code == code) {
                return eventtype;
            }
        }
        // Codes with no matching constant, such as 2 or 3, end up here.
        throw new IllegalArgumentException("Unknown eventId: " + code);
    }
}
