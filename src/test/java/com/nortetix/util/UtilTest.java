/*
 * Checks TimedMap, TimedCollection, Sequencer and NortetixCollections.sort, mostly through timing.
 * Results produced on background threads are awaited with waitFor, which polls a condition every
 * 10 ms and fails after 5 seconds.
 */
package com.nortetix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class UtilTest {
    /**
     * Polls rather than sleeping once, so fast machines finish early and slow ones get up to 5
     * seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void timedMapEvictsTheLeastRecentlyUsedAndExpiresTheRest() throws Exception {
        List<String> fired = Collections.synchronizedList(new ArrayList<>());
        // Judged by the assertions, 2 is the most entries kept and 1500 ms is the idle time before
        // an entry expires; onTrigger records both evictions and expiries.
        TimedMap<String, Integer> map = new TimedMap<String, Integer>(2, 1500) {
            @Override protected void onTrigger(String key, Integer value) {
                fired.add(key + "=" + value);
            }
        };
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(1, map.get("a"));
        // Reading a made it the more recently used entry, so putting c evicts b and fires b=2.
        map.put("c", 3);
        assertEquals(List.of("b=2"), fired);
        assertEquals(Set.of("a", "c"), map.keySet());
        // An entry removed by hand fires nothing, which is why the final list has no c.
        assertEquals(3, map.remove("c"));

        // At about 1 s the get resets the deadline of a, so at about 2 s, past its first 1.5 s
        // deadline, a is still there; it then expires near 2.5 s and fires a=1.
        Thread.sleep(1000);
        assertEquals(1, map.get("a"));
        Thread.sleep(1000);
        assertEquals(Set.of("a"), map.keySet(), "get extends the deadline");
        waitFor(map::isEmpty);
        assertEquals(List.of("b=2", "a=1"), fired);
    }

    @Test
    void timedMapServesCallersWhileEntriesTimeOut() throws Exception {
        // Up to 1000 entries with a 1 ms timeout: for one second, puts and gets on 50 keys race
        // with expiry, and the map must still drain to empty.
        TimedMap<Integer, Integer> map = new TimedMap<Integer, Integer>(1000, 1);
        long end = System.currentTimeMillis() + 1000;
        for (int n = 0; System.currentTimeMillis() < end; n++) {
            map.put(n % 50, n);
            map.get((n + 25) % 50);
        }
        waitFor(map::isEmpty);
    }

    @Test
    void timedCollectionTriggersElementsStillPending() throws Exception {
        List<String> fired = Collections.synchronizedList(new ArrayList<>());
        // onTrigger removes the element itself, so the collection empties once both remaining
        // elements have fired after 100 ms; y, removed earlier, must never fire.
        TimedCollection<String> pending = new TimedCollection<String>(new ArrayList<>(), 100) {
            public void onTrigger(String element) {
                fired.add(element);
                remove(element);
            }
        };
        pending.addAll(List.of("x", "y"));
        pending.add("z");
        pending.remove("y");
        waitFor(pending::isEmpty);
        assertEquals(List.of("x", "z"), fired);
        // The trigger thread, found by its name, must be a daemon thread so it cannot keep the JVM
        // alive.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("TimedCollection trigger thread")).allMatch(Thread::isDaemon));
    }

    @Test
    void sequencerRunsDueTasksInLineAndDropsRemovedOnes() throws Exception {
        Sequencer sequencer = new Sequencer();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        long now = System.currentTimeMillis();
        // Due times are 50, 60 and 70 ms ahead; appendExisting moves a to 80 ms, after c, and
        // removing b drops it, so the run order is c then a.
        sequencer.appendNew("a", now + 50, () -> ran.add("a"));
        sequencer.appendNew("b", now + 60, () -> ran.add("b"));
        sequencer.appendNew("c", now + 70, () -> ran.add("c"));
        sequencer.appendExisting("a", now + 80);
        sequencer.remove("b");
        waitFor(() -> ran.size() == 2);
        assertEquals(List.of("c", "a"), ran);
        // b was removed, so it is no longer known and cannot be appended again.
        assertThrows(IllegalArgumentException.class, () -> sequencer.appendExisting("b", now));

        // The task reappends itself under the same name from inside run; with c and a already
        // recorded it stops at four entries, showing that a task may reschedule itself while
        // running.
        sequencer.appendNew("again", 0, new Runnable() {
            public void run() {
                ran.add("again");
                if (ran.size() < 4) sequencer.appendNew("again", 0, this);
            }
        });
        waitFor(() -> ran.size() == 4);
    }

    @Test
    void sequencerRunsTasksAppendedAsItsThreadEnds() throws Exception {
        Sequencer sequencer = new Sequencer();
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        // Each of the 200 tasks is appended only after the previous one ran, so appends keep
        // landing while the worker thread may be finishing; the busy-wait fails if a task does not
        // run within 2 seconds.
        for (int n = 0; n < 200; n++) {
            int task = n;
            sequencer.appendNew(task, 0, () -> ran.add(task));
            long end = System.currentTimeMillis() + 2000;
            while (ran.size() == n) {
                assertTrue(System.currentTimeMillis() < end, "task " + n + " never ran");
            }
        }
    }

    @Test
    void sortsParallelListsByTheFirst() {
        List<String> names = new ArrayList<>(List.of("c", "a", "b"));
        List<Integer> ages = new ArrayList<>(List.of(3, 1, 2));
        // A null comparator sorts the first list in natural order and applies the same moves to
        // the second list; lists of different sizes are expected to be refused.
        NortetixCollections.sort(null, names, ages);
        assertEquals(List.of("a", "b", "c"), names);
        assertEquals(List.of(1, 2, 3), ages);
        NortetixCollections.sort(Comparator.reverseOrder(), names, ages);
        assertEquals(List.of(3, 2, 1), ages);
        assertThrows(IllegalArgumentException.class, () -> NortetixCollections.sort(null, names, List.of(1)));
    }
}
