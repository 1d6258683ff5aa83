package com.nortetix.shared;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionUtils {
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    /** Logs the throwable, then shows an error dialog over parent unless the JVM is headless. */
    public static void reportAndLogException(Level level, Component parent, String message, Throwable t) {
        log.log(level, message, t);
        if (!GraphicsEnvironment.isHeadless()) {
            String text = message == null || message.length() == 0 ? String.valueOf(t) : message;
            JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
