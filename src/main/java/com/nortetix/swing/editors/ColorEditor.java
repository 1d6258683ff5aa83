/*
 * Edits a Color through a small square button that paints the current color, plus an optional
 * Clear button, both held in one panel. Clicking the color button opens a modal color chooser
 * seeded with the current color, or with black when there is none. Confirming the chooser stores
 * the chosen color through setValue, while Clear stores null. setValue updates the button's
 * background and tooltip and then fires change notification through both the inherited support and
 * this editor's own PropertyChangeSupport.
 */
package com.nortetix.swing.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditorSupport;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for Color values.  A color button which opens a color chooser.
 */
public class ColorEditor extends PropertyEditorSupport {
  /** Panel which contains the sub-elements. */
  private JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));

  /**
   * The color button; it paints the current value itself and opens the chooser when clicked.
   */
  protected JButton colorButton;
  /**
   * Second listener list. Add and remove register each listener both here and with the superclass,
   * and events from this list carry the property name "value".
   */
  transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  /** Button which, when clicked, deletes the current contents. */
  private JButton clearButton;

  /**
   * Not nullable by default, so the Clear button starts hidden.
   */
  public ColorEditor() {
    this(false);
  }

  public ColorEditor(boolean nullable) {
    // Fills the whole button with the current color, or light gray when the value is null, before
    // the normal button painting. Because the content-area fill is turned off, this fill shows
    // through.
    colorButton = new JButton("") {
      @Override public void paintComponent(Graphics g) {
        if (getValue() != null) {
          g.setColor(getValue());
        } else {
          g.setColor(new Color(0xEE, 0xEE, 0xEE));
        }
        g.fillRect(0, 0, getSize().width, getSize().height);
        super.paintComponent(g);
      }
    };
    colorButton.setOpaque(true);
    // At construction no value has been set yet, so this background is null until setValue runs.
    colorButton.setBackground(getValue());
    colorButton.setContentAreaFilled(false);
    colorButton.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    colorButton.setPreferredSize(new Dimension(16, 16));

    colorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The preview is a large serif label whose background shows the candidate color. The
        // selection listener below keeps that background in step with the chooser.
        final JLabel previewLabel = new JLabel("----------------", SwingConstants.CENTER);
        previewLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 48));
        previewLabel.setSize(previewLabel.getPreferredSize());
        previewLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        previewLabel.setOpaque(true);
        if (getValue() != null) {
          previewLabel.setBackground(getValue());
        } else {
          previewLabel.setBackground(Color.BLACK);
        }

        final JColorChooser colorChooser;
        if (getValue() != null) {
          colorChooser = new JColorChooser(getValue());
        } else {
          colorChooser = new JColorChooser(Color.BLACK);
        }
        colorChooser.setPreviewPanel(previewLabel);

        ColorSelectionModel model = colorChooser.getSelectionModel();
        model.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent evt) {
            ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
            previewLabel.setBackground(model.getSelectedColor());
          }
        });

        // The value changes only on OK and only for a non-null color. The cancel listener passed
        // below is null, so cancelling leaves the value unchanged.
        ActionListener okActionListener = new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
            if (colorChooser.getColor() != null) {
              ColorEditor.this.setValue(colorChooser.getColor());
            }
          }
        };

        // Modal dialog with no parent. setVisible blocks until the user closes it, and dispose
        // then releases the dialog.
        JDialog dialog = JColorChooser.createDialog(
            null,
            "Change Button Background",
            true,
            colorChooser,
            okActionListener, null);
        dialog.setVisible(true);
        dialog.dispose();
      }
    });

    colorPanel.add(colorButton);

    clearButton = new JButton(new AbstractAction("Clear") {
      public void actionPerformed(ActionEvent e) {
        ColorEditor.this.setValue(null);
      }
    });
    clearButton.setVisible(nullable);
    colorPanel.add(clearButton);
  }

  /**
   * The Clear button's visibility is the only record of nullability, and isNullable reads it back.
   */
  public void setNullable(boolean nullable) {
    clearButton.setVisible(nullable);
  }

  public boolean isNullable() {
    return clearButton.isVisible();
  }

  /**
   * value must be a Color or null. The cast comes after super.setValue has already stored the
   * value. For Color(255, 128, 0) the tooltip becomes "rgb(255, 128, 0)".
   */
  public void setValue(Object value) {
    super.setValue(value);
    colorButton.setBackground((Color) value);
    colorButton.setToolTipText(colorDescription((Color) value));
    firePropertyChange();
  }

  public boolean supportsCustomEditor() {
    return true;
  }

  public Color getValue() {
    return (Color) super.getValue();
  }

  public Component getCustomEditor() {
    return colorPanel;
  }

  private String colorDescription(Color c) {
    if (c == null) return "null";
    return "rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    super.addPropertyChangeListener(listener);
    pcs.addPropertyChangeListener(listener);
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    super.removePropertyChangeListener(listener);
    pcs.removePropertyChangeListener(listener);
  }

  /**
   * Runs the inherited notification first. It then fires a "value" event on pcs whose old value is
   * always null.
   */
  @Override public void firePropertyChange() {
    super.firePropertyChange();
    pcs.firePropertyChange("value", null, getValue());
  }

  /** Wrapper for use when this is an element within a collection. */
  public static final class Wrapper extends PropertyEditorComponent {
    public Wrapper() {
      super(new ColorEditor());
    }
  }
}
