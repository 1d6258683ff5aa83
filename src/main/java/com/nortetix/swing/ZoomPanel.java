package com.nortetix.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.OverlayLayout;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sun.awt.dnd.SunDropTargetEvent;

/**
 * Panel which allows zooming.
 *
 * By default the zoom only scales the painting of the contents.
 *
 * To also pass mouse events through to the zoomed components, use
 * {@link #setAllowInteractionWithViewport(boolean)}.
 */
public class ZoomPanel extends JScrollPane {
  /**
   * Zoom is model value divided by startValue. For example, with startValue 100 a model value of
   * 150 means zoom 1.5.
   */
  private DefaultBoundedRangeModel model;
  private int startValue;
  private boolean allowInteractionWithViewport;
  private ZoomWrapper wrapper;

  public ZoomPanel() {
    setBorder(null);
    // Minimum, maximum and value are all 1, so the model clamps every setZoom call back to 1 and
    // this panel never zooms.
    model = new DefaultBoundedRangeModel(1, 0, 1, 1);
    startValue = 1;
  }

  public ZoomPanel(float minimum, int startingValue, float maximum) {
    setBorder(null);
    startValue = startingValue;
    // Scaling the bounds by startingValue lets an int model hold fractional zooms. For example,
    // (0.5f, 100, 4f) gives range 50..400, with 100 meaning zoom 1. The casts truncate.
    model = new DefaultBoundedRangeModel(startingValue, 0, (int)(minimum * startingValue), (int)
        (maximum * startingValue));
  }

  /**
   * Whether to allow interaction with the zoomed viewport. If true, mouse events on the zoomed
   * view are translated to the components underneath while the zoom is not 1.
   *
   * <b>Warning:</b> While enabled, a custom repaint manager is installed which repaints the
   * whole zoomed view whenever a zoomed component becomes dirty.
   *
   * @param input Whether to allow interaction.
   */
  public void setAllowInteractionWithViewport(boolean input) {
    allowInteractionWithViewport = input;
    if (wrapper != null) wrapper.updateInteractionAllowed();
  }

  private float getZoom() {
    return (float) model.getValue() / startValue;
  }

  private class ZoomViewport extends JViewport {
    @Override public void setView(Component view) {
      // A new wrapper is built for every view set, and the field always refers to the latest one.
      // The one it replaces stops following the model and gives back the repaint manager.
      if (wrapper != null) {
        model.removeChangeListener(wrapper.modelListener);
        if (wrapper.isTranslatorInstalled) RepaintManager.setCurrentManager(wrapper.previousRepaintManager);
      }
      wrapper = new ZoomWrapper(view);
      wrapper.setBackground(ZoomPanel.this.getBackground());

      // Fixes bounds, so we can be zoomed in as far as necessary while keeping the component in
      // place.
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      panel.add(wrapper);
      panel.setOpaque(false);
      super.setView(panel);
    }
  }

  private class ZoomWrapper extends JLayeredPane {
    private Component wrappedComponent;
    private float zoom = 1;
    private boolean isTranslatorInstalled = false;
    private JPanel mouseInterceptor;
    private RepaintManager previousRepaintManager;
    private ChangeListener modelListener;

