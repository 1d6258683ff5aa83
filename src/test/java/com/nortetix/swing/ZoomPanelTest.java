/*
 * Paints a zoomed content panel into an image and dispatches presses to the zoom panel's
 * interceptor. This checks that zooming scales the painting and that press points are divided back
 * by the zoom before they reach the content. The zoom wrapper is reached as the first child of the
 * viewport's view, and once interaction is on, the wrapper's first child is expected to be the
 * interceptor rather than the content.
 */
package com.nortetix.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import org.junit.jupiter.api.Test;

class ZoomPanelTest {
    @Test
    void zoomScalesThePaintingAndMapsClicksBack() {
        JPanel content = new JPanel(null) {
            @Override protected void paintComponent(Graphics g) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.RED);
                g.fillRect(0, 0, 10, 10);
            }
        };
        content.setPreferredSize(new Dimension(100, 50));
        JPanel button = new JPanel();
        button.setBounds(50, 20, 20, 20);
        content.add(button);
        List<Point> clicks = recordPresses(button);

        // The test expects setZoom(10) at the end to give 400 by 200, the size at zoom 4, a limit
        // that matches the third constructor argument.
        ZoomPanel zoomPanel = new ZoomPanel(0.5f, 100, 4f);
        zoomPanel.setViewportView(content);
        zoomPanel.setZoom(2f);
        Container wrapper = (Container) ((Container) zoomPanel.getViewport().getView()).getComponent(0);
        // The 100 by 50 preferred size times zoom 2 gives 200 by 100.
        assertEquals(new Dimension(200, 100), wrapper.getPreferredSize());

        // Nothing shows the wrapper on screen, so it is laid out by hand before painting.
        wrapper.doLayout();
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        wrapper.paint(g);
        g.dispose();
        // The 10 by 10 red square becomes 20 by 20 at zoom 2, so (15,15) lies inside it and
        // (25,25) lies on the white background.
        assertEquals(Color.RED.getRGB(), image.getRGB(15, 15));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(25, 25));

        // Recorded so the test can check that turning interaction off leaves the same
        // RepaintManager in effect as before it was turned on.
        RepaintManager before = RepaintManager.currentManager(wrapper);
        zoomPanel.setAllowInteractionWithViewport(true);
        Component interceptor = wrapper.getComponent(0);
        assertNotSame(content, interceptor);
        // The press at (120,50) on the zoomed view maps to (60,25) in the content. That point
        // falls on the button placed at (50,20), giving (10,5) in the button's own coordinates.
        interceptor.dispatchEvent(new MouseEvent(interceptor, MouseEvent.MOUSE_PRESSED, 0, 0, 120, 50, 1, false, MouseEvent.BUTTON1));
        assertEquals(List.of(new Point(10, 5)), clicks);
        zoomPanel.setAllowInteractionWithViewport(false);
        assertSame(before, RepaintManager.currentManager(wrapper));

        zoomPanel.setZoom(10f);
        assertEquals(new Dimension(400, 200), wrapper.getPreferredSize());
    }

    @Test
    void belowZoomOneClicksInTheLowerRightReachTheContent() {
        JPanel content = new JPanel(null);
        content.setPreferredSize(new Dimension(100, 50));
        List<Point> clicks = recordPresses(content);
        ZoomPanel zoomPanel = new ZoomPanel(0.5f, 100, 4f);
        zoomPanel.setViewportView(content);
        // At zoom 0.5 the content is drawn at 50 by 25, and the press at (45,22) near its
        // lower-right corner maps back to (90,44).
        zoomPanel.setZoom(0.5f);
        zoomPanel.setAllowInteractionWithViewport(true);
        Container wrapper = (Container) ((Container) zoomPanel.getViewport().getView()).getComponent(0);
        wrapper.doLayout();
        Component interceptor = wrapper.getComponent(0);
        interceptor.dispatchEvent(new MouseEvent(interceptor, MouseEvent.MOUSE_PRESSED, 0, 0, 45, 22, 1, false, MouseEvent.BUTTON1));
        zoomPanel.setAllowInteractionWithViewport(false);
        assertEquals(List.of(new Point(90, 44)), clicks);
    }

    /** The points at which the component receives mouse presses, in its own coordinates. */
    private static List<Point> recordPresses(Component component) {
        List<Point> presses = new ArrayList<>();
        component.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                presses.add(e.getPoint());
            }
        });
        return presses;
    }
}
