/*
 * String helpers: a CR constant, an empty check that treats null as empty, and an XML escaper that
 * appends to a caller's builder.
 */
package com.nortetix.shared;

public class StringUtils {
    public static final String CR = "\r";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Appends s to sb with the XML special characters escaped. */
    public static void escapeXMLString(String s, StringBuilder sb) {
        // s must not be null. Each of the five special characters becomes its entity, so a<b&"c"
        // becomes a&lt;b&amp;&quot;c&quot;, and all other characters are copied unchanged.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
    }
}
