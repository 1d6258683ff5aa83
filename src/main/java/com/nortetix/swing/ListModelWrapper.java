/*
 * Exposes a List as a Swing list model without copying it. Only changes made through
 * listIterator() fire events to the model's listeners; changes made directly to the list are not
 * announced.
 */
package com.nortetix.swing;

import javax.swing.AbstractListModel;
import java.util.List;
import java.util.ListIterator;

/** A ListModel over a List; changes made through listIterator() are told to the list's listeners. */
public class ListModelWrapper<T> extends AbstractListModel<T> {
    private final List<T> list;

    public ListModelWrapper(List<T> list) {
        this.list = list;
    }

    public int getSize() {
        return list.size();
    }

    public T getElementAt(int index) {
        return list.get(index);
    }

    public ListIterator<T> listIterator() {
        final ListIterator<T> it = list.listIterator();
        return new ListIterator<T>() {
            public boolean hasNext() { return it.hasNext(); }
            public T next() { return it.next(); }
            public boolean hasPrevious() { return it.hasPrevious(); }
            public T previous() { return it.previous(); }
            public int nextIndex() { return it.nextIndex(); }
            public int previousIndex() { return it.previousIndex(); }

            public void remove() {
                int index = it.previousIndex();
                it.remove();
                // The event is fired after the list changes, so listeners already see the new
                // size.
                fireIntervalRemoved(ListModelWrapper.this, index, index);
            }

            public void set(T t) {
                int index = it.previousIndex();
                it.set(t);
                fireContentsChanged(ListModelWrapper.this, index, index);
            }

            public void add(T t) {
                it.add(t);
                // Read after add, previousIndex is where the new element went: adding at cursor 2
                // inserts at index 2, and previousIndex then returns 2.
                int index = it.previousIndex();
                fireIntervalAdded(ListModelWrapper.this, index, index);
            }
        };
    }
}
