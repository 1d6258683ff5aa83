package com.nortetix.swing;

import com.nortetix.swing.editors.PropertyEditorUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

/**
 * A panel that shows a label and an editor component for each readable property of a bean.
 */
@SuppressWarnings({
"UnusedDeclaration"
})
public class PropertyInspector extends JPanel {
	private static final Logger log = Logger.getLogger(PropertyInspector.class.getName());
	private Object bean;
	private PropertyChangeListener beanListener;
	private Method removeListenerMethod = null;
	private java.util.List<PropertyDescriptor> properties;
	private boolean showExpertProperties = true;
	private boolean showReadOnlyProperties = false;
	private boolean ignoreEvents = false;
	private java.util.Set<PropertyChangeListener> beanListenersForAll = new HashSet<>(1);
	private Map<String,Set<PropertyChangeListener>> beanListenersByName = new HashMap<>(1);
	// The listener added to the current bean for each bound property, by property name.
	private Map<String,PropertyChangeListener> addedBeanListeners = new HashMap<>();

	static {
		// Editors are registered once, when the class loads, so PropertyEditorManager.findEditor
		// in constructPanel can see them before any panel is built.
		PropertyEditorUtils.registerAll();
	}

	public PropertyInspector(Object bean) {
		this();
		setBean(bean);
	}

	public PropertyInspector() {
		// constructPanel adds a label and then its editor component for each property shown, so
		// the two-column layout pairs them row by row.
		super(new TwoColumnTableLayout(new Insets(2, 10, 2, 3)));

		// In a GUI builder there is no bean, so placeholder rows give the panel a visible shape.
		if (Beans.isDesignTime()) {
			add(new JLabel("Property1"));
			add(new JTextArea(1, 20));
			add(new JLabel("Property2"));
			add(new JTextArea(1, 20));
			add(new JLabel("Property3"));
			add(new JTextArea(1, 20));
		}

		// my preferred size
		setPreferredSize(new Dimension(300, 300));
	}

	public void initialize() {
		extractProperties();
		constructPanel();
	}

	/**
	 * Flag indicating whether or not to show Expert properties.  If false, the property will not be shown at all.
	 */
	public boolean isShowExpertProperties() {
		return showExpertProperties;
	}

	public void setShowExpertProperties(boolean showExpertProperties) {
		this.showExpertProperties = showExpertProperties;
	}

	public boolean isShowReadOnlyProperties() {
		return showReadOnlyProperties;
	}

	public void setShowReadOnlyProperties(boolean showReadOnlyProperties) {
		this.showReadOnlyProperties = showReadOnlyProperties;
	}

	public Object getBean() {
		return bean;
	}

	// The old panel contents and the listeners on the previous bean are dropped before the new bean
	// is installed. A failure to detach is only logged, so switching beans never throws for that
	// reason.
	public void setBean(@Nullable final Object component) {
		removeAll();
		if (bean != null && removeListenerMethod != null) {
			for (Map.Entry<String,PropertyChangeListener> each : addedBeanListeners.entrySet()) {
				try {
					removeListenerMethod.invoke(bean, each.getKey(), each.getValue());
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not remove property change listener from " + bean, e);
				}
			}
		}
		addedBeanListeners.clear();
		bean = component;
		initialize();
		revalidate();
		repaint();
	}

