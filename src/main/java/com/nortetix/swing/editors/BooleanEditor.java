package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JCheckBox;

/** Editor for boolean values. */
public class BooleanEditor extends PropertyEditorSupport {
  private JCheckBox checkBox = new JCheckBox();

  public BooleanEditor() {
    checkBox.getModel().addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Checkbox changes go through setValue, so listeners of this editor are notified.
        setValue(checkBox.getModel().isSelected());
      }
    });
  }

  public void setValue(Object value) {
    super.setValue(value);
    checkBox.setSelected(value == null ? false : (Boolean) value);
  }

  public void setAsText(String text) throws IllegalArgumentException {
    // The checkbox follows, as for setValue. Only "true", in any case, gives true; null or any
    // other text gives false.
    setValue(Boolean.valueOf(text));
  }

  public boolean supportsCustomEditor() {
    return true;
  }

  public Component getCustomEditor() {
    return checkBox;
  }
}
