/*
 * Edits a Font through a panel that shows a one-line summary with Select Font and Clear buttons.
 * Select Font opens a FontPicker dialog seeded with the current font and stores its result. Clear
 * stores null. setValue refreshes the labels and shows Clear only when a font is set.
 */
package com.nortetix.swing.editors;

import com.nortetix.swing.FontPicker;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Editor for fonts, using a {@link FontPicker} dialog.
 */
public class FontEditor extends PropertyEditorSupport {
  JPanel editorPanel = new JPanel();
  private JLabel fontName;
  private JLabel fontFamily;
  private JLabel fontSize;
  private JLabel fontSummary;
  private JButton clearButton = new JButton("Clear");

  public FontEditor() {
    fontName = new JLabel("Font Name: ");
    fontFamily = new JLabel("Font Family: ");
    fontSize = new JLabel("Font Size: ");
    fontSummary = new JLabel("");

    JButton button = new JButton("Select Font");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        FontPicker fontPicker = new FontPicker();

        // Seeds the picker with the current font, which may be null. A null result from the dialog
        // means no choice was made, and the value is kept.
        fontPicker.setStartingFont((Font) getValue());
        Font font = fontPicker.showDialog(null);
        if (font != null) {
          setValue(font);
        }
      }
    });

    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setValue(null);
      }
    });

    // Sets up the labels and hides Clear. This call must come after the labels are created,
    // because setValue writes to them.
    setValue(null);

    editorPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    buttonPanel.add(button);
    buttonPanel.add(clearButton);
    editorPanel.add(fontSummary);
    editorPanel.add(buttonPanel);
  }

  /**
   * value must be a Font or null. For a 12-point "Serif" font the summary reads "Serif 12pt", and
   * for null it is empty.
   */
  @Override public void setValue(@Nullable Object value) {
    super.setValue(value);
    Font font = (Font) value;
    fontName.setText("Font Name: " + (font == null ? "" : font.getFontName()));
    fontFamily.setText("Font Family: " + (font == null ? "" : font.getFamily()));
    fontSize.setText("Font Size: " + (font == null ? "" : font.getSize()));
    fontSummary.setText(font == null ? "" : font.getName() + " " + font.getSize() + "pt");
    clearButton.setVisible(value != null);
  }

  @Override public boolean supportsCustomEditor() {
    return true;
  }

  @Override public Component getCustomEditor() {
    return editorPanel;
  }
}
