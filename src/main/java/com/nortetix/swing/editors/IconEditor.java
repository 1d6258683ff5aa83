/*
 * A bean property editor for icons, whose custom editor is a panel with a file-chooser button, a
 * reset button and a label showing the current value. Choosing a file sets the value to an
 * ImageIcon built from the file's absolute path. Reset sets the value to null. A property change
 * listener on this editor keeps the label in step with every setValue, showing n/a for null.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IconEditor extends PropertyEditorSupport {
    /**
     * Built once in the constructor, so every call to getCustomEditor hands back this same panel.
     */
    JPanel editorPanel = new JPanel();

    public IconEditor() {

        // The inherited value is still null at this point, so the label starts as n/a.
        final JLabel label = new JLabel(getValue() == null ? "n/a" : getValue().toString());
        // A value set from outside, such as the property sheet's current value, is shown too.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                label.setText(getValue() == null ? "n/a" : getValue().toString());
            }
        });

        final JButton button = new JButton("Select icon");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(false);
                // A cancelled or failed dialog leaves the value unchanged.
                if( JFileChooser.APPROVE_OPTION == chooser.showOpenDialog( button ))
                {
                    // Only one file can be picked, and its absolute path is passed to ImageIcon,
                    // which loads the image from that path.
                    setValue(new ImageIcon(chooser.getSelectedFile().getAbsolutePath()));
                    label.setText(getValue().toString());
                }
            }
        });

        final JButton reset = new JButton("Reset");
        reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Setting null also notifies listeners, so the label listener and any property
                // sheet see the cleared value.
                setValue(null);
                label.setText("n/a");
            }
        });

        editorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        editorPanel.add(button);
        editorPanel.add(reset);

        editorPanel.add(new JLabel("Icon: "));
        editorPanel.add(label);
    }

    public boolean supportsCustomEditor() {
        return true;
    }

    public Component getCustomEditor() {
        return editorPanel;
    }
}
