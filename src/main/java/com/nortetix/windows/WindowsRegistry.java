/*
 * Reads one registry value by running the reg query command and parsing the listing it prints.
 */
package com.nortetix.windows;

import com.nortetix.io.ProcessUtils;

public class WindowsRegistry {

    /** The value's data as `reg query` prints it; NoSuchRegistryEntryException when the key or value is not there. */
    public static String readRegistry(String key, String valueName) throws NoSuchRegistryEntryException {
        String listing;
        try {
            listing = new String(ProcessUtils.doShellCommand(new String[]{"reg", "query", key, "/v", valueName}, null, null), "utf-8");
        } catch (Exception e) {
            throw new NoSuchRegistryEntryException("No registry entry " + key + "\\" + valueName + ": " + e.getMessage());
        }
        for (String line : listing.split("\r?\n")) {
            // Splits on runs of two or more spaces or on a tab, into at most three parts, so a
            // value line gives name, type and data and any inner spaces of the data are kept.
            String[] parts = line.trim().split("\\s{2,}|\t", 3);
            // Value names match ignoring case.
            if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName)) return parts[2];
        }
        throw new NoSuchRegistryEntryException("No registry entry " + key + "\\" + valueName);
    }
}
