/*
 * Sorts several lists in parallel, ordering positions by the first list's elements so that each
 * position's elements across all the lists move together.
 */
package com.nortetix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.Nullable;

public class NortetixCollections {

    @SuppressWarnings("unchecked")
    public static void sort(@Nullable final Comparator comparator, List<?>... inputs) {
        ListIterator[] iterators = new ListIterator[inputs.length];
        final int inputSize = inputs[0].size();
        for (int i=0; i < iterators.length; i++) {
            if (inputs[i].size() != inputSize) throw new IllegalArgumentException("All lists must contain the same number of elements, but the first list has "+inputSize+" elements and the current list does not: "+inputs[i]);
            iterators[i] = inputs[i].listIterator();
        }

        // slurp it all into arrays
        final ArrayList<Object[]> rows = new ArrayList<Object[]>(inputs[0].size());
        // Row i gathers the i-th element of every list; only the first iterator is checked because
        // all sizes were already verified equal.
        while (iterators[0].hasNext()) {
            Object[] row = new Object[iterators.length];
            for (int i=0; i < iterators.length; i++) {
                row[i] = iterators[i].next();
            }
            rows.add(row);
        }

        // sort them
        Collections.sort(rows, new Comparator<Object[]>() {
            public int compare(Object[] o1, Object[] o2) {
                if (comparator == null) return ((Comparable)o1[0]).compareTo(o2[0]);
                return comparator.compare(o1[0], o2[0]);
            }
        });

        // dump them back in
        iterators = new ListIterator[inputs.length];
        for (int i=0; i < iterators.length; i++) {
            iterators[i] = inputs[i].listIterator();
        }
        for (Object[] row : rows) {
            for (int i=0; i < iterators.length; i++) {
                final ListIterator listIterator = iterators[i];
                listIterator.next();
                listIterator.set(row[i]);
            }
        }
    }
}
