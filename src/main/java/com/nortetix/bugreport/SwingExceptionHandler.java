package com.nortetix.bugreport;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.nortetix.shared.ExceptionUtils;

import javax.swing.JOptionPane;

/**
 * When set as the default uncaught exception handler of a Java VM (via
 * {@link Thread#setDefaultUncaughtExceptionHandler(java.lang.Thread.UncaughtExceptionHandler)}),
 * any uncaught exceptions will automatically be logged and, if a display is available,
 * sent to {@link com.nortetix.shared.ExceptionUtils}.
 */
public class SwingExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger log = Logger.getLogger(SwingExceptionHandler.class.getName());

    public void uncaughtException(Thread thread, final Throwable e) {
        log.log(Level.SEVERE, e.getMessage(), e);

        // A dialog is attempted only when a display and a root frame exist. Headless VMs only get
        // the log entry above.
        if (!GraphicsEnvironment.isHeadless() && JOptionPane.getRootFrame() != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    ExceptionUtils.reportAndLogException(Level.SEVERE, JOptionPane.getRootFrame(), e.toString(), e);
                }
            };
            // The report UI is Swing, so it must run on the event dispatch thread. It runs inline
            // if already there and is queued otherwise.
            if (EventQueue.isDispatchThread()) {
                runnable.run();
            } else {
                EventQueue.invokeLater(runnable);
            }
        }
    }
}