    public ZoomWrapper(Component componentToWrap) {
      this.wrappedComponent = componentToWrap;
      setLayout(new OverlayLayout(this));
      mouseInterceptor = new JPanel();
      mouseInterceptor.setOpaque(false);
      mouseInterceptor.addMouseListener(new MouseListenerTranslator());
      mouseInterceptor.addMouseMotionListener(new MouseMotionTranslator());
      setLayer(mouseInterceptor, 20);
      setLayer(componentToWrap, 0);
      add(componentToWrap);

      // FlowLayout sizes the wrapped component to its preferred size, so updateZoomSize below
      // reads a real size instead of 0x0.
      new FlowLayout(FlowLayout.LEFT, 0, 0).layoutContainer(this);

      updateZoomSize();
      model.addChangeListener(modelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          updateZoomSize();
        }
      });
      componentToWrap.addComponentListener(new ComponentAdapter() {
        @Override public void componentResized(ComponentEvent e) {
          updateZoomSize();
        }
      });
    }

    private void updateZoomSize() {
      // Painting and event translation read this cached zoom, so they follow the model only once
      // this method has run.
      zoom = getZoom();
      Dimension newSize = wrappedComponent.getSize();
      // A 200x100 component at zoom 1.5 asks for 300x150. The wrapped component itself keeps its
      // unscaled size.
      newSize.setSize(newSize.getWidth() * zoom,
          newSize.getHeight() * zoom);
      setPreferredSize(newSize);

      revalidate();
      repaint();
      updateInteractionAllowed();
    }

    /**
     * Only the wrapper and the interceptor are sized here. The wrapped component keeps its
     * unzoomed bounds, and only its painting is scaled.
     */
    @Override public void doLayout() {
      setSize(getPreferredSize());
      mouseInterceptor.setSize(getSize());
    }

    /** Overrides the painting to account for the zoom amount. */
    @Override public void paintChildren(Graphics g) {
      // Scale and hints go on a copy so they don't leak into the caller's Graphics. The copy is
      // disposed after painting.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.scale(zoom, zoom);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      super.paintChildren(g2);
      g2.dispose();
    }

    public void updateInteractionAllowed() {
      // The interceptor and custom repaint manager are present only while zoom is not 1 and
      // interaction is enabled. At zoom 1, events reach components directly.
      if (zoom != 1 && allowInteractionWithViewport) {
        if (!isTranslatorInstalled) {
          // The repaint manager is replaced for all components, not only this panel, so the
          // previous one is kept for restoring on disable.
          previousRepaintManager = RepaintManager.currentManager(this);
          RepaintManager.setCurrentManager(getCustomRepaintManager());
          // On layer 20 the interceptor sits above the wrapped component on layer 0 and receives
          // mouse events first.
          add(mouseInterceptor);
          isTranslatorInstalled = true;
          System.out.println("--> Enabled mouse translation");
        }
      } else if (isTranslatorInstalled) {
        remove(mouseInterceptor);
        RepaintManager.setCurrentManager(previousRepaintManager);
        isTranslatorInstalled = false;
        System.out.println("<-- Disabled mouse translation");
      }
    }

    private class MouseListenerTranslator implements MouseListener {
      public void mouseClicked(MouseEvent e) {
        translateEvent(e);
      }

      public void mousePressed(MouseEvent e) {
        translateEvent(e);
      }

      public void mouseReleased(MouseEvent e) {
        translateEvent(e);
      }

      public void mouseEntered(MouseEvent e) {
        // Do nothing.
      }

      public void mouseExited(MouseEvent e) {
        // Do nothing.
      }
    }
    private class MouseMotionTranslator implements MouseMotionListener {
      public void mouseDragged(MouseEvent e) {
        translateEvent(e);
      }

      public void mouseMoved(MouseEvent e) {
        translateEvent(e);
      }
    }

    /** Scales the event point back to unzoomed coordinates and forwards it to the real target. */
    private void translateEvent(MouseEvent e) {
      // The point is converted back to unzoomed coordinates. For example, x=300 at zoom 1.5 shifts
      // by round(200-300) = -100, giving x=200.
      e.translatePoint(Math.round(e.getX() / zoom - e.getX()),
          Math.round(e.getY() / zoom - e.getY()));
      Component realComponent = getMouseEventTargetImpl(e.getX(), e.getY(), this);
      // Nothing is forwarded when only the wrapper itself is hit. Consuming the event keeps it
      // from being handled twice.
      if (realComponent != this && !e.isConsumed()) {
        retargetMouseEvent( realComponent, e.getID(), e);
        e.consume();
      }
    }

    /* Finds the deepest visible component under the given point, skipping the mouse interceptor. */
    private Component getMouseEventTargetImpl(int x, int y, JComponent startingComponent) {
      int ncomponents = startingComponent.getComponentCount();
      for (int i = 0; i < ncomponents; i++) {
        Component  comp = startingComponent.getComponent( i );
        if ( comp != null
            && comp != mouseInterceptor
            && comp.isVisible()
            && comp.contains( x - comp.getX(), y - comp.getY())) {
          if (!(comp instanceof JComponent)) return comp;
          Component deeper = getMouseEventTargetImpl(x - comp.getX(), y - comp.getY(),
              (JComponent) comp);
          if (deeper != null) {
            return deeper;
          }
        }
      }
      boolean isMouseOverMe = startingComponent.contains(x,y);
      if (isMouseOverMe) {
        return startingComponent;
      }
      return null;
    }

    private void retargetMouseEvent(Component target, int id, MouseEvent e) {
      if (target==null) {
        return;
      }
      int x = e.getX();
      int y = e.getY();
      // Subtracting each ancestor's offset up to this wrapper makes the point local to target.
      // When target is this wrapper, the loop does not run.
      for (Component component = target; component != this; component = component.getParent()) {
        x -= component.getX();
        y -= component.getY();
      }
      AWTEvent retargeted;
      // Drag-and-drop events are retargeted with their dispatcher.
      if (e instanceof SunDropTargetEvent) {
        retargeted = new SunDropTargetEvent(
            target,
            id,
            x,
            y,
            ((SunDropTargetEvent) e).getDispatcher()
        );
      } else if (id == MouseEvent.MOUSE_WHEEL) {
        retargeted = new MouseWheelEvent(
            target,
            id,
            e.getWhen(),
            e.getModifiersEx()|e.getModifiers(),
            x,
            y,
            e.getClickCount(),
            e.isPopupTrigger(),
            ((MouseWheelEvent) e).getScrollType(),
            ((MouseWheelEvent) e).getScrollAmount(),
            ((MouseWheelEvent) e).getWheelRotation());
      } else {
        retargeted = new MouseEvent(
            target,
            id,
            e.getWhen(),
            e.getModifiersEx()|e.getModifiers(),
            x,
            y,
            e.getClickCount(),
            e.isPopupTrigger(),
            e.getButton());
      }
      target.dispatchEvent(retargeted);
    }
  }

  @Override protected JViewport createViewport() {
    ZoomViewport result = new ZoomViewport();
    result.setBackground(getBackground());
    return result;
  }

  public void setZoom(float zoom) {
    // The result is truncated to int and clamped by the model. For example, startValue 100 and
    // zoom 1.237 give 123.
    model.setValue((int)(zoom * startValue));
  }

  public BoundedRangeModel getModel() {
    return model;
  }

  /**
   * Creates a repaint manager which repaints the whole ZoomWrapper when a component inside a
   * zoomed ZoomWrapper becomes dirty.
   *
   * @return A new repaint manager.
   */
  private static RepaintManager getCustomRepaintManager() {
    return new RepaintManager() {
      // Walks up to the nearest ZoomWrapper. Dirty rectangles are in unscaled coordinates and
      // don't match zoomed painting, so at zoom other than 1 the whole wrapper is repainted.
      @Override public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        Container parent;
        for (parent = c.getParent();
            (parent != null) && !(parent instanceof ZoomWrapper);
            parent = parent.getParent());
        if (parent == null) {
          super.addDirtyRegion(c, x, y, w, h);
        }
        if (parent != null) {
          ZoomWrapper panel = (ZoomWrapper) parent;
          float zoom = panel.zoom;
          if (zoom == 1) {
            super.addDirtyRegion(c, x, y, w, h);
          } else if (panel.zoom > 1) {
            panel.repaint();
          } else {
            panel.repaint();
          }
        }
      }
    };
  }
}
