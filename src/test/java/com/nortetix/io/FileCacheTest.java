/*
 * Checks FileCache: entries are dropped when their file's modification time changes, and size
 * limits trim entries in least-recently-used order.
 */
package com.nortetix.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCacheTest {
    @TempDir File dir;

    @Test
    void servesDataUntilItsFileChanges() throws Exception {
        File file = new File(dir, "data.txt");
        Files.writeString(file.toPath(), "one");
        String path = file.getPath();
        FileCache cache = new FileCache();
        // Two entries for the same path under different keys ("v" and null) are counted
        // separately: 3 + 5 = 8.
        cache.addObjectToCache("parsed one", path, "v", 3);
        cache.addObjectToCache("other view", path, null, 5);
        assertEquals("parsed one", cache.getCachedObject(path, "v"));
        assertEquals(8, cache.currentCacheSize());

        // Moving the modification time back a minute makes the file look changed. Only the "v"
        // entry is dropped (8 → 5); the null-key entry keeps its 5.
        file.setLastModified(file.lastModified() - 60_000);
        assertNull(cache.getCachedObject(path, "v"));
        assertEquals(5, cache.currentCacheSize());
        assertNull(cache.getCachedObject(path, "unknown"));
    }

    @Test
    void trimsTheLeastRecentlyUsedEntriesFirst() {
        FileCache cache = new FileCache(100);
        for (String name : new String[]{"a", "b", "c"}) {
            // No file exists at these paths, yet the entries are stored and served.
            cache.addObjectToCache(name.toUpperCase(), "/no/such/" + name, "", 30);
        }
        // Reading c and then a leaves b as the least recently used.
        assertEquals("C", cache.getCachedObject("/no/such/c", ""));
        assertEquals("A", cache.getCachedObject("/no/such/a", ""));
        // 90 + 30 exceeds 100. The test expects both b and c to go, leaving d and a at 60, not
        // only b.
        cache.addObjectToCache("D", "/no/such/d", "", 30);
        assertEquals(60, cache.currentCacheSize());
        assertEquals("D", cache.getCachedObject("/no/such/d", ""), "the entry just added stays");
        assertEquals("A", cache.getCachedObject("/no/such/a", ""));
        assertNull(cache.getCachedObject("/no/such/b", ""));
        assertNull(cache.getCachedObject("/no/such/c", ""));

        // Lowering the limit trims at once. d, read before a, is now the older entry, so only a's
        // 30 stays.
        cache.setMaxCacheSize(40);
        assertEquals(30, cache.currentCacheSize());
        assertEquals("A", cache.getCachedObject("/no/such/a", ""));

        cache.setMaxCacheSize(0);
        // Even with a limit of 0, the entry just added stays, and it replaces a's old entry
        // instead of adding a second 30.
        cache.addObjectToCache("A2", "/no/such/a", "", 30);
        assertEquals(30, cache.currentCacheSize(), "a replaced entry's size is not counted twice");
        cache.setMaxCacheSize(40);
        assertEquals("A2", cache.getCachedObject("/no/such/a", ""));
    }
}
