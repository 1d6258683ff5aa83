package com.nortetix.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * A property change object that holds one generic bound value. It is useful when a bean doesn't
 * have a bound property that you're looking for, since binding can only listen to changes of
 * properties that support {@link PropertyChangeListener}s.
 * <p/>
 * This class acts as a simple intermediate class that holds one value:
 * <ul>
 * <li>It supports property change listeners.
 * <li>The getter method is named <code>getValue</code>, and the setter <code>setValue</code>.
 * <li>Property changes fired by the inner value are passed on to this holder's listeners.
 * </ul>
 * Usage: wherever you'd use &quot;value.x.y.z&quot; for a property of a bound
 * class, use &quot;value[.someOtherValueHolder].value.x.y.z&quot; instead.
 *
 * @param <E> the inner value's type
 */
public class ValueHolder<E> implements PropertyChangeListener {
  private static final Logger log = Logger.getLogger(ValueHolder.class.getName());

  /**
   * Listeners of this holder, not of the inner value.
   */
  private PropertyChangeSupport changes = new PropertyChangeSupport(this);

  private E value;
  /**
   * Class whose add/remove methods are cached. The reflective lookup runs only when the value's
   * class changes.
   */
  private Class<?> valueClass;
  private Method removeListenerMethod;
  private Method addListenerMethod;

  /**
   * Creates a new value holder, specifying which inner value it has.
   *
   * @param value the inner value
   */
  public ValueHolder(E value) {
    setValue(value);
  }

  /**
   * Creates a new value holder without any inner value.
   */
  public ValueHolder() {
    this(null);
  }

  /**
   * Returns the holder's inner value.
   *
   * @return the value
   */
  public E getValue() {
    return value;
  }

  /**
   * Sets the holder's inner value and fires a "value" property change. This function also makes
   * sure that all changes to the new value are passed through to this holder.
   *
   * @param newValue the new inner value
   */
  public void setValue(E newValue) {
    // Order: detach from the old value, resolve methods for the new class, attach, then swap and
    // fire.
    try {
      // remove listener from the old object
      if (value != null && removeListenerMethod != null)
        removeListenerMethod.invoke(value, this);

      // prepare listener addition for the new object
      if (newValue != null && newValue.getClass() != valueClass) {
        try {
          removeListenerMethod = newValue.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class);
          addListenerMethod = newValue.getClass().getMethod("addPropertyChangeListener", PropertyChangeListener.class);
        }
        catch (NoSuchMethodException e) {
          // A bean without these methods still works as a value; its inner changes are just not
          // forwarded.
          log.fine(newValue.getClass() + " does not support PropertyChangeListeners; events will not be fired");
          removeListenerMethod = null;
          addListenerMethod = null;
        }

        // Recorded even when the methods are missing, so the failed lookup is not repeated for the
        // same class.
        valueClass = newValue.getClass();
      }

      // add listener to the new object, if the bean supports it
      if (newValue != null && addListenerMethod != null)
        addListenerMethod.invoke(newValue, this);

      // The old value is captured before replacement. PropertyChangeSupport fires nothing when old
      // and new are equal and non-null.
      E oldValue = value;
      this.value = newValue;
      changes.firePropertyChange("value", oldValue, newValue);
    }
    catch (Exception e) {
      // Reflection failures, including exceptions thrown by the bean's own listener methods, are
      // rethrown unchecked. A failure before the swap leaves the old value in place.
      throw new RuntimeException(e);
    }
  }

  /**
   * Inner events are forwarded unchanged, so their source and property name are the inner bean's,
   * not "value".
   */
  public void propertyChange(PropertyChangeEvent evt) {
    changes.firePropertyChange(evt);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changes.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changes.removePropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changes.removePropertyChangeListener(propertyName, listener);
  }
}
