/*
 * Holds one loaded Properties set and answers fixed-key lookups on it, returning null for any key
 * that is absent. A lazily created singleton reads the copy at the classpath root under the class
 * lock. A missing or unreadable resource becomes IllegalStateException, so callers of the
 * singleton handle no checked exception.
 */
package com.nortetix.deployment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/** What deployment.properties says of an application: its names, version, build and installer image. */
public class DeploymentInfo implements Serializable {
    /**
     * Set on the first call to getApplicationInstance and reused afterwards; it is only touched
     * inside that synchronized method.
     */
    private static DeploymentInfo applicationInstance;
    private final Properties properties = new Properties();

    public DeploymentInfo(InputStream in) throws IOException {
        // Properties.load leaves the stream open, so closing it is the caller's job, as the
        // try-with-resources below does.
        properties.load(in);
    }

    /** The deployment.properties at the root of the classpath. */
    public static synchronized DeploymentInfo getApplicationInstance() {
        if (applicationInstance == null) {
            try (InputStream in = DeploymentInfo.class.getResourceAsStream("/deployment.properties")) {
                // getResourceAsStream returns null rather than throwing when the resource is
                // absent, so that case needs its own check.
                if (in == null) throw new IllegalStateException("deployment.properties is not on the classpath");
                applicationInstance = new DeploymentInfo(in);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read deployment.properties", e);
            }
        }
        return applicationInstance;
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getShortName() {
        return properties.getProperty("shortName");
    }

    public String getFullyQualifiedName() {
        return properties.getProperty("fullyQualifiedName");
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getBuild() {
        return properties.getProperty("build");
    }

    public String getSummary() {
        // Missing keys show as "null"; for example, only a name of App gives "App version null
        // (build null)".
        return getName() + " version " + getVersion() + " (build " + getBuild() + ")";
    }

    /** The installer's background image; a relative address is taken from the working directory. */
    public URL getInstallerImageURL() throws MalformedURLException {
        String value = properties.getProperty("installerImageURL");
        // The working directory becomes the base URL, with a trailing slash because it is a
        // directory. A value of "img/bg.png" run from /opt/app becomes file:/opt/app/img/bg.png,
        // while an absolute URL value is kept as it is.
        return value == null ? null : new URL(new File("").getAbsoluteFile().toURI().toURL(), value);
    }
}
