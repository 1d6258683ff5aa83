/*
 * Works out the operating system once, when the enum loads, from the lower-cased os.name property,
 * and records whether each platform counts as Unix-like.
 */
package com.nortetix;

public enum Platform {
    mac(true), windows(false), other(true);

    public static final Platform current;

    static {
        String osName = System.getProperty("os.name", "").toLowerCase();
        current = osName.startsWith("mac") ? mac : osName.startsWith("windows") ? windows : other;
    }

    public final boolean unixLike;

    Platform(boolean unixLike) {
        this.unixLike = unixLike;
    }
}
