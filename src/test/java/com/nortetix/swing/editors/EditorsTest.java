/*
 * Drives four property editors through the components their getCustomEditor returns. The tests
 * check that edits in those components update the editor's value and fire change events, and that
 * values set on the editor show up in the components.
 */
package com.nortetix.swing.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

class EditorsTest {
    @Test
    void stringEditorTakesTextTypedOutsideFocusAndShowsSetValues() {
        StringEditor editor = new StringEditor();
        List<Object> seen = new ArrayList<>();
        // Records the editor's value at each change event, so the last entry shows that setText
        // alone, without any focus change, reached the editor.
        editor.addPropertyChangeListener(e -> seen.add(editor.getValue()));
        JTextField field = (JTextField) editor.getCustomEditor();
        field.setText("typed");
        assertEquals("typed", editor.getValue());
        assertEquals("typed", seen.get(seen.size() - 1));
        editor.setValue("set");
        assertEquals("set", field.getText());
    }

    @Test
    void dimensionEditorFollowsItsSpinners() {
        DimensionEditor editor = new DimensionEditor();
        editor.setValue(new Dimension(30, 40));
        JPanel panel = (JPanel) editor.getCustomEditor();
        // The test expects the width spinner at index 1 of the panel, already holding the width
        // set before the panel was fetched.
        JSpinner width = (JSpinner) panel.getComponent(1);
        assertEquals(30, width.getValue());
        width.setValue(35);
        assertEquals(new Dimension(35, 40), editor.getValue());
    }

    @Test
    void byteArrayEditorRoundTripsWrappedBase64() {
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        ByteArrayEditor editor = new ByteArrayEditor();
        editor.setValue(bytes);
        // 100 bytes encode to 136 Base64 characters (34 groups of 4), which the editor is expected
        // to wrap into a line of 76 and a line of 60.
        String[] lines = editor.getAsText().split(System.lineSeparator());
        assertEquals(76, lines[0].length());
        assertEquals(60, lines[1].length());

        ByteArrayEditor other = new ByteArrayEditor();
        List<Object> seen = new ArrayList<>();
        other.addPropertyChangeListener(e -> seen.add(e.getNewValue()));
        // Parsing the text back must give equal bytes and fire exactly one change event.
        other.setAsText(editor.getAsText());
        assertArrayEquals(bytes, (byte[]) other.getValue());
        assertEquals(1, seen.size());
    }

    @Test
    void iconEditorShowsAValueSetBeforeItsPanelIsShown() {
        IconEditor editor = new IconEditor();
        // The value is set before getCustomEditor builds the panel; the label at index 3 is
        // expected to show the icon's description.
        editor.setValue(new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "logo.png"));
        JPanel panel = (JPanel) editor.getCustomEditor();
        assertEquals("logo.png", ((JLabel) panel.getComponent(3)).getText());
    }
}
