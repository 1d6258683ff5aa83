/*
 * Checks that ValueHolder fires a value event when its value changes and relays the property
 * events of the bean it currently holds. The tests use a small bean that fires name changes
 * through PropertyChangeSupport.
 */
package com.nortetix.binding;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ValueHolderTest {
    public static class Bean {
        private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

        public void addPropertyChangeListener(PropertyChangeListener l) {
            changes.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            changes.removePropertyChangeListener(l);
        }

        void rename(String name) {
            changes.firePropertyChange("name", null, name);
        }
    }

    @Test
    void firesValueChangesAndForwardsOnlyTheCurrentBeansEvents() {
        ValueHolder<Object> holder = new ValueHolder<>();
        List<String> seen = new ArrayList<>();
        holder.addPropertyChangeListener(e -> seen.add(e.getPropertyName() + "=" + e.getNewValue()));
        Bean first = new Bean(), second = new Bean();

        holder.setValue(first);
        first.rename("x");
        holder.setValue(second);
        first.rename("y");
        second.rename("z");
        holder.setValue(second);
        holder.setValue("plain");
        second.rename("w");
        // first.rename("y") is dropped because first has been replaced. Setting second again fires
        // nothing because the value is unchanged. second.rename("w") is dropped once a plain
        // string is held.
        assertEquals(List.of("value=" + first, "name=x", "value=" + second, "name=z", "value=plain"), seen);
        assertEquals("plain", holder.getValue());
    }

    @Test
    void forwardsTheChangesOfABeanGivenToTheConstructor() {
        Bean bean = new Bean();
        ValueHolder<Bean> holder = new ValueHolder<>(bean);
        List<String> seen = new ArrayList<>();
        holder.addPropertyChangeListener(e -> seen.add(e.getPropertyName() + "=" + e.getNewValue()));
        // A bean given to the constructor is relayed without any setValue call.
        bean.rename("x");
        assertEquals(List.of("name=x"), seen);
    }
}
