/*
 * Parses an HTTP User-Agent header once, in the constructor, into fixed values: device type,
 * operating system family and version, and browser family and version. The constructor chooses the
 * browser by substring tests and reads the text inside the first pair of parentheses as OS
 * information. That text is handed to OSInfo in the Chrome, Safari and Firefox cases.
 * convertDecimalToNumber turns version text into a Float. Any RuntimeException thrown while
 * parsing is caught and every parsed field is reset to UNKNOWN or null, so a malformed string
 * gives an UNKNOWN result rather than an exception.
 */
package com.nortetix.servlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Value object class for user-agent headers.
 */
public class UserAgent {
    private static final Logger log = Logger.getLogger(UserAgent.class.getName());

    /**
     * An enumeration of all browser families that can be detected by this class. UNKNOWN is a catch-all for browsers not
     * identified here.
     */
    public static enum BrowserFamily {
        SAFARI,
        MOBILE_SAFARI,
        FIREFOX,
        IE,
        CHROME,
        UNKNOWN
    }

    /**
     * An enumeration of all operating system familes that can be detected by this class. UNKNOWN is a catch-all for operating
     * systems not identified here.
     */
    public static enum OperatingSystemFamily {
        iOS,
        OSX,
        WindowsNT,
        LINUX,
        ANDROID,
        UNKNOWN
    }

    /**
     * Each device type carries a fixed small-screen flag that is true only for iPhone, iPod and
     * Android. The names iPhone, iPad and iPod must match the OS info text before its first ';'
     * exactly, because OSInfo looks them up with valueOf.
     */
    public static enum DeviceType {
        Mac(false),
        iPhone(true),
        iPad(false),
        iPod(true),
        PC(false),
        UNKNOWN(false),
        Android(true);

        boolean isSmallScreen;

        private DeviceType(boolean smallScreen) {
            isSmallScreen = smallScreen;
        }

        public boolean isSmallScreen() {
            return isSmallScreen;
        }
    }

    /**
     * Holds the input exactly as given, so it is null when parse was called with null, even though
     * parsing itself works on an empty string.
     */
    private final String userAgentString;
    private final DeviceType deviceType;
    private final OperatingSystemFamily osFamily;
    private final String osVersionText;
    /**
     * Null whenever no version could be located; a version that is found but cannot be converted
     * sends the constructor to its catch block instead.
     */
    private final Float osVersionNumber;
    private final BrowserFamily browserFamily;
    private final String browserVersionText;
    private final Float browserVersionNumber;

    /**
     * Parses the supplied user-agent string. The returned UserAgent will always have a non-null
     * osFamily and browserFamily.
     */
    public static UserAgent parse(@Nullable String userAgent) {
        // A null argument is parsed as the empty string, which matches no browser token and gives
        // UNKNOWN families, UNKNOWN device and null versions.
        return new UserAgent(userAgent);
    }

