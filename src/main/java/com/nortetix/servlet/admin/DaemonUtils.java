/*
 * Builds the path of the 360Works folder under the Windows 64-bit program files directory.
 */
package com.nortetix.servlet.admin;

import java.io.File;

public class DaemonUtils {
    public static File getWindows360dir() {
        String programW6432 = System.getenv("PROGRAMW6432");
        if (programW6432 == null)
            programW6432 = System.getenv("PROGRAMFILES");
        // A missing variable or an "(x86)" path falls back to the fixed default directory.
        if (programW6432 == null || programW6432.contains("(x86)"))
            programW6432 = "C:\\Program Files";
        return new File(programW6432 + "\\360Works");
    }
}
