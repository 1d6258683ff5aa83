/*
 * Minimal installer for a web app named Example. main writes its input files into the working
 * directory and then shows the installer window. writeInstallerData builds a war with two entries
 * plus a logging properties file, and the mac test calls it before creating the GUI.
 */
package com.nortetix.infrastructure;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Example DefaultInstaller: puts Example.war into FileMaker Server's Web Publishing Engine and mounts /Example. */
public class ExampleInstaller extends DefaultInstaller {

    public ExampleInstaller() throws IOException {
    }

    @Override
    protected String getServletName() {
        return "Example";
    }

    @Override
    public String getProductTitle() {
        return "Example";
    }

    /** DefaultInstaller reads Example.war and logging.properties from the working directory. */
    static void writeInstallerData() throws IOException {
        // Writes into the current directory and replaces any existing Example.war.
        try (JarOutputStream war = new JarOutputStream(new FileOutputStream("Example.war"))) {
            war.putNextEntry(new JarEntry("index.html"));
            war.write("<h1>Example</h1>".getBytes(StandardCharsets.UTF_8));
            war.putNextEntry(new JarEntry("WEB-INF/web.xml"));
            war.write("<web-app/>".getBytes(StandardCharsets.UTF_8));
        }
        Files.writeString(Path.of("logging.properties"), "handlers=java.util.logging.ConsoleHandler\n");
    }

    public static void main(String[] args) throws Exception {
        writeInstallerData();
        new InstallerGUI(new ExampleInstaller()).run();
    }
}