    private UserAgent(String userAgent) {
        userAgentString = userAgent;

        // Only the local copy is replaced, after the raw value has been stored, so
        // getUserAgentString still reports the null.
        if (userAgent == null) {
            userAgent = "";
        }

        int mark1 = userAgent.indexOf('(');
        int mark2 = userAgent.indexOf(')');
        BrowserFamily browserFamily;
        OperatingSystemFamily osFamily;
        String browserVersionText, osVersionText;
        Float browserVersionNumber, osVersionNumber;
        DeviceType deviceType;

        try {
            String osInfoString;
            if (mark1 != -1 && mark2 != -1) {
                // The OS info runs from the first '(' to the first ')' after it; if the only ')'
                // comes before the '(', that search gives -1, substring throws and the catch block
                // takes over.
                osInfoString = userAgent.substring(mark1 + 1, userAgent.indexOf(')', mark1));
            } else {
                // Every branch below except the final else calls a method on this value, so a
                // string without both parentheses ends in the catch block with everything UNKNOWN.
                osInfoString = null;
            }

            // The order of these tests decides overlaps: a string containing " Chrome/" and "
            // Safari/" is classed as Chrome, and any string with the MSIE marker is IE whatever
            // else it contains.
            if (userAgent.contains("compatible; MSIE ")) {
                deviceType = DeviceType.PC;
                osFamily = OperatingSystemFamily.WindowsNT;
                browserFamily = BrowserFamily.IE;
                // "(compatible; MSIE 8.0; Windows NT 6.1; ...)" gives browser "8.0" and OS "6.1".
                // The OS is always taken to be Windows here; without "Windows NT " in the OS info
                // its version stays null.
                mark1 = userAgent.indexOf("compatible; MSIE ") + "compatible; MSIE ".length();
                // The browser version ends at the next ';'; without one, indexOf gives -1 and
                // substring throws into the catch block.
                browserVersionText = userAgent.substring(mark1, userAgent.indexOf(';', mark1));
                browserVersionNumber = convertDecimalToNumber(browserVersionText);
                mark1 = osInfoString.indexOf("Windows NT ");
                if (mark1 != -1) {
                    mark1 += "Windows NT ".length();
                    mark2 = osInfoString.indexOf(';', mark1);
                    // With no ';' after the version, the version runs to the end of the OS info,
                    // as in "Windows NT 6.1".
                    if (mark2 == -1) mark2 = osInfoString.length();
                    osVersionText = osInfoString.substring(mark1, mark2);
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = null;
                    osVersionNumber = null;
                }
            } else if (userAgent.contains(" Chrome/")) {
                // TODO: Separate CHROME from CHROMIUM
                OSInfo osInfo = new OSInfo(osInfoString, userAgent);
                deviceType = osInfo.deviceType;
                osFamily = osInfo.osFamily;
                osVersionText = osInfo.osVersionText;
                osVersionNumber = osInfo.osVersionNumber;

                browserFamily = BrowserFamily.CHROME;
                mark1 = userAgent.indexOf(')');
                mark1 = userAgent.indexOf(" Chrome/", mark1) + " Chrome/".length();
                browserVersionText = userAgent.substring(mark1, userAgent.indexOf(" ", mark1));
                browserVersionNumber = convertDecimalToNumber(browserVersionText);
            } else if (userAgent.contains(" Safari/") || userAgent.contains("AppleWebKit")) {
                OSInfo osInfo = new OSInfo(osInfoString, userAgent);
                deviceType = osInfo.deviceType;
                osFamily = osInfo.osFamily;
                osVersionText = osInfo.osVersionText;
                osVersionNumber = osInfo.osVersionNumber;
                // " Mobile" anywhere in the string, not just inside the parentheses, selects
                // MOBILE_SAFARI.
                if (userAgent.contains(" Mobile")) {
                    browserFamily = BrowserFamily.MOBILE_SAFARI;
                } else {
                    browserFamily = BrowserFamily.SAFARI;
                }

                mark1 = userAgent.indexOf(')'); // The first ')' closes the OS info.
                // OS X 10.7.3: Version/5.0.3 Safari/533.19.4
                // iPad:  Version/5.0.3 Safari/534.46
                mark1 = userAgent.indexOf(" Version/", mark1);
                // Without " Version/" the family and OS stay set and only the browser versions are
                // null. For "Version/5.0.3 Safari/534.46" the text is "5.0.3" and the number is
                // 5.0.
                if (mark1 != -1) {
                    mark1 += " Version/".length();
                    browserVersionText = userAgent.substring(mark1, userAgent.indexOf(" ", mark1));
                    browserVersionNumber = convertDecimalToNumber(browserVersionText);
                } else {
                    browserVersionText = null;
                    browserVersionNumber = null;
                }
            } else if (userAgent.contains(" Firefox/")) {
                OSInfo osInfo = new OSInfo(osInfoString, userAgent);
                deviceType = osInfo.deviceType;
                osFamily = osInfo.osFamily;
                osVersionText = osInfo.osVersionText;
                osVersionNumber = osInfo.osVersionNumber;

                browserFamily = BrowserFamily.FIREFOX;
                mark1 = userAgent.indexOf(')');
                mark1 = userAgent.indexOf(" Firefox/", mark1) + " Firefox/".length();
                // The Firefox token may end the string, so the end of the string stands in for a
                // missing space. For example "Firefox/3.6.13" gives "3.6.13" and 3.6.
                mark2 = userAgent.indexOf(" ", mark1);
                if (mark2 == -1) mark2 = userAgent.length();
                browserVersionText = userAgent.substring(mark1, mark2);
                browserVersionNumber = convertDecimalToNumber(browserVersionText);
            } else {
                // No known browser token: everything becomes UNKNOWN or null. Unlike the catch
                // block, this path logs no warning.
                browserFamily = BrowserFamily.UNKNOWN;
                osFamily = OperatingSystemFamily.UNKNOWN;
                browserVersionText = null;
                browserVersionNumber = null;
                osVersionNumber = null;
                osVersionText = null;
                deviceType = DeviceType.UNKNOWN;
            }
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Unable to parse user-agent: " + userAgent);
            // Could not parse. Just set everything to null/unknown.
            browserFamily = BrowserFamily.UNKNOWN;
            osFamily = OperatingSystemFamily.UNKNOWN;
            browserVersionText = null;
            browserVersionNumber = null;
            osVersionNumber = null;
            osVersionText = null;
            deviceType = DeviceType.UNKNOWN;
        }

        // Locals are copied to the final fields in one place, so each field is assigned exactly
        // once on both the normal and the exception path.
        this.browserFamily = browserFamily;
        this.osFamily = osFamily;
        this.browserVersionText = browserVersionText;
        this.browserVersionNumber = browserVersionNumber;
        this.osVersionNumber = osVersionNumber;
        this.osVersionText = osVersionText;
        this.deviceType = deviceType;
    }

