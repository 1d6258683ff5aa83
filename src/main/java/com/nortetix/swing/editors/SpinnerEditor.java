/*
 * Adapts a JSpinner supplied by the caller into a property editor whose custom editor is a
 * left-aligned panel with no gaps. Spinner changes are copied into the editor value, and setValue
 * pushes values back into the spinner. getValue always reads the spinner directly.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyEditorSupport;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wraps a JSpinner as a PropertyEditor
 */
public class SpinnerEditor extends PropertyEditorSupport {

    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JSpinner spinner;

    public SpinnerEditor(final JSpinner spinner) {
        this.spinner = spinner;
        panel.add(spinner);
        spinner.addChangeListener(new ChangeListener() {
            public boolean ignoreEvents;

            public void stateChanged(ChangeEvent e) {
                if( !ignoreEvents )
                {
                    ignoreEvents = true; // need to exclude this or the setValue below will generate another event
                    try {
                        setValue(spinner.getValue()); 
                    } finally {
                        // The flag is cleared later on the event queue rather than here, so any
                        // change the spinner reports before that queued task runs is skipped as
                        // well.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ignoreEvents = false;
                            }
                        });
                    }
                }
            }
        });
    }

    public void setValue(Object value) {
        super.setValue(value);
        // Keeps the spinner in step when the value is set from outside.
        spinner.setValue(value);
    }

    public Object getValue() {
        return spinner.getValue();
    }

    public boolean supportsCustomEditor() {
        return true;
    }

    public Component getCustomEditor() {
        return panel;
    }
}
