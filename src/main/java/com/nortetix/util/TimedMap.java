/*
 * Expires map entries a fixed time after their last put or successful get, calling the protected
 * onTrigger hook with the key and value before removing them. Each put registers a task with a
 * Sequencer keyed by the map key; get pushes that key's due time forward, while remove and clear
 * cancel tasks. Mutating calls synchronize on the sequencer, the lock its thread holds while
 * running a task, so expiry never overlaps them. The passthru reads take no lock.
 */
package com.nortetix.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TimedMap<K,V> implements Map<K,V> {
    private final Map<K,V> delegate;
    private final int triggerTime;
    private final Sequencer sequencer = new Sequencer();

    public TimedMap(int sizeLimit, int timeoutMilliseconds) {
        triggerTime = timeoutMilliseconds;
        // Access-ordered LinkedHashMap: once size exceeds sizeLimit, the least recently accessed
        // entry goes to _onTrigger, which removes it itself, so returning false keeps
        // LinkedHashMap from removing it again.
        delegate = new LinkedHashMap<K,V>(sizeLimit,1,true)
        {
            @Override
            protected boolean removeEldestEntry(Entry<K, V> eldest) {
                if (size() > sizeLimit) {
                    _onTrigger(eldest.getKey(), eldest.getValue());
                    return false;
                }
                else {
                    return false;
                }
            }
        };
    }

    /**
     * No size limit is applied here; entries still expire through the sequencer.
     */
    public TimedMap(Map<K,V> delegate, int timeoutMilliseconds) {
        this.triggerTime = timeoutMilliseconds;
        this.delegate = delegate;
    }

    @Override
    public V get(Object key) {
        // The delegate is used under the sequencer's lock, which a timeout holds while it fires.
        synchronized(sequencer) {
            V v = delegate.get(key);
            // A missing key, or one mapped to null, returns null without touching the sequencer,
            // since appendExisting throws for a key with no task.
            if (v == null) return null;
            sequencer.appendExisting(key, System.currentTimeMillis() + triggerTime);
            return v;
        }
    }

    @Override
    public V put(final K key, final V value) {
        synchronized(sequencer) {
            // The task captures this value, so it reports the value from the put that scheduled
            // it; appendNew on an existing key replaces that key's task and due time.
            sequencer.appendNew(key, System.currentTimeMillis() + triggerTime, new Runnable() {
                public void run() {
                    _onTrigger(key,value);
                }
            });

            return delegate.put(key, value);
        }
    }

    /**
     * Skips keys already gone, so onTrigger sees each entry while it is still in the map.
     */
    private void _onTrigger(K key, V value) {
        if (delegate.containsKey(key)) {
            onTrigger(key,value);
            delegate.remove(key);
        }
    }

    /**
     * Does nothing by default; a subclass can override it to react to expiry or size eviction.
     */
    protected void onTrigger(K key, V value) {
    }

    @Override
    public V remove(Object key) {
        synchronized(sequencer) {
            sequencer.remove(key);
            return delegate.remove(key);
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        synchronized(sequencer) {
            for (final Entry<? extends K, ? extends V> entry : m.entrySet()) {
                // Each entry gets its own task with the same timeout, and delegate.putAll then
                // stores them all.
                sequencer.appendNew(entry.getKey(), System.currentTimeMillis() + triggerTime, new Runnable() {
                    public void run() {
                        _onTrigger(entry.getKey(), entry.getValue());
                    }
                });
            }
            delegate.putAll(m);
        }
    }

    @Override
    public void clear() {
        synchronized(sequencer) {
            sequencer.clear();
            delegate.clear();
        }
    }

    //---------------------
    // Other passthru methods
    //---------------------

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public Set<K> keySet() {
        return delegate.keySet();
    }

    @Override
    public Collection<V> values() {
        return delegate.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return delegate.entrySet();
    }
}
