/*
 * Presents a ListModel as a TableModel in which each list element is a row and each enabled
 * property of a PropertyDescriptorGroup is a column, with cells read and written through the
 * descriptors' getters and setters by reflection. The model registers itself as a ListDataListener
 * on its list model and turns list insertions, removals and content changes into TableModelEvents
 * for its own listeners. PropertyDescriptorGroup holds the property list and a set of disabled
 * properties, and caches the enabled list; every change clears that cache, so the next
 * getEnabledProperties call rebuilds it. Column indexes always refer to the enabled list as it
 * stands at the time of the call.
 */
package com.nortetix.swing;

import com.nortetix.beans.BeanUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A PropertyTableModel is a TableModel that can be used as a "view" on a ListModel
 *     of some sort.  Essentially, it allows read/write access to some subset
 *     of the properties of the members of the list in the list model it decorates.
 */
public class PropertyTableModel implements TableModel, ListDataListener {
    private ListModel objects;
    private PropertyDescriptorGroup properties;
    private static final Object[] noArgs = new Object[0];

    /**
     * hasListeners is recomputed on every add and remove so that it stays true exactly while
     * tableListeners is non-empty; the event methods check it to skip building events when nobody
     * listens.
     */
    private Set tableListeners = new HashSet(1);
    private boolean hasListeners = false;
    
    /**
     * Both arguments must be non-null, since the list model is subscribed to at once and the group
     * is consulted for every column query.
     */
    public PropertyTableModel (ListModel objects, PropertyDescriptorGroup properties) {
        this.objects = objects;
        this.properties = properties;
        
        objects.addListDataListener(this);
    }
    
    /**
     * The model detaches from the old list model first so that it no longer reacts to that list. A
     * null model is allowed and yields zero rows. The whole-table event tells listeners to
     * re-query the row count and every value.
     */
    public void setListModel(ListModel model) {
    	if (this.objects != null) {
    		this.objects.removeListDataListener(this);
    	}
    	this.objects = model;
    	if (model != null) {
    		model.addListDataListener(this);
    	}
    	TableModelEvent event = new TableModelEvent(this);
        fireContentsChanged(event);
    }
    
    public ListModel getListModel () {
        return objects;
    }
    
    public int getRowCount() {
        // Without a list model (see setListModel) the table has no rows.
        return objects == null ? 0 : objects.getSize();
    }

    /**
     * The count is the size of the enabled list, so disabling a property removes its column.
     */
    public int getColumnCount() {
        return properties.getEnabledProperties().size();
    }

    /**
     * An out-of-range column gets a single-space name instead of an exception.
     */
    public String getColumnName(int columnIndex) {
        try {
            PropertyDescriptor prop = (PropertyDescriptor)properties.getEnabledProperties().get(columnIndex);
            return prop.getDisplayName();
        } catch (IndexOutOfBoundsException e) {
            return " ";
        }
    }

