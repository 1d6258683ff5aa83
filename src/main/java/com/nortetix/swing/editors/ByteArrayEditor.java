/*
 * Edits a byte array by showing it as an image in a label, with Base64 text as its text form.
 * setValue stores the array, rebuilds the label and then notifies the listeners that this editor
 * keeps itself. setAsText decodes MIME Base64 and passes the result through setValue, and
 * getAsText encodes the stored array back.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import java.util.Base64;

/**
 * PropertyEditor for editing byte[]s.
 *
 * <p>Currently only handles images.
 */
public class ByteArrayEditor implements PropertyEditor {
  /**
   * Raw set of PropertyChangeListener. Adding the same listener twice registers it once, and
   * listeners are notified in the set's iteration order.
   */
  private Set listeners = new HashSet(1);
  private JLabel label = new JLabel();
  private byte[] bytes;

  public void setValue(Object value) {
    // Null also fails this check, so once a value is set the editor never holds null.
    if (!(value instanceof byte[])) {
      throw new IllegalArgumentException("You can only use byte arrays with the ByteArrayEditor");
    }
    Object oldValue = bytes;
    this.bytes = (byte[]) value;

    try {
      // The shown label takes a text instead only when building the icon throws.
      label.setIcon(new ImageIcon(bytes));
    } catch (Exception e) {
      label.setIcon(null);
      label.setText(bytes.length + " bytes");
    }

    // A null property name marks a general change. The old value is the previous array, which is
    // null on the first call.
    PropertyChangeEvent evt = new PropertyChangeEvent(this, null, oldValue, this.bytes);
    firePropertyChangeEvent(evt);
  }

  public Object getValue() {
    return bytes;
  }

  public boolean isPaintable() {
    return false;
  }

  public void paintValue(Graphics gfx, Rectangle box) {
    throw new AbstractMethodError("This feature has not been implemented yet.");
  }

  public String getJavaInitializationString() {
    return null;
  }

  public String getAsText() {
    // MIME encoding, with lines of 76 characters separated by the platform line separator. A value
    // must be set first, because bytes starts out null.
    return Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(bytes);
  }

  public void setAsText(String text) throws IllegalArgumentException {
    byte[] array;
    try {
      // Invalid Base64 is rethrown unchecked. Decoded bytes go through setValue, so listeners are
      // notified.
      array = Base64.getMimeDecoder().decode(text);
      setValue(array);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    }
  }

  public String[] getTags() {
    return null;
  }

  public Component getCustomEditor() {
    return label;
  }

  public boolean supportsCustomEditor() {
    return true;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.add(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.remove(listener);
  }

  protected void firePropertyChangeEvent(PropertyChangeEvent evt) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      PropertyChangeListener l = (PropertyChangeListener) it.next();
      l.propertyChange(evt);
    }
  }
}
