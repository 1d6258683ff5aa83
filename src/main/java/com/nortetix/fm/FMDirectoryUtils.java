/*
 * Returns the FileMaker Server folder at a fixed path for each platform. Every non-Windows
 * platform, including other, gets the /Library path, and a missing folder throws
 * FileNotFoundException.
 */
package com.nortetix.fm;

import com.nortetix.Platform;

import java.io.File;
import java.io.FileNotFoundException;

public class FMDirectoryUtils {

    public static File getFmsHome() throws FileNotFoundException {
        File home = Platform.current == Platform.windows ? new File("C:\\Program Files\\FileMaker\\FileMaker Server") : new File("/Library/FileMaker Server");
        if (!home.isDirectory()) throw new FileNotFoundException("FileMaker Server is not installed at " + home);
        return home;
    }
}
