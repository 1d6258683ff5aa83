/*
 * Edits a Date held in a field, formatting and parsing text with a FlexibleDateFormat. Null or
 * empty text clears the value. Text that cannot be parsed raises IllegalArgumentException, keeping
 * the old value.
 */
package com.nortetix.swing.editors;

import com.nortetix.format.FlexibleDateFormat;

import java.beans.PropertyChangeEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * PropertyEditor for dates.
 */
public class DateEditor extends GenericEditor {
  private Date value;
  private DateFormat format = new FlexibleDateFormat();

  /**
   * Stores the value without notifying listeners; only setAsText fires events.
   */
  public void setValue(Object value) {
    this.value = (Date) value;
  }

  public Object getValue() {
    return value;
  }

  public String getAsText() {
    return value == null ? null : this.format.format(value);
  }

  public void setAsText(String text) throws IllegalArgumentException {
    // Listeners hear each new value, under a null property name (a general change).
    Object oldValue = value;
    if (text == null || text.length() == 0) {
      value = null;
      firePropertyChangeEvent(new PropertyChangeEvent(this, null, oldValue, value));
      return;
    }

    try {
      value = format.parse(text);
    } catch (ParseException e) {
      // The ParseException becomes the cause. No event fires, and value keeps its previous date.
      IllegalArgumentException exception =
          new IllegalArgumentException("Cannot parse " + text + " as a date");
      exception.initCause(e);
      throw exception;
    }
    firePropertyChangeEvent(new PropertyChangeEvent(this, null, oldValue, value));
  }
}
