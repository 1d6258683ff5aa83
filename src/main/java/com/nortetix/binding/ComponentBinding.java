package com.nortetix.binding;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A binding between a primary and a secondary object. On its secondary side, it
 * represents a Swing component. So an object can be bound to a Swing component
 * using this class.
 *
 * @see Binding
 */
public class ComponentBinding extends Binding {
  private static final Logger log = Logger.getLogger(ComponentBinding.class.getName());

  /**
   * Shared by every ComponentBinding. It holds the secondary bindings of the component that last
   * gained permanent focus, and it is emptied on any permanent focus loss. Only focus events touch
   * it, with no synchronization.
   */
  private static Set<OneWayBinding> currentFocusBindings = new HashSet<OneWayBinding>(1);
  /**
   * Re-entrancy guard for triggerSecondary. While a write runs, nested calls for this binding
   * return true without writing again. Such calls can come from the verifier, focus events or
   * requestFocus.
   */
  private boolean disableVerifier = false;
  /**
   * The add*Listener fallback chain sets at most one of these four fields. removeListener uses
   * them to undo the install.
   */
  private ActionListener actionListener;
  private ChangeListener changeListener;
  private ListSelectionListener listListener;
  private TreeSelectionListener treeListener;
  private ListSelectionListener listModelListener;
  /** The focus and document edit listeners a secondary install adds; removeListener removes them. */
  private FocusAdapter focusListener;
  private UndoableEditListener editListener;

  /**
   * Creates a new binding, specifying the two ends of the binding.
   *
   * @param primaryObject the object the application model controls
   * @param primaryProperty the property's name on the primary object
   * @param component the Swing component to be linked to the primary object
   * @param componentProperty the property's name on the component
   */
  public ComponentBinding(Object primaryObject, String primaryProperty, Object component, String componentProperty) {
    super(primaryObject, primaryProperty, component, componentProperty);
  }

  /**
   * Transfers the newest available value from the currently focused secondary bindings to the
   * primary side.
   */
  public static void triggerActiveBinding() {
    for (OneWayBinding binding : currentFocusBindings) {
      triggerSecondary(binding);
    }
  }