	public List<PropertyDescriptor> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyDescriptor> properties) {
		this.properties = properties;
	}

	private void extractProperties() {
		// A null bean yields an empty property list, so the rebuilt panel has no rows.
		if (bean != null) {
			List<PropertyDescriptor> propertyDescriptors = getPropertyDescriptorsForCurrentBean();
			setProperties(propertyDescriptors);
		} else {
			setProperties(Collections.<PropertyDescriptor> emptyList());
		}
	}

	/**
	 * Get the list of introspection - provided properties for the current "bean".  This method may be overridden to affect or supplement the introspected properties.
	 *
	 * @return non-null List
	 */
	protected List<PropertyDescriptor> getPropertyDescriptorsForCurrentBean() {
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
			// The descriptors are copied into an ArrayList because Arrays.asList is fixed-size,
			// and overriding code may want to add or remove entries.
			return new ArrayList<>(Arrays.asList(beanInfo.getPropertyDescriptors()));
		} catch (IntrospectionException e) {
			throw new RuntimeException("Could not read properties for " + bean, e);
		}
	}

	/**
	 * Examine the bean's properties and construct a panel for them.
	 */
	public void constructPanel() {
		// we try to make a layout where each property slot consists of a label
		// followed by a label, text area, primitive control of some kind

		final Object bean = this.bean;

		for (final java.beans.PropertyDescriptor property : properties) {
			String propName = property.getName();
			// The "class" property comes from Object.getClass and is never useful to edit.
			if ("class".equals(propName)) {
				continue;
			}

			if (!shouldIncludeProperty(property)) {
				continue;
			}

			final Method readMethod = property.getReadMethod();
			if ((!showExpertProperties && property.isExpert()) || (!showReadOnlyProperties && property.getWriteMethod() == null)) {
				continue;
			}

			// attempt to construct a property editor
			PropertyEditor tempPropertyEditor = createCustomPropertyEditor(property);
			if (tempPropertyEditor == null) {
				if (property.getPropertyEditorClass() != null) {
					try {
						tempPropertyEditor = (PropertyEditor) property.getPropertyEditorClass().newInstance();
					} catch (Exception e) {
						throw new RuntimeException("Could not instantiate property editor: "
						        + property.getPropertyEditorClass(), e);
					}
				} else {
					Class<?> propertyType = property.getPropertyType();
					if (propertyType != null) {
						tempPropertyEditor = PropertyEditorManager.findEditor(propertyType);
					}
				}
			}
			final PropertyEditor propertyEditor = tempPropertyEditor;

			// we can't inspect an unreadable property
			if (readMethod == null) {
				continue;
			}

			Object trialValue = null;
			try {
				// A property whose getter throws is shown as its name and a label holding the
				// exception, and it gets no editor.
				trialValue = readMethod.invoke(bean);
				if (propertyEditor != null) {
					// The initial value is set before any change listener is attached, so loading
					// it never writes back to the bean.
					propertyEditor.setValue(trialValue);
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Could not read value for property " + propName + " in object " + bean, e);
				add(labelForName(property));
				add(new JLabel(e.toString()));
				continue;
			}
			final Object value = trialValue;

			// determine and attach listener, if necessary
			final Method writeMethod = property.getWriteMethod();
			beanListener = null;
			Method addListenerMethod = null;
			boolean setupListener = false;
			if (property.isBound()) {
				try {
					// Both methods take the property name, so each listener is removed under the
					// name it was added with.
					addListenerMethod = bean.getClass().getMethod("addPropertyChangeListener", String.class, PropertyChangeListener.class);
					removeListenerMethod = bean.getClass().getMethod("removePropertyChangeListener", String.class, PropertyChangeListener.class);
					setupListener = true;
				} catch (NoSuchMethodException e) {
					log.warning("The class " + bean.getClass()
					        + " advertises that it has bound properties, but it has no add/remove property change listener methods");
				}
			} else {
				if (log.isLoggable(Level.FINER)) {
					log.finer(property.getName() + " is not a bound property");
				}
			}

			final Component editorComponent;
			// If there is no editor and the type is not an enum, the value can only be displayed
			// as text. That happens only when read-only properties are shown.
			if (propertyEditor == null && !property.getPropertyType().isEnum()) {
				if (!showReadOnlyProperties) {
					continue;
				}
				final JLabel jlabel = new JLabel(String.valueOf(value));
				editorComponent = jlabel;
				if (setupListener) {
					beanListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							jlabel.setText(String.valueOf(evt.getNewValue()));
						}
					};
				}
			} else if (propertyEditor != null && propertyEditor.getCustomEditor() != null) {
				editorComponent = propertyEditor.getCustomEditor();
				// Edits made in the custom editor go through writeNewValue, which skips values
				// that are unchanged.
				propertyEditor.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (writeMethod == null) {
							log.info("Cannot set property: " + property.getName() + "; has no write method.");
						} else {
							writeNewValue(bean, property, propertyEditor.getValue());
							if (bean instanceof Component) {
								((Component) bean).validate();
							}
						}
					}
				});
				if (setupListener) {
					beanListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							// ignoreEvents is raised while a change from the bean is pushed into
							// the editor. The editor's echo event then returns early in
							// writeNewValue instead of writing the same value back. The old and
							// new values are compared by reference.
							if (!ignoreEvents && evt.getOldValue() != evt.getNewValue()) {
								try {
									ignoreEvents = true;
									propertyEditor.setValue(evt.getNewValue());
									// FIXME TODO: i don't know if we should notify before or after the propety editor updates the editor
									// component with the preferred text.

									for (PropertyChangeListener eachListener : beanListenersForAll) {
										eachListener.propertyChange(evt);
									}
									Set<PropertyChangeListener> changeListenerSet = beanListenersByName.get(evt.getPropertyName());
									if (changeListenerSet != null) {
										for (PropertyChangeListener eachListener : changeListenerSet) {
											eachListener.propertyChange(evt);
										}
									}
								} finally {
									ignoreEvents = false;
								}
							}
						}
					};
				}
			} else if (property.getPropertyType().isEnum()) {
				// The selection is set before the item listener is added, so showing the current
				// value does not trigger a write.
				final JComboBox enumMenu = new JComboBox(property.getPropertyType().getEnumConstants());
				enumMenu.setSelectedItem(value);
				enumMenu.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						// Changing the selection fires a DESELECTED event for the old item and a
						// SELECTED event for the new one. Only the new item is written.
						if (e.getStateChange() == ItemEvent.SELECTED) {
							writeNewValue(bean, property, e.getItem());
						}
					}
				});
				editorComponent = enumMenu;
				if (setupListener) {
					beanListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							enumMenu.setSelectedItem(evt.getNewValue());
						}
					};
				}

			} else {
				// In this branch propertyEditor is non-null: a null editor was handled above for
				// both the non-enum and the enum case.
				final JTextField textField = new JTextField(propertyEditor.getAsText());

				editorComponent = textField;
				textField.setInputVerifier(new InputVerifier() {

					// This runs when focus leaves the field. The text is parsed by the editor and
					// written to the bean; text the editor cannot parse is reported and not
					// written. It always returns true, so focus is never held on bad input.
					public boolean verify(JComponent input) {
						try {
							propertyEditor.setAsText(textField.getText());
						} catch (IllegalArgumentException e) {
							JOptionPane.showMessageDialog(PropertyInspector.this, e.toString(), e.getClass().toString(),
							        JOptionPane.ERROR_MESSAGE);
							return true;
						}
						writeNewValue(bean, property, propertyEditor.getValue());
						return true;
					}
				});
				if (setupListener) {
					beanListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							propertyEditor.setValue(evt.getNewValue());
							textField.setText(propertyEditor.getAsText());
						}
					};
				}
			}

			if (setupListener) {
				try {
					// The listener is registered for this property name only.
					addListenerMethod.invoke(bean, property.getName(), beanListener);
					addedBeanListeners.put(property.getName(), beanListener);
					log.finer("Listener added for property " + property.getName());
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not add PropertyChangeListener to " + bean, e);
				}
			}

			// set the value enabled or not: a null writeMethod indicates that the property is read-only
			if (writeMethod == null) {
				// This is reachable only with showReadOnlyProperties on, because read-only
				// properties are skipped earlier otherwise.
				editorComponent.setEnabled(false);
			}

			editorComponent.setName(propName);

			addSeparatorBefore(property, editorComponent);

			JComponent label = labelForName(property);
			add(label);
			add(editorComponent);
		}

		// Clearing the fixed 300x300 size set in the constructor lets the layout compute the size
		// from the rows that were added.
		setPreferredSize(null);
	}

	/**
	 * Add a separator before the given component, if so desired, using the given PropertyDescriptor as a clue.
	 */
	protected void addSeparatorBefore(@SuppressWarnings({ "UnusedParameters" }) PropertyDescriptor property, @SuppressWarnings({ "UnusedParameters" }) Component editorComponent) {
		// do nothing
	}

	/**
	 * Create the user facing label for the given property.
	 *
	 * @return non-null label component showing the name of the property
	 */
	protected JComponent labelForName(PropertyDescriptor property) {
		return new JLabel(property.getName());
	}

	protected boolean shouldIncludeProperty(@SuppressWarnings({ "UnusedParameters" }) PropertyDescriptor property) {
		return true;
	}

	/**
	 * Create or return the custom property editor for the given property descriptor.
	 */
	protected PropertyEditor createCustomPropertyEditor(@SuppressWarnings({ "UnusedParameters" }) PropertyDescriptor property) {
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
	}

	/**
	 * Add a property change listener that will listen for changes to the individual bean's properties.
	 */
	public void addBeanPropertyChangeListener(PropertyChangeListener listener) {
		// These listeners hear changes to every property of the bean.
		beanListenersForAll.add(listener);
	}

	public void removeBeanPropertyChangeListener(PropertyChangeListener listener) {
		beanListenersForAll.remove(listener);
	}

	// These listeners hear only changes to the named property. The per-name set is created on
	// first use.
	public void addBeanPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		Set<PropertyChangeListener> children = beanListenersByName.get(propertyName);
		if (children == null) {
			children = new HashSet<>(1);
			beanListenersByName.put(propertyName, children);
		}
		children.add(listener);
	}

	public void removeBeanPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		Set<PropertyChangeListener> children = beanListenersByName.get(propertyName);
		if (children != null) {
			children.remove(listener);
		}
	}

	private void writeNewValue(final Object beanBeingEdited, final PropertyDescriptor property, final Object newValue) {
		// This is true while a bean-originated change is being copied into an editor, so the value
		// is not written back.
		if (ignoreEvents) {
			return;
		}
		final String propertyName = property.getName();
		try {
			Object oldValue = null;
			if (property.getReadMethod() != null) {
				oldValue = property.getReadMethod().invoke(beanBeingEdited);
			}
			// An equal value is not written. For example, a text field that loses focus without an
			// edit causes no setter call.
			if (oldValue != null && oldValue.equals(newValue)) {
				return; // nothing to do
			}

			// Both values are null, so there is nothing to write.
			if (oldValue == newValue) {
				// eg, no change
			} else {
				writeNewValueToBean(property, newValue, oldValue, beanBeingEdited);

				// we have a special listener hook in here that we want to pass
                // notification to the rest of the world:
				Set<PropertyChangeListener> beanListeners = new HashSet<>(beanListenersForAll);
				Set<PropertyChangeListener> children = beanListenersByName.get(propertyName);
				if (children != null) {
					beanListeners.addAll(children);
				}

				if (beanListeners.size() > 0) {
					// The event source is the edited bean, not this panel.
					PropertyChangeEvent event = new PropertyChangeEvent(beanBeingEdited, propertyName, oldValue, newValue);
					for (PropertyChangeListener eachListener : beanListeners) {
						eachListener.propertyChange(event);
					}
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not set value for " + propertyName + " ("
			        + Arrays.asList(property.getWriteMethod().getParameterTypes()) + "): " + String.valueOf(newValue)
			        + " (" + (newValue == null ? "null" : newValue.getClass().getName()) + ") on bean " + bean.getClass().getName(), e);
			Throwable exception = e;
			// The setter's own exception is shown rather than the reflection wrapper.
			if (exception instanceof InvocationTargetException) {
				exception = ((InvocationTargetException) exception).getCause();
			}

			// TODO: nicer, in-panel log display
			JOptionPane.showMessageDialog(PropertyInspector.this, exception.toString(), exception.getClass().toString(),
			        JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Write the given newValue to the bean that is currently being edited.  You may override this method to implement custom behaviours for certain properties.  This method should not be called directly -- call writeNewValue() instead.
	 *
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	protected void writeNewValueToBean(PropertyDescriptor property, Object newValue, @SuppressWarnings({ "UnusedParameters" }) Object oldValue,
	        Object beanBeingEdited) throws IllegalAccessException, InvocationTargetException {
		// The old value is passed so that overrides can use it. The default write ignores it.
		property.getWriteMethod().invoke(beanBeingEdited, newValue);
	}
}
