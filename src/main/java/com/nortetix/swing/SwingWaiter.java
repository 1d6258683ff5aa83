/*
 * Shows an application-modal dialog with a message, an indeterminate progress bar and, optionally,
 * a Cancel button while a SwingWorker runs, and returns when the dialog closes. The dialog closes
 * when the worker is done, which is detected through its property-change events or when the window
 * opens, or when the user presses Cancel, which also cancels the worker with interruption. The
 * canceled flag is set by the button's listener and read after the modal call returns, to decide
 * whether to throw.
 */
package com.nortetix.swing;

import com.nortetix.exception.UserCanceledException;
import org.jdesktop.swingworker.SwingWorker;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Runs a SwingWorker while a modal dialog shows its message, and returns when the worker is done. */
public class SwingWaiter<T> {
    private final SwingWorker<T, ?> worker;
    private final Component parent;
    private final String message;
    private final String title;
    private final boolean cancelable;
    /**
     * Volatile because the Cancel listener writes it and the thread that called executeNoResult
     * reads it after the modal wait.
     */
    private volatile boolean canceled;

    public SwingWaiter(SwingWorker<T, ?> worker, Component parent, String message, String title) {
        // Dialogs made through this constructor show a Cancel button.
        this(worker, parent, message, title, true);
    }

    public SwingWaiter(SwingWorker<T, ?> worker, Component parent, String message, String title, boolean cancelable) {
        this.worker = worker;
        this.parent = parent;
        this.message = message;
        this.title = title;
        this.cancelable = cancelable;
    }

    public void executeNoResult() throws UserCanceledException, InterruptedException {
        // getWindowAncestor never returns the component itself, so the next line takes a Window
        // passed as parent as the owner.
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        if (owner == null && parent instanceof Window) owner = (Window) parent;
        final JDialog dialog = new JDialog(owner, title == null ? "Please wait" : title, Dialog.ModalityType.APPLICATION_MODAL);
        // The close box does nothing, so only completion or Cancel ends the dialog.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        panel.add(progress, BorderLayout.CENTER);
        if (cancelable) {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    canceled = true;
                    worker.cancel(true);
                    dialog.dispose();
                }
            });
            panel.add(cancel, BorderLayout.SOUTH);
        }
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // SwingWorker fires a state change when it reaches DONE, and disposing the dialog
                // lets setVisible return.
                if (worker.isDone()) dialog.dispose();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // If the worker finished before the dialog appeared, the earlier dispose had no
                // effect and the modal call would block with nothing left to close it; this closes
                // the dialog right after it opens.
                if (worker.isDone()) dialog.dispose();
            }
        });
        // Started before setVisible because setVisible blocks until dispose.
        worker.execute();
        dialog.setVisible(true);
        // Cancel takes precedence over interruption; the worker's result and any exception it
        // threw are not read here.
        if (canceled) throw new UserCanceledException();
        // Thread.interrupted also clears the flag it reports.
        if (Thread.interrupted()) throw new InterruptedException();
    }
}
