package com.nortetix.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that is able to determine the full domain name of the local
 * host machine. If that cannot be found for some reason, then 'localhost'
 * is returned.
 */
public class LocalhostLookup {

    private static final Logger log = Logger.getLogger(LocalhostLookup.class.getName());

    /**
     * Determine the full domain name (hostname) for the local host machine.
     * Will return 'localhost' if it is unable to resolve to a domain name.
     * @return the local host full address
     */
    public static String getLocalhostName() {
        String result = null;

        try {
            InetAddress localhost = InetAddress.getLocalHost();
            result = localhost.getCanonicalHostName();

            // A name with no dot counts as not fully qualified. "myhost" is dropped, while
            // "myhost.example.com" is kept. The address itself, given when there is no name, is
            // dropped too.
            if (result.indexOf('.') == -1 || result.equals(localhost.getHostAddress())) {
                result = null;
            }

            if (result != null) {
                // Make sure we can resolve what we found
                try {
                    // The result is discarded; only whether the name resolves matters.
                    InetAddress.getByName(result);
                } catch (UnknownHostException e) {
                    result = null;
                }
            }
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not get localhost address", e);
        }

        // Reached when the local lookup fails, when the name has no dot or is the address, or when
        // the name does not resolve.
        if (result == null) {
            log.warning("Could not determine real address for local machine, using 'localhost'");
            result = "localhost";
        }

        return result;
    }
}
