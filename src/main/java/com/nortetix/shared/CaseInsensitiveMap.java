/*
 * Provides a String-keyed map that ignores the case of keys. Every key is lower-cased before it
 * reaches the inner HashMap, and a second HashMap remembers, for each lower-case key, the spelling
 * last passed to put. Lookups, removals, equality and hashing use only the lower-case map, while
 * keySet and entry keys report the remembered spellings. Put, remove and clear update both maps
 * together, so their key sets stay equal.
 */
package com.nortetix.shared;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/** This class implements a simple case-insensitive map by delegating to
 * an inner lower-case HashMap
 */
public class CaseInsensitiveMap<V> implements Map<String,V>, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CaseInsensitiveMap.class.getName());

    /**
     * Values keyed by the lower-cased key; a null key stays null, as HashMap allows.
     */
    private final Map<String,V> lower;
    /**
     * Holds the spelling last given to put for each lower-case key, e.g. put("Name",1) then
     * put("NAME",2) leaves one entry, reported as "NAME" with value 2.
     */
    private final Map<String,String> originalKeyNameByLowercaseName;

    protected Map<String,V> getLower() { return lower; }
    protected Map<String,String> getOriginalKeyNameByLowercaseName() { return originalKeyNameByLowercaseName; }

    @SuppressWarnings("unchecked")
    public CaseInsensitiveMap(CaseInsensitiveMap<V> map) {
        // Both inner maps are copied shallowly, so later puts on either map do not show in the
        // other, though the value objects are shared.
        lower = new HashMap<String,V>(map.getLower());
        originalKeyNameByLowercaseName = new HashMap<String,String>(map.getOriginalKeyNameByLowercaseName());
    }

    public CaseInsensitiveMap() {
        originalKeyNameByLowercaseName = new HashMap<String, String>();
        lower = new HashMap<String,V>();
    }

    /**
     * Lower-cases the key's toString() with the default locale; null passes through unchanged.
     */
    private String toLowerCase(Object key) {
        if (key == null) return null;
        return key.toString().toLowerCase();
    }


    public int size() {
        return lower.size();
    }

    public boolean isEmpty() {
        return lower.isEmpty();
    }

    public boolean containsKey(Object key) {
        return lower.containsKey(toLowerCase(key));
    }

    public boolean containsValue(Object value) {
        return lower.containsValue(value);
    }

    public V get(Object key) {
        return lower.get(toLowerCase(key));
    }

    /**
     * Returns defaultValue when the key is absent and also when it maps to null.
     */
    public V get(Object key, V defaultValue) {
        V result = lower.get(toLowerCase(key));
        return result == null ? defaultValue : result;
    }

    public V put(String key, V value) {
        String lowerKey = toLowerCase(key);
        originalKeyNameByLowercaseName.put(lowerKey, key);
        return lower.put(lowerKey, value);
    }

    public V remove(Object key) {
        String lowerKey = toLowerCase(key);
        originalKeyNameByLowercaseName.remove(lowerKey);
        return lower.remove(lowerKey);
    }

    public void clear() {
        originalKeyNameByLowercaseName.clear();
        lower.clear();
    }

    /**
     * Returns a new set of remembered spellings, so changing it does not change the map.
     */
    public Set<String> keySet() {
        return new HashSet<String>(originalKeyNameByLowercaseName.values());
    }

    /**
     * Live view of the inner values, unlike keySet and entrySet, which are copies.
     */
    public Collection<V> values() {
        return lower.values();
    }

    public void putAll(Map<? extends String, ? extends V> t) {
        for (Map.Entry<? extends String,? extends V> eachEntry : t.entrySet()) {
            put(eachEntry.getKey(), eachEntry.getValue());
        }
    }

    /**
     * Builds a snapshot set of wrappers over the inner entries; adding to or removing from it
     * leaves the map alone, but setValue writes through put.
     */
    public Set<Entry<String, V>> entrySet() {
        Set<Entry<String,V>> result = new HashSet<Entry<String,V>>(size());
        for (Entry<String,V> eachLowerEntry : lower.entrySet()) {
            result.add(new CaseInsensitiveEntry(eachLowerEntry));
        }
        return result;
    }

    /** Maps holding the same values under the same keys, whatever their case, are equal. */
    public boolean equals(Object o) {
        return o instanceof CaseInsensitiveMap && lower.equals(((CaseInsensitiveMap<?>) o).getLower());
    }

    /**
     * Hashes only the lower-case map, matching equals, so maps that are equal regardless of key
     * case hash alike.
     */
    public int hashCode() {
        return lower.hashCode();
    }

    private class CaseInsensitiveEntry implements Entry<String,V> {

        private final Entry<String,V> lowerEntry;

        public CaseInsensitiveEntry(Entry<String,V> lowerEntry) {
            this.lowerEntry = lowerEntry;
        }

        public String getKey() {
            return originalKeyNameByLowercaseName.get(lowerEntry.getKey());
        }

        public V getValue() {
            return lowerEntry.getValue();
        }

        public V setValue(V value) {
            // Goes through put with the remembered spelling, so the value changes and the key
            // spelling stays the same.
            return put(getKey(), value);

        }
    }
}
