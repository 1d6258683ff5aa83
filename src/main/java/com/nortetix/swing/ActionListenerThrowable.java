/*
 * Subclasses put their work in actionPerformedThrowable. actionPerformed catches any Exception
 * from it, logs it at WARNING and shows it in a dialog over the event source. An Error is not
 * caught and still propagates.
 */
package com.nortetix.swing;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

/** An ActionListener whose work may throw; what it throws is reported through ExceptionUtils. */
public abstract class ActionListenerThrowable implements ActionListener {

    public abstract void actionPerformedThrowable(ActionEvent e) throws Exception;

    public void actionPerformed(ActionEvent e) {
        try {
            actionPerformedThrowable(e);
        } catch (Exception ex) {
            // Sources that are not components get a null parent, which centres the dialog on the
            // screen.
            Component source = e.getSource() instanceof Component ? (Component) e.getSource() : null;
            // A null or empty exception message makes ExceptionUtils show the exception's string
            // instead.
            ExceptionUtils.reportAndLogException(Level.WARNING, source, ex.getMessage(), ex);
        }
    }
}
