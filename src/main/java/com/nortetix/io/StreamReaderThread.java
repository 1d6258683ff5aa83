/*
 * Subclasses override receivedChunk to consume the data. The thread is a daemon, so a stream that
 * never ends does not keep the JVM alive.
 */
package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads a stream to its end on its own thread, handing each chunk to receivedChunk. */
public class StreamReaderThread extends Thread {
    private static final Logger log = Logger.getLogger(StreamReaderThread.class.getName());
    private final InputStream in;

    public StreamReaderThread(InputStream in) {
        this.in = in;
        setDaemon(true);
    }

    /**
     * Does nothing by default. The buffer is reused for the next read, so an override must copy
     * out the bytes it keeps before returning.
     */
    protected void receivedChunk(byte[] buffer, int readSize) throws IOException {
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            for (int read; (read = in.read(buffer)) != -1; ) {
                receivedChunk(buffer, read);
            }
        } catch (IOException e) {
            // An IOException from reading or from receivedChunk ends the thread quietly and is
            // logged only at FINE.
            log.log(Level.FINE, "Stream reading ended", e);
        }
    }
}
