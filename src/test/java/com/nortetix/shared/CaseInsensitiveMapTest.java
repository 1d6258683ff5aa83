/*
 * Checks that keys differing only in case share one entry, which keeps the spelling of the last
 * put ("NAME"). It also checks that setValue through an entry writes into the map, that get with a
 * default returns 7 for an absent key, and that a copy made before remove keeps its entry.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import org.junit.jupiter.api.Test;

class CaseInsensitiveMapTest {
    @Test
    void looksKeysUpInAnyCaseAndKeepsTheLastSpelling() {
        CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<>();
        map.put("Name", 1);
        map.put("NAME", 2);
        assertEquals(1, map.size());
        assertEquals(2, map.get("name"));
        assertTrue(map.containsKey("nAmE"));
        assertEquals(Set.of("NAME"), map.keySet());
        assertEquals(7, map.get("missing", 7));

        map.entrySet().iterator().next().setValue(3);
        assertEquals(3, map.get("Name"));
        assertEquals("NAME", map.entrySet().iterator().next().getKey());

        CaseInsensitiveMap<Integer> copy = new CaseInsensitiveMap<>(map);
        assertEquals(3, map.remove("name"));
        assertTrue(map.isEmpty());
        assertTrue(map.keySet().isEmpty());
        assertEquals(3, copy.get("NAME"));
    }
}
