/*
 * Unit tests for three helpers: LogUtils' system info and temp-file logging, FolderUpdateTask
 * touching a folder until interrupted, and ServletEnvironmentFilter exposing the current request,
 * response and context. The servlet objects are interface proxies that answer from a map keyed by
 * method name alone and return null for anything else. The logging test removes and closes every
 * root handler added while it runs and deletes the log file, so later tests log as before.
 */
package com.nortetix.infrastructure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class InfrastructureTest {

    @Test
    void logUtilsDescribesTheSystemAndLogsToATempFile() throws Exception {
        String info = LogUtils.getSystemInfo();
        assertTrue(info.contains("Java version " + System.getProperty("java.version")), info);
        // The process description holds the pid followed by '@'.
        assertTrue(info.contains("Process name/ID: " + ProcessHandle.current().pid() + "@"), info);

        String name = "infrastructure-test-" + ProcessHandle.current().pid() + ".log";
        Logger root = Logger.getLogger("");
        List<Handler> before = List.of(root.getHandlers());
        // The file must be in /tmp under the given name, and a second call with that name must
        // return the same File object.
        File file = LogUtils.enableTempLogging(name);
        try {
            assertEquals(new File("/tmp", name), file);
            assertSame(file, LogUtils.enableTempLogging(name));
            assertTrue(LogUtils.isFileLoggingEnabled());
            Logger.getLogger(InfrastructureTest.class.getName()).info("into the temp log");
            // Handlers are flushed so the message reaches the file before it is read.
            for (Handler handler : root.getHandlers()) handler.flush();
            assertTrue(Files.readString(file.toPath()).contains("into the temp log"));
        } finally {
            // Each handler added to the root logger during the test is removed and closed, so its
            // file and output do not carry into other tests.
            for (Handler handler : root.getHandlers()) {
                if (!before.contains(handler)) {
                    root.removeHandler(handler);
                    handler.close();
                }
            }
            file.delete();
        }
    }

    @Test
    @Timeout(10)
    void folderUpdateTaskTouchesTheFolderUntilInterrupted(@TempDir File dir) throws Exception {
        File inner = new File(dir, "inner.txt");
        Files.writeString(inner.toPath(), "x");
        // Both times are set to 1000 ms after the epoch, so any touch by the task shows as a later
        // time.
        assertTrue(inner.setLastModified(1000) && dir.setLastModified(1000));
        // The task runs on its own thread; it is interrupted after 500 ms and must end within 5
        // seconds.
        Thread thread = new Thread(new FolderUpdateTask(dir, 20));
        thread.start();
        Thread.sleep(500);
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive(), "an interrupt ends the task");
        assertTrue(dir.lastModified() > 1000 && inner.lastModified() > 1000, "the folder and what it holds are touched");
    }

    @Test
    void filterGivesTheCurrentRequestToCodeInsideIt() throws Exception {
        ServletContext context = proxy(ServletContext.class, Map.of("getServletContextName", "shop"));
        HttpServletRequest request = proxy(HttpServletRequest.class, Map.of("getContextPath", "/shop"));
        ServletResponse response = proxy(ServletResponse.class, Map.of());
        ServletEnvironmentFilter filter = new ServletEnvironmentFilter();
        filter.init(proxy(FilterConfig.class, Map.of("getServletContext", context)));
        AtomicBoolean ran = new AtomicBoolean();
        // Inside the chain, the static getters return this request's objects; once doFilter
        // returns, getRequest is null again.
        filter.doFilter(request, response, (req, resp) -> {
            assertSame(request, ServletEnvironmentFilter.getRequest());
            assertSame(response, ServletEnvironmentFilter.getResponse());
            assertSame(context, ServletEnvironmentFilter.getContext());
            ran.set(true);
        });
        assertTrue(ran.get());
        assertNull(ServletEnvironmentFilter.getRequest());
        filter.destroy();
        // After destroy, looking up the context by its name 'shop' throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ServletEnvironmentFilter.getContext("shop"));
    }

    @Test
    void filterServesTheRootContext() throws Exception {
        // An empty context name and empty context path, the root context, must still resolve
        // getContext inside the chain.
        ServletContext context = proxy(ServletContext.class, Map.of("getServletContextName", ""));
        HttpServletRequest request = proxy(HttpServletRequest.class, Map.of("getContextPath", ""));
        ServletEnvironmentFilter filter = new ServletEnvironmentFilter();
        filter.init(proxy(FilterConfig.class, Map.of("getServletContext", context)));
        try {
            filter.doFilter(request, proxy(ServletResponse.class, Map.of()), (req, resp) -> assertSame(context, ServletEnvironmentFilter.getContext()));
        } finally {
            filter.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Unlike the fake in PasswordProxyTest, arguments are ignored, so each method always
        // returns the same mapped value.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> answers.get(method.getName()));
    }
}
