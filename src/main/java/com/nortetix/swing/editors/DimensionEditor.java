/*
 * Edits a Dimension with two integer spinners, for width and height. A change in either spinner
 * commits both and builds a new Dimension through setValue. An outside call to setValue copies the
 * dimension into the spinners. The ignoreUpdates flag stops the first path from feeding back into
 * the second.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DimensionEditor extends PropertyEditorSupport {
  private static final Logger log = Logger.getLogger(DimensionEditor.class.getName());

  private JPanel editor = new JPanel();
  /**
   * True while a spinner change is being turned into a value, so that setValue leaves the spinners
   * alone.
   */
  private boolean ignoreUpdates = false;
  private JSpinner width = new JSpinner();
  private JSpinner height = new JSpinner();

  public DimensionEditor() {
    // Commits any typed text in both spinners and reads them as Numbers. Failures are printed, and
    // the finally block always clears the flag.
    PropertyChangeListener updater = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        ignoreUpdates = true;
        try {
          width.commitEdit();
          height.commitEdit();
          setValue(new Dimension(((Number) width.getValue()).intValue(), ((Number) height
              .getValue()).intValue()));
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          ignoreUpdates = false;
        }
      }
    };

    try {
      editor.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      // Sets the width spinner to 9999 so its minimum size fits four digits, gives that size to
      // both spinners, then restores the old value. The spinner listeners are added only
      // afterwards, so this does not fire the updater.
      Integer maxSizeValue = new Integer(9999);
      Object oldValue = width.getValue();
      width.setValue(maxSizeValue);
      width.setPreferredSize(width.getMinimumSize());
      height.setPreferredSize(width.getMinimumSize());
      width.setValue(oldValue);
      editor.add(new JLabel("Width: "));
      editor.add(width);
      editor.add(new JLabel("Height: "));
      editor.add(height);
    } catch (RuntimeException e) {
      log.log(Level.WARNING, "Could not instantiate DimensionEditor", e);
      throw e;
    }
    // The updater ignores its event, so null is passed.
    ChangeListener spinnerListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updater.propertyChange(null);
      }
    };
    width.addChangeListener(spinnerListener);
    height.addChangeListener(spinnerListener);
  }

  @Override public void setValue(Object value) {
    super.setValue(value);
    // A null value leaves the spinners unchanged. A Dimension of 320.7 by 200 shows as 320 and
    // 200, because the int cast truncates.
    if (!ignoreUpdates && value != null) {
      width.setValue(new Integer((int) ((Dimension) value).getWidth()));
      height.setValue(new Integer((int) ((Dimension) value).getHeight()));
    }
  }

  public boolean supportsCustomEditor() {
    return true;
  }

  public Component getCustomEditor() {
    return editor;
  }
}
