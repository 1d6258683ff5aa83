/*
 * Runs the example installer against a real server folder tree under /Library on macOS and checks
 * the war copy and the proxy mount lines it writes. start saves the mount config bytes, the names
 * of files beside it, and whether a logging file existed, then writes the installer's inputs.
 * restore puts the config back, deletes only the .bak copies made during the run, and removes the
 * deployed war and any logging file the run created. The window test finds buttons by their text
 * in open frames and clicks them, while click presses dialog OK buttons until Finish shows.
 */
package com.nortetix.infrastructure;

import com.nortetix.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own surefire execution (pom.xml, id "infrastructure-mac"): macOS agent, DISPLAY and a working directory for Example.war. */
@EnabledIfSystemProperty(named = "os.name", matches = "Mac OS X")
class ExampleInstallerMacTest {
    private static final File FMS = new File("/Library/FileMaker Server");
    private static final File CONF = new File(FMS, "Admin/admin-helper/WEB-INF/conf");
    private static final File MOD_PROXY = new File(CONF, "mod_proxy.conf");
    private static final File TOMCAT = new File(FMS, "Web Publishing/publishing-engine/jwpc-tomcat");
    private static final File LOGGING = new File(TOMCAT, "conf/logging.properties");
    /**
     * Original bytes of mod_proxy.conf, written back by restore and by mountsOfAnotherPathStay.
     */
    private static byte[] modProxy;
    private static List<String> confFiles;
    private static boolean hadLogging;

    @BeforeAll
    static void start() throws Exception {
        modProxy = Files.readAllBytes(MOD_PROXY.toPath());
        confFiles = List.of(CONF.list());
        hadLogging = LOGGING.exists();
        // getScreenSize throws HeadlessException in a headless run, so a missing screen fails
        // setup rather than the window test.
        Toolkit.getDefaultToolkit().getScreenSize();
        ExampleInstaller.writeInstallerData();
    }

    @AfterAll
    static void restore() throws Exception {
        // Closes any installer window left open, e.g. after a timed-out test.
        for (Frame frame : Frame.getFrames()) frame.dispose();
        Files.write(MOD_PROXY.toPath(), modProxy);
        for (String name : CONF.list()) {
            // Deletes only config .bak files that were not there before the tests, so older
            // backups stay.
            if (name.startsWith("mod_proxy.conf") && name.endsWith(".bak") && !confFiles.contains(name)) new File(CONF, name).delete();
        }
        IOUtils.deleteRecursive(new File(TOMCAT, "Example.war"));
        // A logging file that existed before the tests is left as is; one created by the run is
        // removed.
        if (!hadLogging) LOGGING.delete();
    }

    @Test
    void findsFileMakerServerVersion12Folders() throws Exception {
        FileMakerInstallerUtils utils = new FileMakerInstallerUtils();
        assertEquals(TOMCAT, utils.getWebApps());
        assertEquals(12, utils.getVersion());
        assertEquals(FMS, utils.getFmServerHome());
        assertEquals(MOD_PROXY, utils.getJKFile());
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void windowInstallsThenRemovesTheExample() throws Exception {
        FileMakerInstallerUtils utils = new FileMakerInstallerUtils();
        File war = new File(TOMCAT, "Example.war");
        // Before install, checkExistingMounts returns the name as not yet mounted; after install
        // it returns an empty list.
        assertEquals(List.of("Example"), utils.checkExistingMounts(List.of("Example")));

        // run shows the window; while nothing is installed, the Remove button exists but is
        // hidden.
        new InstallerGUI(new ExampleInstaller()).run();
        assertFalse(button("Remove").isVisible());
        click("Install");
        assertArrayEquals(Files.readAllBytes(Path.of("Example.war")), Files.readAllBytes(war.toPath()));
        assertTrue(IOUtils.fileAsString(MOD_PROXY).contains("ProxyPass /Example ajp://127.0.0.1:16021/Example"));
        assertEquals(List.of(), utils.checkExistingMounts(List.of("Example")));
        // Disposes the first window, so button() skips it and finds the second window's buttons.
        for (Frame frame : Frame.getFrames()) frame.dispose();

        new InstallerGUI(new ExampleInstaller()).run();
        // With Example installed, the new window shows Upgrade.
        assertTrue(button("Upgrade").isShowing());
        click("Remove");
        assertFalse(war.exists());
        assertFalse(IOUtils.fileAsString(MOD_PROXY).contains("Example"));
    }

    @Test
    void mountsOfAnotherPathStay() throws Exception {
        String other = "ProxyPass /ExampleTwo ajp://127.0.0.1:16021/ExampleTwo";
        // Appends a mount for /ExampleTwo, whose path starts with /Example, to check that it is
        // neither counted as the Example mount nor removed with it.
        Files.writeString(MOD_PROXY.toPath(), new String(modProxy) + "\n" + other + "\n");
        try {
            FileMakerInstallerUtils utils = new FileMakerInstallerUtils();
            assertEquals(List.of("Example"), utils.checkExistingMounts(List.of("Example")));
            // true writes the Example mount and false removes it; the other mount must survive
            // both.
            utils.writeJKMounts(List.of("Example"), true);
            assertTrue(IOUtils.fileAsString(MOD_PROXY).contains("ProxyPass /Example ajp://127.0.0.1:16021/Example"));
            utils.writeJKMounts(List.of("Example"), false);
            assertTrue(IOUtils.fileAsString(MOD_PROXY).contains(other));
            assertEquals(List.of("Example"), utils.checkExistingMounts(List.of("Example")));
        } finally {
            Files.write(MOD_PROXY.toPath(), modProxy);
        }
    }

    /** Clicks, then answers OK to any dialog on the way ("Web Server is not running" while others restart Apache). */
    private static void click(String text) throws Exception {
        // The click is queued on the event thread. The loop then checks every 100 ms, also on the
        // event thread, pressing OK in each showing dialog until Finish shows; the test's 120
        // second timeout bounds the loop.
        SwingUtilities.invokeLater(() -> button(text).doClick());
        AtomicBoolean finished = new AtomicBoolean();
        while (!finished.get()) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    AbstractButton ok = window instanceof JDialog && window.isShowing() ? find((JDialog) window, "OK") : null;
                    if (ok != null) ok.doClick();
                }
                finished.set(button("Finish").isShowing());
            });
        }
    }

    private static AbstractButton button(String text) {
        for (Frame frame : Frame.getFrames()) {
            // Disposed frames are skipped; frames are searched in Frame.getFrames order, and the
            // first match wins.
            AbstractButton found = frame.isDisplayable() ? find(frame, text) : null;
            if (found != null) return found;
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * Searches depth first, returning the first button whose text equals the given text exactly,
     * or null.
     */
    private static AbstractButton find(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            AbstractButton found = c instanceof Container ? find((Container) c, text) : null;
            if (found != null) return found;
        }
        return null;
    }
}