    public Class getColumnClass(int columnIndex) {
        try {
            PropertyDescriptor prop = (PropertyDescriptor)properties.getEnabledProperties().get(columnIndex);
            return prop.getPropertyType();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The row is ignored; a column is editable exactly when its property has a setter.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        try {
            PropertyDescriptor prop = (PropertyDescriptor)properties.getEnabledProperties().get(columnIndex);
            return (prop.getWriteMethod() != null);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * The row element is fetched before the column is checked, so a bad row index still fails,
     * while a bad column index returns null. Exceptions from the getter are rethrown wrapped in a
     * RuntimeException.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object listObject = objects.getElementAt(rowIndex);
        try {
            PropertyDescriptor prop = (PropertyDescriptor)properties.getEnabledProperties().get(columnIndex);
            try {
                Object result = prop.getReadMethod().invoke(listObject, noArgs);	
                // The "format" attribute is set by PropertyDescriptorGroup.addProperty. When it is
                // present, the cell holds the formatted text, while getColumnClass still reports
                // the property type. A null value stays null, since formats reject it.
                Format format = (Format)prop.getValue("format");
                // For example, a DecimalFormat of "0.00" turns a value of 3.14159 into the text
                // "3.14".
                return (format == null || result == null ? result : format.format(result));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Unlike getValueAt, an out-of-range column here is not caught. The single-cell event is sent
     * only after the setter has returned normally.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Object listObject = objects.getElementAt(rowIndex);
        PropertyDescriptor prop = (PropertyDescriptor)properties.getEnabledProperties().get(columnIndex);
        try {
            prop.getWriteMethod().invoke(listObject, aValue);
            if (hasListeners) {
                TableModelEvent event = new TableModelEvent(this, rowIndex, rowIndex, columnIndex);
                fireContentsChanged(event);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public void addTableModelListener(TableModelListener l) {
        tableListeners.add(l);
        hasListeners = (tableListeners.size() > 0);
    }

    public void removeTableModelListener(TableModelListener l) {
        tableListeners.remove(l);
        hasListeners = (tableListeners.size() > 0);
    }
    
    /**
     * List indexes map directly to row indexes, so if the list adds elements 3 to 4, rows 3 to 4
     * are reported as inserted across all columns.
     */
    public void intervalAdded(ListDataEvent e) {
        if (hasListeners) {
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
            for (Iterator it = tableListeners.iterator(); it.hasNext();) {
                TableModelListener listener = (TableModelListener)it.next();
                listener.tableChanged(tableEvent);
            }
        }
    }
    
    public void intervalRemoved(ListDataEvent e) {
        if (hasListeners) {
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
            for (Iterator it = tableListeners.iterator(); it.hasNext();) {
                TableModelListener listener = (TableModelListener)it.next();
                listener.tableChanged(tableEvent);
            }
        }
    }
    
    /**
     * Routed through fireContentsChanged, which does not itself check hasListeners, so the guard
     * here is what skips the work.
     */
    public void contentsChanged(ListDataEvent e) {
        if (hasListeners) {
            TableModelEvent tableEvent = new TableModelEvent(this, e.getIndex0(), e.getIndex1(), TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
            fireContentsChanged(tableEvent);
        }
    }
    
    private void fireContentsChanged(TableModelEvent tableEvent) {
        for (Iterator it = tableListeners.iterator(); it.hasNext();) {
            TableModelListener listener = (TableModelListener)it.next();
            listener.tableChanged(tableEvent);
        }
    }

    public static class PropertyDescriptorGroup {
        private BeanInfo beanInfo;
        private List properties;
        private List enabledProperties;
        private Set disabledProperties;

        /**
         * Arrays.asList returns a fixed-size list, so a group built with addAllProperties true
         * cannot take addProperty calls unless setProperties later supplies a growable list.
         */
        public PropertyDescriptorGroup(BeanInfo beanInfo, boolean addAllProperties) {
            this.beanInfo = beanInfo;
            if (addAllProperties) {
	            setProperties(Arrays.asList(beanInfo.getPropertyDescriptors()));
            } else {
            	setProperties(new ArrayList());
            }
        }

        public List getProperties() {
            return properties;
        }

        /**
         * The given list is kept as it is, not copied, and later addProperty calls add to it.
         * Replacing the list also empties the disabled set, so earlier disableProperty calls no
         * longer apply.
         */
        public void setProperties(List input) {
            this.properties = input;
            disabledProperties = new HashSet();
            enabledProperties = null;
        }

        public void addProperty(PropertyDescriptor prop) {
            this.properties.add(prop);
            enabledProperties = null;
        }

        /**
         * The display name becomes the column header, and the "format" attribute is what
         * getValueAt applies to cell values. Either setting is skipped when its argument is null.
         */
        public PropertyDescriptor addProperty(String propertyName, String userPresentableName, Format formatter) throws IntrospectionException {
            PropertyDescriptor prop = BeanUtils.getPropertyNamed(this.beanInfo, propertyName);
            if (userPresentableName != null) {
                prop.setDisplayName(userPresentableName);
            }
            if (formatter != null) {
                prop.setValue("format", formatter);
            }
            addProperty(prop);
            return prop;
        }

        /**
         * Membership is decided by PropertyDescriptor equality, and disabling a property that is
         * not in the list has no visible effect.
         */
        public void disableProperty(PropertyDescriptor whichProperty) {
            disabledProperties.add(whichProperty);
            enabledProperties = null;
        }

        public void enableProperty(PropertyDescriptor whichProperty) {
            disabledProperties.remove(whichProperty);
            enabledProperties = null;
        }

        public boolean isPropertyEnabled(PropertyDescriptor whichProperty) {
            return (!disabledProperties.contains(whichProperty));
        }

        /**
         * For example, properties [a, b, c] with b disabled give [a, c], so column 1 is c. The
         * cached list is returned directly, and it is rebuilt only after the next change clears
         * it.
         */
        public List getEnabledProperties() {
            if (enabledProperties == null) {
                enabledProperties = new ArrayList(properties);
                enabledProperties.removeAll(disabledProperties);
            }
            return enabledProperties;
        }
    }
}
