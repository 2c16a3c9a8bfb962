package com.sonyericsson.sdkme.profiler;

import java.io.IOException;

/**
 * Class handling the setup and loop to parse the tracing output
 *
 */
final class EventLoop implements Runnable {

    private ProfilerConnection reader;
    private MidletProfiler owner;

    public EventLoop(MidletProfiler profiler, ProfilerConnection reader) {
        this.owner = profiler;
        this.reader = reader;
    }

    /**
     * Begin reading the info that's coming from the profiler
     */
    public final void run() {
        owner.log("Recieving Events", 3);
        // Calls readEvent until the owner's profiling flag turns false. An IOException is logged
        // and the loop continues, so only the flag ends it.
        while (owner.profiling) {
            try {
                reader.readEvent();
            } catch (IOException ex){
                owner.log(ex, 3);
            }
        }
        owner.log("Stopped parsing", 3);
    }
}
