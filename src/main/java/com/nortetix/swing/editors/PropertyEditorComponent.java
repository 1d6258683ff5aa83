/*
 * Wraps any PropertyEditor as a Swing component, with the editor's custom editor filling the
 * center. Each change event from the editor is fired again as a "value" change carrying the
 * editor's current value.
 */
package com.nortetix.swing.editors;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;

import javax.swing.JComponent;

public class PropertyEditorComponent extends JComponent implements PropertyChangeListener {

    private final PropertyEditor editor;

    public PropertyEditorComponent(PropertyEditor editor) {
        this.editor = editor;
        setLayout(new BorderLayout());
        // The editor must supply a custom editor component.
        add(editor.getCustomEditor(), BorderLayout.CENTER);

        editor.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChange("value", evt.getOldValue(), getValue());
    }

    public Object getValue() {
        return editor.getValue();
    }

    public void setValue(Object value) {
        editor.setValue(value);
    }

}
