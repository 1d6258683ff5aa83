/*
 * An abstract editor for Number properties that leaves parsing to subclasses through parseNumber.
 * Values become text through toString, and null or empty text maps to a null value.
 */
package com.nortetix.swing.editors;

import java.beans.PropertyChangeEvent;

public abstract class NumberEditor extends GenericEditor {

    private Number value = null;

    public NumberEditor() {
    }

    /**
     * The cast is unchecked, so a non-Number argument throws ClassCastException; unlike setAsText,
     * no change event is raised here.
     */
    public final void setValue(Object value) {
        this.value = (Number) value;
    }

    public final Object getValue() {
        return value;
    }

    public final String getAsText() {
        return value == null ? "" : value.toString();
    }

    public final void setAsText(String text) throws IllegalArgumentException {
        Object oldValue = value;

        if (text == null || text.length() == 0) {
            value = null;
        } else {
            try {
                value = parseNumber(text);
            } catch (NumberFormatException e) {
                // The parse failure is kept as the cause.
                throw new IllegalArgumentException(text + " cannot be parsed as a number", e);
            }
        }
        // The property name is null and the event carries the old and new values.
        PropertyChangeEvent evt = new PropertyChangeEvent(this, null, oldValue, value);
        firePropertyChangeEvent(evt);
    }

    protected abstract Number parseNumber(String text) throws NumberFormatException;
}