    /**
     * Classifies the parenthesised OS info by testing for Macintosh, iOS devices, Windows, Android
     * and X11 in that order. When a family is recognised but its version marker is absent, the
     * version text holds the whole OS info, the number is null and a warning is logged. A null
     * osInfo throws at the first test.
     */
    private static class OSInfo {
        private final DeviceType deviceType;
        private final OperatingSystemFamily osFamily;
        private final String osVersionText;
        private final Float osVersionNumber;

        OSInfo(String osInfo, String userAgent) {
            if (osInfo.startsWith("Macintosh;")) {
                // Mac OS X
                deviceType = DeviceType.Mac;
                osFamily = OperatingSystemFamily.OSX;
                int mark1 = osInfo.indexOf("Mac OS X ");
                if (mark1 != -1) {
                    int mark2 = osInfo.indexOf(';', mark1);
                    if (mark2 == -1) mark2 = osInfo.length();
                    // Underscores become periods: "Macintosh; Intel Mac OS X 10_7_3" gives
                    // "10_7_3", then "10.7.3", then 10.7.
                    osVersionText = osInfo.substring(mark1 + "Mac OS X ".length(), mark2).replace("_", ".");
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.startsWith("iPhone;") || osInfo.startsWith("iPad;") || osInfo.startsWith("iPod")) {
                osFamily = OperatingSystemFamily.iOS;
                // The text before the first ';' must name a DeviceType constant exactly. A
                // different name, or a missing ';', throws and the constructor's catch makes the
                // whole result UNKNOWN.
                deviceType = DeviceType.valueOf(osInfo.substring(0, osInfo.indexOf(';')));
                int mark1 = osInfo.indexOf(" OS ");
                if (mark1 != -1) {
                    mark1 += " OS ".length();
                    // "iPhone; CPU iPhone OS 5_1 like Mac OS X" gives "5_1", then "5.1", then 5.1.
                    // A space must follow the version, or substring throws.
                    osVersionText = osInfo.substring(mark1, osInfo.indexOf(' ', mark1)).replace('_', '.');
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.startsWith("Windows")) {
                osFamily = OperatingSystemFamily.WindowsNT;
                deviceType = DeviceType.PC;

                // "Windows NT 6.1; WOW64" gives "6.1" and 6.1.
                int mark1 = osInfo.indexOf("Windows NT ");
                if (mark1 != -1) {
                    mark1 += "Windows NT ".length();
                    int mark2 = osInfo.indexOf(';', mark1);
                    if (mark2 == -1) mark2 = osInfo.length();
                    osVersionText = osInfo.substring(mark1, mark2);
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.contains(" Android ")) {
                deviceType = DeviceType.Android;
                osFamily = OperatingSystemFamily.ANDROID;

                // The contains test above guarantees a match here; "Linux; U; Android 2.3.4;
                // en-us" gives "2.3.4" and 2.3.
                int mark1 = osInfo.indexOf(" Android ");
                if (mark1 != -1) {
                    mark1 += " Android ".length();
                    int mark2 = osInfo.indexOf(';', mark1);
                    if (mark2 == -1) mark2 = osInfo.length();
                    osVersionText = osInfo.substring(mark1, mark2);
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.startsWith("X11;")) {
                // (X11; U; Linux i686; en-US; rv:1.9.2.13) Gecko/20101227 CentOS/3.6.13-1.el5.centos Firefox/3.6.13
                deviceType = DeviceType.PC;
                osFamily = OperatingSystemFamily.LINUX;

                int mark1 = osInfo.indexOf("; rv:");
                if (mark1 != -1) {
                    mark1 += "; rv:".length();
                    int mark2 = osInfo.indexOf(';', mark1);
                    if (mark2 == -1) {
                        mark2 = osInfo.length();
                    }
                    osVersionText = osInfo.substring(mark1, mark2);
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else {
                // The caller's browser family still stands; only the device type and OS fields
                // become UNKNOWN or null.
                deviceType = DeviceType.UNKNOWN;
                osFamily = OperatingSystemFamily.UNKNOWN;
                osVersionText = null;
                osVersionNumber = null;
                log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
            }
        }
    }

    /**
     * Digits and periods are kept up to the second period, and every other character is dropped. A
     * result with no digits makes Float.valueOf throw NumberFormatException, which reaches the
     * constructor's catch block.
     */
    private static Float convertDecimalToNumber(String text) {
        // Remove everything after the second period, if any.
        // 5.0.3 -> 5.0
        // 12.1 -> 12.1
        String replacementText = text;
        int mark1 = text.indexOf('.');
        if (mark1 != -1) {
            int mark2 = text.indexOf('.', mark1 + 1);
            if (mark2 != -1) {
                replacementText = replacementText.substring(0, mark2);
            }
        }

        // The filter strips suffixes, so "5.0b" becomes "5.0" and then 5.0.
        StringBuilder sb = new StringBuilder(replacementText.length());
        for (char c : replacementText.toCharArray()) {
            if (c == '.' || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
        }
        return Float.valueOf(sb.toString());
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    public String getOperatingSystemVersionText() {
        return osVersionText;
    }

    /**
     * Null when the OS was not recognised or its version marker was absent.
     */
    public Float getOperatingSystemVersionNumber() {
        return osVersionNumber;
    }

    public String getBrowserVersionText() {
        return browserVersionText;
    }

    /**
     * Null for UNKNOWN browsers and for Safari strings without a " Version/" token.
     */
    public Float getBrowserVersionNumber() {
        return browserVersionNumber;
    }

    public BrowserFamily getBrowserFamily() {
        return browserFamily;
    }

    public OperatingSystemFamily getOperatingSystemFamily() {
        return osFamily;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
