/*
 * Holds the process-wide settings for the web app: a properties file in a chosen settings
 * directory, a persistent server id, a license client that keeps its license key and registrant in
 * that same file, and a freshly generated RSA key pair. createAppSettings must run once before
 * getAppSettings, which throws until then. Properties are written to disk only when license info
 * is stored or shutdown is called, so a newly generated serverId is not on disk until one of those
 * happens.
 */
package com.nortetix.fmrpc;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.Registration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppSettings {

    private static final Logger    log             = Logger.getLogger(AppSettings.class.getName());

    /**
     * Set once by createAppSettings under the class lock and never reset.
     */
    private static AppSettings     sharedInstance;

    /**
     * Backs serverId, licenseKey and registeredTo, and is read and written both by the anonymous
     * license client and by getServerId.
     */
    private final Properties       props;
    private final File             settingsFile;

    private final PrivateKey       privateKey;
    private final PublicKey        publicKey;

    private final LicenseClient    licenseClient;
    public static final String     PURCHASE_LICENSE_URL = "http://vendor.example/fmrpc";

    /**
     * The directory is chosen in order: the "360directory" system property overrides everything,
     * then a fixed folder on Mac or Windows, otherwise a writeable persistent directory found by
     * IOUtils. An IOException while preparing it aborts construction with a RuntimeException
     * naming the directory tried.
     */
    private AppSettings(final String contextName) {
        File settingsDir = null;
        try {
            if (System.getProperty("360directory") != null) {
                settingsDir = new File(System.getProperty("360directory"));
            } else if (Platform.current == Platform.mac) {
                settingsDir = new File("/Library/360Works");
            } else if (Platform.current == Platform.windows) {
                settingsDir = new File("C:\\Program Files\\360Works");
            } else {
                settingsDir = IOUtils.findWriteablePersistentDirectory(true);
            }
            IOUtils.ensureDirectoryIsReady(settingsDir);
        } catch (final IOException e) {
            throw new RuntimeException(
                    "Could not initialize servlet because no writeable directory could be found for storing settings (Tried using "
                            + settingsDir + ")");
        }

        settingsFile = new File(settingsDir, contextName + ".properties");

        String serverId = null;

        props = new Properties();
        if (settingsFile.exists()) {
            try {
                final InputStreamReader reader =
                        new InputStreamReader(new FileInputStream(settingsFile), "utf-8");
                try {
                    props.load(reader);
                } finally {
                    reader.close();
                }
            } catch (final IOException e) {
                // A read failure is logged, not thrown; props keeps whatever load managed to read,
                // and a missing serverId then falls through to generation below.
                log.log(Level.SEVERE, "Could not read from properties file at " + settingsFile, e);
            }

            serverId = props.getProperty("serverId");
        }

        // A missing serverId, whether there is no file or the file lacks that key, deletes the
        // file and assigns a random UUID; the id reaches disk on the next writeProperties call.
        if (serverId == null) {
            settingsFile.delete();

            serverId = UUID.randomUUID().toString();
            props.setProperty("serverId", serverId);
        }

        // props and settingsFile must be assigned before this point, because the LicenseClient
        // constructor immediately calls retrieveLicenseInfo and, through updateRegistration, may
        // call storeLicenseInfo, and both use them.
        licenseClient = new LicenseClient() {

            @Override
            public Registration getRegistration() {
                final Registration result = super.getRegistration();
                // Each registration handed out has portfolio disabled and FBA portfolio enabled,
                // whatever the license says; the flags are set on the shared registration object
                // on every call.
                result.setPortfolioAllowed(false);
                result.setFbaPortfolioAllowed(true);

                return result;
            }

            @Override
            protected void storeLicenseInfo(
                    final String licenseKey,
                    final String registeredTo) {
                // A null value removes the key instead of storing it, since Properties does not
                // accept null values; the whole file is then rewritten.
                if (licenseKey == null) {
                    props.remove("licenseKey");
                } else {
                    props.setProperty("licenseKey", licenseKey);
                }
                if (registeredTo == null) {
                    props.remove("registeredTo");
                } else {
                    props.setProperty("registeredTo", registeredTo);
                }

                writeProperties();
            }

            @Override
            protected String[] retrieveLicenseInfo() {
                return new String[] { props.getProperty("licenseKey"),
                        props.getProperty("registeredTo") };
            }
        };

        // A new 1024-bit RSA pair is generated on each construction and is not persisted here, so
        // the public key differs after every restart.
        try {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(1024);
            final KeyPair keyPair = keyPairGenerator.genKeyPair();
            privateKey = keyPair.getPrivate();
            publicKey = keyPair.getPublic();
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public LicenseClient getLicenseClient() {
        return licenseClient;
    }

    /**
     * Only the first call creates the instance; later calls, even with a different contextName,
     * are ignored.
     */
    static void createAppSettings(final String contextName) {
        synchronized (AppSettings.class) {
            if (sharedInstance == null) {
                sharedInstance = new AppSettings(contextName);
            }
        }
    }

    public static AppSettings getAppSettings() {
        synchronized (AppSettings.class) {
            if (sharedInstance == null) {
                throw new IllegalStateException("You must call createAppSettings before getAppSettings");
            }
            return sharedInstance;
        }
    }

    /**
     * Package-private, so only classes in this package can reach the private key.
     */
    PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void shutdown() {
        writeProperties();
    }

    /**
     * Rewrites the entire file from props in UTF-8 with an empty header comment; failures are
     * logged and swallowed, so callers such as shutdown never see them.
     */
    private void writeProperties() {
        try {
            final OutputStreamWriter writer =
                    new OutputStreamWriter(new FileOutputStream(settingsFile), "utf-8");
            try {
                props.store(writer, "");
            } finally {
                writer.close();
            }
        } catch (final IOException e) {
            log.log(Level.SEVERE, "Could not store properties to " + settingsFile, e);
        }
    }

    /**
     * Reads from props rather than a field, so it returns the id assigned in the constructor even
     * before the file is written.
     */
    public String getServerId() {
        return props.getProperty("serverId");
    }
}