  /**
   * Adds listeners to components. Since text components in swing only fire changes of the "text"
   * property, the component binding additionally deals with verifiers and undoable edits.
   *
   * @param addListenerMethod the add*Listener method on the component
   * @param installOn the component to listen on
   * @param propertyName the name of the property being listened for
   * @param listener the listener, capable of reflectively storing the value
   *
   * @throws ValueWriteException if writing a value fails
   */
  @Override
  protected void installListener(Method addListenerMethod, @Nullable Object installOn, String propertyName, final OneWayBinding listener) throws ValueWriteException {
    super.installListener(addListenerMethod, installOn, propertyName, listener);


    // If the listener is on the primary side, we don't need to do anything else; the
    // super class installed it
    if (listener.isPrimary())
      return;


    // Listeners on secondary side below.


    // Track the focused component's binding and write its value to the primary when focus is lost
    if (installOn instanceof JComponent) {
      focusListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
          // Temporary focus changes are ignored, so the binding stays tracked and nothing is
          // written.
          if (!e.isTemporary()) {
            currentFocusBindings.add(listener);
          }
        }

        @Override
        public void focusLost(FocusEvent e) {
          if (!e.isTemporary()) {
            // The value is written before the set is emptied. clear() drops every tracked binding,
            // not only this one.
            triggerSecondary(listener);
            currentFocusBindings.clear();
          }
        }
      };
      ((JComponent)installOn).addFocusListener(focusListener);
    }


    // Actual binding on the secondary side code
    if (installOn instanceof JTextComponent) {
      final JTextComponent textComponent = (JTextComponent)installOn;

      // Several bindings on one text component share a single MultiVerifier.
      InputVerifier inputVerifier = textComponent.getInputVerifier();
      MultiVerifier multiVerifier;

      // A null verifier passes the cast and is replaced below. Any other verifier type is
      // rejected.
      try {
        multiVerifier = (MultiVerifier)inputVerifier;
      }
      catch (ClassCastException e) {
        throw new RuntimeException("ComponentBinding installs a verifier on the components it is bound to. You cannot use this with a different verifier: " + inputVerifier);
      }

      if (multiVerifier == null) {
        multiVerifier = new MultiVerifier();
        ((JComponent)installOn).setInputVerifier(multiVerifier);
      }

      multiVerifier.addBinding(listener);

      // Edits made while the component lacks focus, such as programmatic text changes, are written
      // at once. Edits while focused wait for the verifier or focus loss.
      editListener = new UndoableEditListener() {
        public void undoableEditHappened(UndoableEditEvent e) {
          if (!textComponent.isFocusOwner()) {
            triggerSecondary(listener);
          }
        }
      };
      textComponent.getDocument().addUndoableEditListener(editListener);
    }
    else if (installOn != null) {
      // try the known listener types one after another

      try {
        // try the most common ones first

        try {
          // Order matters: the first public method found with this exact parameter type wins. A
          // component that has addActionListener gets no change listener.
          Method addActionMethod = installOn.getClass().getMethod("addActionListener", ActionListener.class);
          ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              triggerSecondary(listener);
            }
          };
          addActionMethod.invoke(installOn, actionListener);
          this.actionListener = actionListener;
        }
        catch (NoSuchMethodException e) {
          try {
            Method addChangeMethod = installOn.getClass().getMethod("addChangeListener", ChangeListener.class);
            ChangeListener changeListener = new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                triggerSecondary(listener);
              }
            };
            addChangeMethod.invoke(installOn, changeListener);
            this.changeListener = changeListener;
          }
          catch (NoSuchMethodException e1) {
            try {
              Method addListSelectionMethod = installOn.getClass().getMethod("addListSelectionListener", ListSelectionListener.class);
              ListSelectionListener listListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                  // Intermediate events during a drag are skipped, so only the final selection is
                  // written.
                  if (!e.getValueIsAdjusting())
                    triggerSecondary(listener);
                }
              };
              addListSelectionMethod.invoke(installOn, listListener);
              this.listListener = listListener;
            }
            catch (NoSuchMethodException e2) {
              try {
                Method addTreeSelectionMethod = installOn.getClass().getMethod("addTreeSelectionListener", TreeSelectionListener.class);
                TreeSelectionListener treeListener = new TreeSelectionListener() {
                  public void valueChanged(TreeSelectionEvent e) {
                    triggerSecondary(listener);
                  }
                };
                addTreeSelectionMethod.invoke(installOn, treeListener);
                this.treeListener = treeListener;
              }
              catch (NoSuchMethodException e3) {
                // JTables report selection changes through their selection model
                if (installOn instanceof JTable) {
                  ListSelectionListener listModelListener = new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                      triggerSecondary(listener);
                    }
                  };
                  ((JTable)installOn).getSelectionModel().addListSelectionListener(listModelListener);
                  this.listModelListener = listModelListener;
                }
              }
            }
          }
        }
      } catch (Exception e) {
        // NoSuchMethodException is handled above. Access or invocation failures end up here.
        throw new RuntimeException("Could not add listener to component " + installOn, e);
      }
    }
  }

  /**
   * Removes all listeners on the secondary side for this binding, undoing all that
   * binding requires for its operations.
   *
   * @param removeListenerMethod the remove*Listener method, if a listener was actually added
   * @param installOn the object to remove the listener from
   * @param property the PropertyDescriptor
   * @param listener the listener that implements reflective involvement
   */
  @Override
  protected void removeListener(Method removeListenerMethod, Object installOn, PropertyDescriptor property, final OneWayBinding listener) {
    super.removeListener(removeListenerMethod, installOn, property, listener);

    if (listener.isPrimary())
      return;

    // Each stored listener is removed by the same reflective method name it was added with.
    try {
      if (actionListener != null)
        installOn.getClass().getMethod("removeActionListener", ActionListener.class).invoke(installOn, actionListener);

      if (changeListener != null)
        installOn.getClass().getMethod("removeChangeListener", ChangeListener.class).invoke(installOn, changeListener);

      if (listListener != null)
        installOn.getClass().getMethod("removeListSelectionListener", ListSelectionListener.class).invoke(installOn, listListener);

      if (treeListener != null)
        installOn.getClass().getMethod("removeTreeSelectionListener", TreeSelectionListener.class).invoke(installOn, treeListener);

      if (listModelListener != null && installOn instanceof JTable)
        ((JTable)installOn).getSelectionModel().removeListSelectionListener(listModelListener);

      if (focusListener != null && installOn instanceof JComponent)
        ((JComponent)installOn).removeFocusListener(focusListener);

      if (editListener != null && installOn instanceof JTextComponent)
        ((JTextComponent)installOn).getDocument().removeUndoableEditListener(editListener);

      // This binding leaves the shared MultiVerifier; the last one to leave clears it. A later
      // installListener on this component then creates a new one.
      if (installOn instanceof JComponent && ((JComponent)installOn).getInputVerifier() instanceof MultiVerifier) {
        MultiVerifier multiVerifier = (MultiVerifier)((JComponent)installOn).getInputVerifier();
        if (multiVerifier.removeBinding(listener))
          ((JComponent)installOn).setInputVerifier(null);
      }
    } catch (Exception e) {
      // Removal failures are logged, not rethrown. A listener left attached keeps this binding
      // reachable from the component.
      log.log(Level.WARNING, "Could not remove listener from " + installOn + ", even though adding the listener was successful. This will lead to a memory leak.", e);
    }
  }

  /**
   * Returns false only when the write threw ValueWriteException. A skipped nested call counts as
   * success, so the verifier does not hold focus for it.
   */
  private static boolean triggerSecondary(OneWayBinding listener) {
    // Assumes the listener belongs to a ComponentBinding. Anything else throws ClassCastException.
    ComponentBinding binding = (ComponentBinding)listener.getBinding();
    if (!binding.disableVerifier) {
      boolean success = false;
      try {
        // The flag is set before trigger() so callbacks raised during the write, including the
        // requestFocus below, return early.
        binding.disableVerifier = true;
        listener.trigger();
        success = true;
      }
      catch (ValueWriteException e1) {
        binding.handleWriteException(e1);
        try {
          // Focus goes back to the component holding the rejected value.
          Object component = binding.getSecondaryBindingEnd().getOriginObject();
          if (component instanceof Component) {
            ((Component)component).requestFocus();
          }
        }
        catch (BindingMissingException e) {
          // should not be a problem, we don't need to keep focus
        }
      }
      finally {
        // Reset in finally so a runtime exception from trigger() does not leave the binding
        // locked.
        binding.disableVerifier = false;
      }
      return success;
    }

    return true;
  }

  /**
   * A general handler for exceptions happening when writing values. This implementation reports
   * the exception to the user. Override this method to change that.
   * <p/>
   * The implementation must make sure not to rethrow, as this function is called directly in the
   * verifier on the secondary side where rethrowing would abort the verify process.
   *
   * @param e the exception being handled
   */
  @Override
  protected void handleWriteException(ValueWriteException e) {
    log.log(Level.SEVERE, e.toString(), e);

    Component c = null;
    // Catches a missing binding end and an origin object that is not a Component.
    try {
      c = (Component)getSecondaryBindingEnd().getOriginObject();
    }
    catch (Exception e1) {
      // c stays null; the root frame is used below
    }

    if (c == null) {
      c = JOptionPane.getRootFrame();
    }

    ExceptionUtils.reportAndLogException(Level.SEVERE, c, e.getMessage(), "Could not write value", e);
  }

  /**
   * Runs every secondary binding registered on one component. HashSet makes a repeated addBinding
   * a no-op.
   */
  private static class MultiVerifier extends InputVerifier {
    private Set<OneWayBinding> bindings = new HashSet<OneWayBinding>();

    void addBinding(OneWayBinding trigger) {
      bindings.add(trigger);
    }

    /** Returns true when no binding is left. */
    boolean removeBinding(OneWayBinding trigger) {
      bindings.remove(trigger);
      return bindings.isEmpty();
    }

    /**
     * Verifying has side effects: each binding writes its value to the primary side. A false
     * result lets Swing keep focus in the component.
     */
    @Override
    public boolean verify(JComponent input) {
      boolean result = true;
      // we don't return with the first fail because we want to make sure that
      // all triggers get to handle the verification

      for (OneWayBinding eachBinding : bindings) {
        if (!triggerSecondary(eachBinding))
          result = false;
      }

      return result;
    }
  }
}
