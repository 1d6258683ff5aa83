/*
 * Edits a string property through a 16-column password field, syncing in both directions. Every
 * undoable edit in the field's document is pushed into the value, and a setValue from outside
 * rewrites the field's text. The ignoreUpdates flag breaks the loop, so processChanges never
 * writes the same text back into the field it is reading.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.util.logging.Logger;

import javax.swing.JPasswordField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

/**
 * Password Editor backed by a JPasswordField
 *
 */
public class PasswordEditor extends PropertyEditorSupport {
    private static final Logger log = Logger.getLogger(StringEditor.class.getName());

    protected JPasswordField textField = new JPasswordField(16);
    private boolean ignoreUpdates = false;

    /**
     * Create an editor with a password field
     */
    public PasswordEditor() {
        textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                processChanges();
            }
        });
    }

    private void processChanges() {
        // Cleared in finally, so the flag never stays set after setValue throws.
        ignoreUpdates = true;
        try {
            setValue(textField.getText());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ignoreUpdates = false;
        }
    }

    public void setValue(Object value) {
        super.setValue(value);
        if (!ignoreUpdates) {
            textField.setText(value == null ? null : getAsText());
        }
    }

    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        return textField;
    }
}
