package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyEditorSupport;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

/**
 * String Editor defaults to a JTextField but can be any subclass of JTextComponent
 *
 */
public class StringEditor extends PropertyEditorSupport {
    private static final Logger log = Logger.getLogger(StringEditor.class.getName());

    private boolean ignoreUpdates = false;
    protected JTextComponent textField;
    /**
     * Set when an edit happens while the field has focus, and cleared once processChanges commits
     * it.
     */
    private boolean dirty;

    /**
     * Create an editor with a plain text box
     */
    public StringEditor() {
        textField = new JTextField(16);
        textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                /*
                 * While the textfield has the focus, data is committed only
                 * when the focus is lost. otherwise, the bean would change
                 * with every key press.
                 */
                if (textField.isFocusOwner()) {
                    dirty = true;
                } else {    
                    // Edits made without focus, such as programmatic ones, are committed at once.
                    processChanges();
                }
            }
        });
        textField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if (!e.isTemporary()) {
                }
            }

            // Commits pending edits when focus leaves, including temporary focus loss.
            public void focusLost(FocusEvent e) {
                if (dirty) {
                    processChanges();
                }
            }
        });

        // Commits before a focus transfer is allowed. It always returns true, so it never blocks
        // the transfer.
        textField.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                if (dirty) {
                    processChanges();
                }
                return true;
            }
        });

    }

    /**
     * Base the editor on any JTextComponent (e.g., JTextArea)
     *
     * @param textComponent the component used to edit the value
     */
    public StringEditor(JTextComponent textComponent) {
        // This form commits on every edit with no focus deferral and no focus listener or
        // verifier, so dirty is never set here.
        textField = textComponent;

        // Propagate text changes to the editor value
        textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                processChanges();
            }
        });

    }

    private void processChanges() {
        // Prevents setValue from rewriting the document that is still notifying about this edit.
        ignoreUpdates = true;
        try {
            setValue(textField.getText());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Both flags are reset even when setValue fails, so a failed commit is not retried on
            // the next focus loss.
            ignoreUpdates = false;
            dirty = false;
        }
    }

    public void setValue(Object value) {
        super.setValue(value);
        if (!ignoreUpdates) {
            textField.setText(value == null ? null : getAsText());
        }
    }

    /**
     * Using inner JTextComponent as the custom editor
     */
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        // Components other than JTextField get a scroll pane. Each call creates a new one around
        // the same component.
        return textField instanceof JTextField ? textField : new JScrollPane(textField);
    }
}
