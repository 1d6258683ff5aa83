package com.nortetix.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** Runs in the surefire execution with jdk.net.hosts.file: this machine's name is mapped there for the test. */
@EnabledIfSystemProperty(named = "jdk.net.hosts.file", matches = ".*test-hosts")
class NetHostsTest {
    static Path hosts;
    static String original;
    static String hostName;

    static void mapThisMachineTo(String address) throws IOException {
        // Each call rewrites the whole file from the saved original, so only one mapping line is
        // ever present.
        Files.writeString(hosts, original + address + " box.nortetix.test " + hostName + "\n");
    }

    @BeforeAll
    static void mapThisMachine() throws Exception {
        Process hostname = new ProcessBuilder("hostname").start();
        // trim drops the trailing newline from the command's output.
        hostName = new String(hostname.getInputStream().readAllBytes()).trim();
        assertEquals(0, hostname.waitFor());
        hosts = Path.of(System.getProperty("jdk.net.hosts.file"));
        original = Files.readString(hosts);
        mapThisMachineTo("127.0.0.2");
    }

    @AfterAll
    static void restore() throws IOException {
        Files.writeString(hosts, original);
    }

    @Test
    void localhostLookupGivesTheFullName() {
        // Expects the first name on the mapping line, not the short hostname.
        assertEquals("box.nortetix.test", LocalhostLookup.getLocalhostName());
    }

    @Test
    void monitorReportsAddressChangesUntilTheLastListenerLeaves() throws Exception {
        IpAddressMonitor monitor = new IpAddressMonitor(50);
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        // Records each change as "old > new" using the textual addresses.
        IpAddressListener listener = (before, now) -> changes.add(before.getHostAddress() + " > " + now.getHostAddress());
        // Removes itself from inside its own callback, so the monitor must allow removal while it
        // is notifying.
        IpAddressListener leaving = new IpAddressListener() {
            public void ipAddressChanged(InetAddress before, InetAddress now) {
                changes.add("left");
                monitor.removeListener(this);
            }
        };
        monitor.addListener(leaving);
        // Added twice here, but removed only once below, after which the monitor thread must still
        // end.
        monitor.addListener(listener);
        monitor.addListener(listener);
        // Nothing is reported within 300 ms of adding listeners: the first address seen is only
        // the baseline.
        assertNull(changes.poll(300, TimeUnit.MILLISECONDS), "the first address is only the baseline");

        mapThisMachineTo("127.0.0.3");
        // The listener added first is expected to report first.
        assertEquals("left", changes.poll(10, TimeUnit.SECONDS));
        assertEquals("127.0.0.2 > 127.0.0.3", changes.poll(10, TimeUnit.SECONDS));
        // The monitor's thread is found by its name.
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("IpAddressMonitor")).findFirst().orElseThrow();
        // Removing the last remaining listener must make the thread end within the 2 s join.
        monitor.removeListener(listener);
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
