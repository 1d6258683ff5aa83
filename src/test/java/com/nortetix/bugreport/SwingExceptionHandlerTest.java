/*
 * Checks that SwingExceptionHandler, installed as a thread's uncaught-exception handler, logs the
 * exception once at SEVERE under its class's logger. A capturing Handler is attached to that
 * logger for the test and removed in finally, so it cannot collect records from later tests.
 */
package com.nortetix.bugreport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** Runs headless in its own surefire execution, so that no error dialog opens. */
@EnabledIfSystemProperty(named = "java.awt.headless", matches = "true")
class SwingExceptionHandlerTest {
    @Test
    void uncaughtExceptionIsLogged() throws Exception {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        // Records go into a copy-on-write list because publish runs on the failing thread, not on
        // the test thread.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger(SwingExceptionHandler.class.getName());
        log.addHandler(handler);
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.setUncaughtExceptionHandler(new SwingExceptionHandler());
            thread.start();
            // join ensures that the handler has finished before the records are checked.
            thread.join();
        } finally {
            log.removeHandler(handler);
        }
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals("boom", records.get(0).getThrown().getMessage());
    }
}
