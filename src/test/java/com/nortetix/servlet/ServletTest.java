/*
 * Tests ServletUtil's credential and config lookups and UserAgent parsing without a servlet
 * container. fake builds a dynamic proxy for an interface, so a request or context answers only
 * the calls a test planned. authorization builds a request whose only answer is its Authorization
 * header. The user-agent tests feed full header strings from common browsers and check family,
 * version text, version number and device type, plus the cases of a null header and a missing
 * Windows NT version.
 */
package com.nortetix.servlet;

import static com.nortetix.servlet.UserAgent.BrowserFamily.*;
import static com.nortetix.servlet.UserAgent.OperatingSystemFamily.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;

class ServletTest {
    /** Answers "method:firstArgument" from the map, anything else with null. */
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // The lookup key is the method name, a colon and the first argument
        // ("getHeader:Authorization"); calls without arguments use "name:".
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answers.get(method.getName() + ":" + (args == null ? "" : args[0]))));
    }

    static HttpServletRequest authorization(String header) {
        return fake(HttpServletRequest.class, Map.of("getHeader:Authorization", header));
    }

    @Test
    void readsBasicCredentialsOrFallsBackToDefaults() throws Exception {
        // The password holds colons and a non-ASCII é, so the decoder must split only at the first
        // colon and read the bytes as UTF-8.
        String encoded = Base64.getEncoder().encodeToString("anna:se:cr\u00e9t".getBytes(StandardCharsets.UTF_8));
        ServletUtil.Credentials basic = ServletUtil.credentialsForRequest(authorization("Basic " + encoded), "d", "p");
        assertEquals("anna", basic.getUsername());
        assertEquals("se:cr\u00e9t", basic.getPassword());

        // With no Authorization header the given defaults are returned.
        ServletUtil.Credentials none = ServletUtil.credentialsForRequest(fake(HttpServletRequest.class, Map.of()), "d", "p");
        assertEquals("d", none.getUsername());
        assertEquals("p", none.getPassword());
        // A scheme other than Basic is rejected rather than falling back to the defaults.
        assertThrows(UnsupportedAuthenticationException.class,
                () -> ServletUtil.credentialsForRequest(authorization("Digest username=\"anna\""), null, null));
    }

    @Test
    void configValueComesFromSystemPropertyThenInitParameter() {
        ServletContext context = fake(ServletContext.class, Map.of("getInitParameter:servletTest.key", "context"));
        assertEquals("context", ServletUtil.configValueForKey(context, "servletTest.key"));
        // With neither a system property nor an init parameter, the given default is returned.
        assertEquals("default", ServletUtil.configValueForKey(context, "servletTest.other", "default"));
        // A system property takes precedence over the init parameter; it is cleared in finally so
        // it cannot leak into other tests.
        System.setProperty("servletTest.key", "system");
        try {
            assertEquals("system", ServletUtil.configValueForKey(context, "servletTest.key", "default"));
        } finally {
            System.clearProperty("servletTest.key");
        }
    }

    @Test
    void parsesRealUserAgents() {
        UserAgent chrome = UserAgent.parse("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/120.0.6099.130 Safari/537.36");
        assertEquals(CHROME, chrome.getBrowserFamily());
        // The text keeps the full "120.0.6099.130", while the number is 120.
        assertEquals("120.0.6099.130", chrome.getBrowserVersionText());
        assertEquals(120f, chrome.getBrowserVersionNumber());
        assertEquals(WindowsNT, chrome.getOperatingSystemFamily());
        // The OS number comes from "Windows NT 10.0".
        assertEquals(10f, chrome.getOperatingSystemVersionNumber());
        assertFalse(chrome.getDeviceType().isSmallScreen());

        UserAgent iPhone = UserAgent.parse("Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15"
                + " (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1");
        assertEquals(MOBILE_SAFARI, iPhone.getBrowserFamily());
        // The browser version comes from "Version/16.6", not from the Safari token.
        assertEquals("16.6", iPhone.getBrowserVersionText());
        assertEquals(iOS, iPhone.getOperatingSystemFamily());
        // "iPhone OS 16_6" is reported as "16.6".
        assertEquals("16.6", iPhone.getOperatingSystemVersionText());
        assertEquals(UserAgent.DeviceType.iPhone, iPhone.getDeviceType());
        assertTrue(iPhone.getDeviceType().isSmallScreen());

        UserAgent firefox = UserAgent.parse("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0");
        assertEquals(FIREFOX, firefox.getBrowserFamily());
        // The number comes from "Firefox/121.0".
        assertEquals(121f, firefox.getBrowserVersionNumber());
        assertEquals(LINUX, firefox.getOperatingSystemFamily());
        UserAgent ie = UserAgent.parse("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)");
        assertEquals(IE, ie.getBrowserFamily());
        // "Windows NT 6.1" gives 6.1 even though "Trident/4.0" follows it.
        assertEquals(6.1f, ie.getOperatingSystemVersionNumber());
        assertEquals(UserAgent.BrowserFamily.UNKNOWN, UserAgent.parse(null).getBrowserFamily());
        // A null header parses to an UNKNOWN family and a null OS version instead of failing.
        assertNull(UserAgent.parse(null).getOperatingSystemVersionNumber());
    }

    @Test
    void ieWithWindowsNtLastOrMissing() {
        UserAgent last = UserAgent.parse("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
        assertEquals(IE, last.getBrowserFamily());
        // The Windows NT token is the last one before the closing parenthesis here, and 5.1 is
        // still read.
        assertEquals(5.1f, last.getOperatingSystemVersionNumber());
        UserAgent missing = UserAgent.parse("Mozilla/4.0 (compatible; MSIE 6.0; Windows 98)");
        assertEquals(IE, missing.getBrowserFamily());
        assertEquals(6f, missing.getBrowserVersionNumber());
        // "Windows 98" has no NT version, so the OS version number is null while the MSIE version,
        // 6, is still read.
        assertNull(missing.getOperatingSystemVersionNumber());
    }
}
