/*
 * Creating a timer logs its description and starts the clock. Each markTime logs the milliseconds
 * since the previous mark, or since the start, and stop logs the total since creation.
 */
package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs the time taken between marks, at FINE, or at INFO when verbose. */
public class DebugTimer {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());
    private final Level level;
    /**
     * Set when the field initializes, before the constructor logs the description.
     */
    private final long start = System.currentTimeMillis();
    private long last = start;

    public DebugTimer(String description, boolean verbose) {
        level = verbose ? Level.INFO : Level.FINE;
        log.log(level, description);
    }

    public void markTime(String description) {
        long now = System.currentTimeMillis();
        log.log(level, description + ": " + (now - last) + " ms");
        // Resetting last makes each mark an interval: marks at 120 ms and 300 ms log 120 and 180,
        // while stop still reports about 300.
        last = now;
    }

    public void stop() {
        log.log(level, "Total: " + (System.currentTimeMillis() - start) + " ms");
    }
}
