package com.sonyericsson.sdkme.profiler;

/**
 * Represents an event that has been recorded by the profiler.
 */
class Event {
    /**
     * The type of the event, i.e. ENTRY, EXIT...
     */
    private EventType eventType;
    /**
     * The number of bytecodes executed since the last event occurred.
     */
    private int bcInc;
    /**
     * The id of the method the event occurred in.
     */
    private int methodId;
    /**
     * The number of cycles that have passed since last event.
     */
    private long timeInc;

    /**
     * The different event types that the profiler supports.
     *
     * COUNT and THREAD are not implemented.
     */
    enum EventType {
        /**
         * Used to report the number of bytecodes executed.
         */
        COUNT((byte) 0),
        /**
         * Used to report that the execution of a method has started.
         */
        ENTRY((byte) 6),
        /**
         * Used to report that the execution of a method has finished.
         */
        EXIT((byte) 7),
        /**
         * Used to report that a call to a dynamically bound method has occurred. The Event is generated
         * right before the method is called.
         */
        INVOKE((byte) 4),
        /**
         * Used to report that the execution of a dynamically bound method has finished. The Event is generated
         * right before the return command is executed.
         */
        RETURNED((byte) 5),
        /**
         * Used to report thread specific information, for example when a thread has been started or stopped.
         */
        THREAD((byte) 1);

        /**
         * The value of the event type.
         */
        private byte eventId;

        /**
         * <p>Creates an instance of this class.</p>
         * @param eventId The <code>byte</code>-representation of the event type.
         */
        EventType(byte eventId) {
            this.eventId = eventId;
        }

        /**
         * <p>Gets the <code>byte</code> representation of the event type.</p>
         * @return The <code>byte</code> representation of the event type.
         */
        byte getEventId() {
            return eventId;
        }

        /**
         * <p>Gets the instance of an <code>EventType</code> given a <code>byte</code> representation</p>
         * @param eventId The <code>byte</code>-representation that is to be converted to a corresponding
         * <code>EventType</code>.
         * @return The corresponding <code>EventType</code>
         * @throws IllegalArgumentException If the supplied <code>byte</code> can't be converted to a
         * <code>EventType</code>.
         */
        static EventType getInstance(byte eventId) throws IllegalArgumentException {
            // The lookup returns the first constant with a matching id, so ids must stay unique.
            // Ids 2 and 3 have no constant and always throw here.
            for (EventType eventType : values()) {
                if (eventType.eventId == eventId) {
                    return eventType;
                }
            }
            throw new IllegalArgumentException("Unknown eventId: " + eventId);
        }
    }

    /**
     * <p>Creates an instance of this class.</p>
     * @param eventType The <code>EventType</code> of the event.
     * @param bcInc The number of bytecodes executed since last event.
     * @param methodId The id of the method the event occured in.
     * @param timeInc The number of cycles that have passed since last event.
     * @throws IllegalArgumentException If the event type id is unknown.
     */
    Event(EventType eventType, int bcInc, int methodId, long timeInc) throws IllegalArgumentException {
        // Goes through the boxed constructor so both paths check the id with getInstance.
        // getEventId and getInstance round-trip to the same constant.
        this(Byte.valueOf(eventType.getEventId()), bcInc, methodId, Long.valueOf(timeInc));
    }

    /**
     * <p>Creates an instance of this class.</p>
     * @param eventId The event type id that corresponds to the event type.
     * @param bcInc The number of bytecodes executed since last event.
     * @param methodId The id of the method the event occurred in.
     * @param timeInc The number of cycles that have passed since last event.
     * @throws IllegalArgumentException If the event type id is unknown.
     */
    Event(Byte eventId, int bcInc, int methodId, Long timeInc) throws IllegalArgumentException {
        // Unboxing means a null eventId, or a null timeInc on the next lines, throws
        // NullPointerException before any field is set.
        this.eventType = EventType.getInstance(eventId.byteValue());
        this.bcInc = bcInc;
        this.methodId = methodId;
        this.timeInc = timeInc;
    }

    /**
     * <p>Fetches the type of the event.</p>
     * @return The type of the event as a <code>EventType</code>
     */
    EventType getEventType() {
        return eventType;
    }

    /**
     * <p>Fetches the number of bytecodes executed since last event.</p>
     * @return The number of bytecodes executed since last event.
     */
    int getBcInc() {
        return bcInc;
    }

    /**
     * <p>Fetches the id of the method the event occurred in.</p>
     * @return The id of the method the event occurred in.
     */
    int getMethodId() {
        return methodId;
    }

    /**
     * <p>Fetches the number of cycles that have passed since last event.</p>
     * @return The number of cycles that have passed since last event.
     */
    Long getTimeInc() {
        // Returns the primitive field boxed into a Long. Callers comparing two results should use
        // equals or unbox, since == on Long compares references.
        return timeInc;
    }

}
