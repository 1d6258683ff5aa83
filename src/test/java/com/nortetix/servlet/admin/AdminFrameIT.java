/*
 * Drives the admin window against a daemon started through DaemonIT, finding Swing components by
 * type and text and clicking them. The order annotations matter. Test 1 needs no daemon on
 * RemoteDaemon.RMI_PORT and launches the admin jar as a separate JVM to see its connection error.
 * Test 2 starts the daemon, installs FMRPC and opens AdminFrame in this JVM. Every component query
 * goes through onEdt, which runs it on the Swing event thread and waits for the result. waitFor
 * repeats such a query every 250 ms for up to 90 s. cleanUp disposes the frame and calls
 * DaemonIT.cleanUp when a daemon was set up.
 */
package com.nortetix.servlet.admin;

import org.junit.jupiter.api.*;

import javax.swing.*;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** Clicks the admin window's buttons against a daemon started as DaemonIT starts it (failsafe execution admin-frame: agent, DISPLAY, stubs/ on the PATH). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminFrameIT {
    /**
     * Set by the second test and read by row, shows and click.
     */
    static AdminFrame frame;
    static JList list;

    @AfterAll
    static void cleanUp() throws Exception {
        // Only does this when the second test got that far; a set DaemonIT.httpdConf is taken as
        // the sign that a daemon was started.
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
        if (DaemonIT.httpdConf != null) DaemonIT.cleanUp();
    }

    @Test
    @Order(1)
    void reportsMissingDaemon() throws Exception {
        assertFalse(DaemonIT.listening(RemoteDaemon.RMI_PORT), "a daemon already runs on port 43434");
        File log = new File("target/admin-frame-no-daemon.log");
        // Output goes to a log file so the test can poll it while the admin process is still
        // running.
        Process admin = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:/usr/local/lib/macos-agent.jar",
                "-jar", "target/360Works Admin.jar").redirectErrorStream(true).redirectOutput(log).start();
        try {
            waitFor(() -> Files.readString(log.toPath()).contains("Could not connect to Acme Tomcat Daemon: java.rmi.ConnectException"));
            // The process must still be running after 2 s, because the error dialog keeps it open;
            // finally destroys it.
            assertFalse(admin.waitFor(2, TimeUnit.SECONDS), "the error dialog should hold the window open");
        } finally {
            admin.destroy();
        }
    }

    @Test
    @Order(2)
    void buttonsDriveTheDaemon() throws Exception {
        DaemonIT.startDaemon();
        DaemonIT.install("FMRPC", DaemonIT.WAR);
        frame = onEdt(() -> {
            AdminFrame f = new AdminFrame(DaemonIT.daemon);
            f.setVisible(true);
            return f;
        });
        // The first JList found in the frame.
        list = onEdt(() -> find(frame, JList.class, l -> true));
        // Only FMRPC is listed, with no sessions yet, because built-in applications are hidden.
        assertEquals("FMRPC version 1.0 (0 sessions)", onEdt(() -> row()), "built-in apps hidden");
        // Selecting the row makes the status label appear.
        onEdt(() -> { list.setSelectedIndex(0); return null; });
        waitFor(() -> shows("Application is running."));

        // Logging in through the application opens a session, which shows as "1 sessions" after a
        // refresh.
        DaemonIT.status("http://127.0.0.1/FMRPC/login?db=Demo&username=a&password=b");
        click("Refresh application list");
        waitFor(() -> row().equals("FMRPC version 1.0 (1 sessions)"));

        click("Stop");
        waitFor(() -> row().equals("FMRPC version 1.0 (stopped)") && shows("Application is stopped."));
        assertEquals(AppInfo.Status.stopped, DaemonIT.daemon.getApplications(false).get("FMRPC").status);
        click("Start");
        // After a restart the session count is not fixed, so any number is accepted.
        waitFor(() -> row().matches("FMRPC version 1.0 \\(\\d+ sessions\\)") && shows("Application is running."));
        assertEquals(AppInfo.Status.running, DaemonIT.daemon.getApplications(false).get("FMRPC").status);

        Path browserLog = Path.of(System.getenv("XDG_OPEN_LOG"));
        // Deleted first, so only this click's entry can satisfy the check, which expects the
        // application URL followed by 200.
        Files.deleteIfExists(browserLog);
        click("Go to application");
        waitFor(() -> Files.exists(browserLog) && Files.readString(browserLog).matches("http://[^/]+/FMRPC 200\\s*"));

        click("Restart Tomcat application server");
        // Confirms the dialog, then dismisses the success message.
        answer("This will restart Tomcat", "Yes");
        answer("Tomcat was successfully restarted.", "OK");
        assertEquals(AppInfo.Status.running, DaemonIT.daemon.getApplications(false).get("FMRPC").status);

        click("Remove");
        answer("This will uninstall the selected application.", "Yes");
        waitFor(() -> list.getModel().getSize() == 0);
        assertFalse(DaemonIT.daemon.getApplications(false).containsKey("FMRPC"));
    }

    static String row() {
        // Reads row 0 through the list's own renderer, because the shown text differs from the
        // model object.
        Object app = list.getModel().getElementAt(0);
        return ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, app, 0, false, false)).getText();
    }

    static boolean shows(String text) {
        return find(frame, JLabel.class, l -> text.equals(l.getText())) != null;
    }

    static void click(String text) {
        // invokeLater rather than invokeAndWait: the click may open a modal dialog, which would
        // block the test thread that must call answer.
        SwingUtilities.invokeLater(() -> find(frame, JButton.class, b -> text.equals(b.getText())).doClick());
    }

    /** Waits for a shown JOptionPane whose message starts with message, then clicks its button. */
    static void answer(String message, String button) throws Exception {
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows are searched, so dialogs that are already closed are not
                // matched; String.valueOf also copes with messages that are not strings.
                JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith(message)) : null;
                if (pane != null) {
                    find(pane, JButton.class, b -> button.equals(b.getText())).doClick();
                    return true;
                }
            }
            return false;
        });
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        // FutureTask keeps the result or the thrown exception; get returns the result or rethrows
        // the exception wrapped in an ExecutionException.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked on the event thread on each pass; the assertion fails once 90 s
        // have passed.
        for (long end = System.currentTimeMillis() + 90_000; !onEdt(condition); Thread.sleep(250)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /**
     * Searches depth-first in component order, returning the first match or null when there is
     * none.
     */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && p.test(type.cast(child))) return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type, p) : null;
            if (found != null) return found;
        }
        return null;
    }
}
