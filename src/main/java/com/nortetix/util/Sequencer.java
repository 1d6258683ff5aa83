package com.nortetix.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Runs each task on one background thread. Tasks run in key insertion order, not in date order. A
 * later entry waits behind the head even if its date has passed.
 */
public class Sequencer {
    private static final Logger log = Logger.getLogger(Sequencer.class.getName());

    private LinkedHashMap<Object,TaskEntry> triggers = new LinkedHashMap<Object,TaskEntry>();
    private Thread triggerThread = null;

    public synchronized void appendNew(Object key, long date, Runnable task) {
        TaskEntry entry = new TaskEntry(date, task);
        // Putting an existing key replaces its date and task but keeps its place in line.
        boolean didAdd = triggers.put(key, entry) == null;
        triggersChanged(didAdd);
    }

    public synchronized void appendExisting(Object key, long date) {
        TaskEntry entry;
        synchronized(this) {
            // The entry is removed and put back so the key moves to the end of the line.
            entry = triggers.remove(key);
            if (entry == null) throw new IllegalArgumentException("No task exists for key "+key);
            boolean didAdd = triggers.put(key, new TaskEntry(date, entry.task)) == null;
            triggersChanged(didAdd);
        }
    }

    public synchronized void remove(Object key) {
        triggers.remove(key);
        triggersChanged(false);
    }

    public synchronized void clear() {
        triggers.clear();
        triggersChanged(false);
    }

    private synchronized void triggersChanged(boolean didAdd) {
        // A new thread starts only when something was added and no thread is running. Otherwise the
        // waiting thread is woken to check the head again. The thread ends when the map empties,
        // clearing triggerThread while it still holds the lock.
        if (didAdd && triggerThread == null) {
            triggerThread = new Thread("Acme Sequencer thread") {
                public void run() {
                    synchronized(Sequencer.this) {
                        try {
                            while (triggers.size() != 0) {
                                Map.Entry<Object,TaskEntry> next = triggers.entrySet().iterator().next();
                                TaskEntry nextTask = next.getValue();
                                long delay = nextTask.date - System.currentTimeMillis();
                                if (delay <= 0) {
                                    // The task runs while holding the Sequencer lock, so every
                                    // other call blocks until it returns. The entry is removed
                                    // after the task runs, unless the task scheduled its key again.
                                    nextTask.task.run();
                                    triggers.remove(next.getKey(), nextTask);
                                }
                                else {
                                    // wait releases the lock so callers can change triggers.
                                    // notifyAll in triggersChanged ends the wait early.
                                    Sequencer.this.wait(delay);
                                }
                            }
                        }
                        catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            log.info(getName() + " was interrupted; exiting loop");
                        }
                        finally {
                            triggerThread = null;
                        }
                    }
                }
            };
            triggerThread.start();
        }
        else {
            notifyAll();
        }
    }

    private class TaskEntry implements Comparable<TaskEntry> {
        final long date;
        final Runnable task;

        private TaskEntry(long date, Runnable task) {
            this.date = date;
            this.task = task;
        }

        public int compareTo(TaskEntry o) {
            // Limits the long difference to int range: a difference of 5,000,000,000 returns 1.
            long comparison = this.date - o.date;
            if (comparison < Integer.MAX_VALUE && comparison > Integer.MIN_VALUE) return (int) comparison;
            return comparison > 0 ? 1 : -1;
        }
    }

}
