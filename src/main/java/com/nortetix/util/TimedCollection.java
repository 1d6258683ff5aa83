/*
 * Wraps a collection so that each added element is passed to the subclass's onTrigger about
 * triggerTime milliseconds after it was added, unless it is removed first. Mutations go to the
 * delegate and record a due time in a LinkedHashMap guarded by its own monitor. A daemon thread
 * started by the constructor waits on that monitor until the head entry is due, and each mutation
 * notifies it to look again. Reads pass straight to the delegate without locking.
 */
package com.nortetix.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public abstract class TimedCollection<E> implements Collection<E> {
    private static final Logger log = Logger.getLogger(TimedCollection.class.getName());

    private final Collection<E> delegate;
    /**
     * Maps each element to its due time in milliseconds; insertion order puts the earliest-added
     * element at the head, and putting an element already present updates its time but keeps its
     * place.
     */
    private final LinkedHashMap<E,Long> triggers = new LinkedHashMap<E, Long>();
    private final long triggerTime;
    private final TriggerThread triggerThread;

    /**
     * The trigger thread starts at once but only waits, since no triggers exist until the first
     * add.
     */
    public TimedCollection(Collection<E> delegate, long triggerTime) {
        this.delegate = delegate;
        this.triggerTime = triggerTime;

        triggerThread = new TriggerThread();
        triggerThread.start();
    }

    public boolean add(E o) {
        boolean result = delegate.add(o);

        // Due time is now plus triggerTime, e.g. triggerTime 5000 added at t=1000 fires at or
        // after t=6000.
        long newTrigger = System.currentTimeMillis() + triggerTime;
        synchronized(triggers) {
            triggers.put(o, newTrigger);
        }
        triggersChanged();

        return result;
    }

    /**
     * Runs on the trigger thread while the triggers lock is held, so add and remove calls wait
     * until it returns; firing itself does not change the delegate.
     */
    public abstract void onTrigger(E element);

    public boolean remove(Object o) {
        boolean result = delegate.remove(o);

        synchronized(triggers) {
            // Wakes the thread only when a pending trigger was actually dropped.
            if (triggers.remove(o) != null) triggersChanged();
        }

        return result;
    }

    public boolean addAll(Collection<? extends E> c) {
        boolean result = delegate.addAll(c);

        // All elements of c share one due time, and each gets a trigger even if the delegate did
        // not add it.
        long newTrigger = System.currentTimeMillis() + triggerTime;
        synchronized(triggers) {
            for (E o : c) triggers.put(o, newTrigger);
        }
        triggersChanged();

        return result;
    }

    public boolean removeAll(Collection<?> c) {
        boolean result = delegate.removeAll(c);

        synchronized(triggers) {
            for (Object o : c) triggers.remove(o);
        }
        triggersChanged();

        return result;
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        delegate.clear();

        synchronized(triggers) {
            triggers.clear();
        }
        triggersChanged();
    }

    private class TriggerThread extends Thread {

        public TriggerThread() {
            super("TimedCollection trigger thread");
            // Nothing outside can interrupt it, so it must not keep the JVM running.
            setDaemon(true);
        }

        public void run() {
            try {
                synchronized(triggers) {
                    while (!Thread.currentThread().isInterrupted()) {
                        // wait for the oldest trigger, then fire it
                        Iterator<Map.Entry<E, Long>> it = triggers.entrySet().iterator();
                        // With no pending entry the thread waits with no timeout until a mutation
                        // calls notifyAll.
                        if (it.hasNext()) {
                            Map.Entry<E, Long> firstEntry = it.next();
                            long firstTrigger = firstEntry.getValue();
                            long timeToWait = firstTrigger - System.currentTimeMillis();
                            if (timeToWait > 0) {
                                // wait releases the lock so mutations can proceed; on waking, the
                                // loop re-reads the head, which may have changed.
                                triggers.wait(timeToWait);
                            }
                            else {
                                // The entry leaves the trigger map only after onTrigger returns.
                                onTrigger(firstEntry.getKey());
                                triggers.remove(firstEntry.getKey());
                            }
                        }
                        else {
                            triggers.wait();
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag; the thread then ends and no further triggers fire.
                Thread.currentThread().interrupt();
                log.info("TimedCollection trigger thread was interrupted; exiting.");
            }
        }
    }

    /**
     * The lock is taken because notifyAll requires owning the monitor.
     */
    private void triggersChanged() {
        synchronized(triggers) {
            triggers.notifyAll();
        }
    }

    //----------------------------------------------------------
    // boring passthru stuff
    //----------------------------------------------------------

    public int size() {
        return delegate.size();
    }

    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    public Iterator<E> iterator() {
        return delegate.iterator();
    }

    public Object[] toArray() {
        return delegate.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return delegate.toArray(a);
    }

    public boolean containsAll(Collection<?> c) {
        return delegate.containsAll(c);
    }

}
