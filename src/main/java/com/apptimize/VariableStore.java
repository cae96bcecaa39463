/*
 * Holds one user's state: the bucketed values from the caller's map, the keys accessed, attributes
 * per scope and a time-ordered snapshot history. Accessing a bucketed value buffers a Result and
 * calls the listener, and tracking buffers an Event; neither reaches its cache until that buffer
 * is flushed. Every attribute change stores a fresh snapshot of all attributes in force.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The user's state: the values it is bucketed into, its attributes, and the events and results it makes
 */
public class VariableStore {
    public record Event(String name, EventType type, Map<String, Object> args) {
    }

    public record Result(String name, String variant) {
    }

    private final String userId;
    private final Map<String, StoredValue> values;
    private final CacheHolder eventCache, resultCache;
    /**
     * Keys ever passed to markAccessed, with repeats collapsing; getTestInfos reads it to set
     * hasRun.
     */
    private final Set<String> accessed = new HashSet<>();
    private final Map<AttributeScope, Map<String, Object>> attributes = new EnumMap<>(AttributeScope.class);
    /**
     * TreeMap keyed by strictly rising times, so iterating its values gives the changes in the
     * order they were made.
     */
    private final Map<Long, Map<String, Object>> snapshots = new TreeMap<>();
    private long lastSnapshot;
    private Apptimize.OnExperimentRunListener listener;

    public VariableStore(String userId, Map<String, StoredValue> values, CacheHolder eventCache, CacheHolder resultCache) {
        this.userId = userId;
        this.values = values;
        this.eventCache = eventCache;
        this.resultCache = resultCache;
    }

    public StoredValue find(String key) {
        return values.get(key);
    }

    /**
     * Marks the key and, only for a BucketedValue, reports a variant: a TestEntry's method name,
     * otherwise its variation key, so color held with vRed gives Result(color, vRed). Plain or
     * absent values are only marked. Each call reports again, so reading one value twice tells the
     * listener twice.
     */
    public void markAccessed(String key) {
        accessed.add(key);
        StoredValue value = values.get(key);
        if (value instanceof BucketedValue bucketed) {
            String variant = value instanceof TestEntry entry ? entry.getMethodName() : bucketed.getVariationKey();
            resultCache.getBuffer().add(new Result(key, variant));
            if (listener != null) {
                listener.onExperimentRun(key, variant);
            }
        }
    }

    /**
     * Keyed by test name, while hasRun is looked up by store key; only TestEntry values appear.
     */
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<>();
        for (Map.Entry<String, StoredValue> held : values.entrySet()) {
            if (held.getValue() instanceof TestEntry entry) {
                infos.put(entry.getTestName(), new ApptimizeTestInfo(entry.getTestName(), entry.getMethodName(),
                        entry.getVariationKey(), accessed.contains(held.getKey())));
            }
        }
        return infos;
    }

    public void setAttribute(String name, Object value) {
        setScopedAttribute(AttributeScope.USER, name, value);
    }

    public void setDoubleAttribute(String name, double value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        scope(AttributeScope.USER).remove(name);
        snapshot();
    }

    public void setScopedAttribute(AttributeScope scope, String name, Object value) {
        scope(scope).put(name, value);
        snapshot();
    }

    public void setScopedAttributes(AttributeScope scope, Map<String, Object> attributes) {
        scope(scope).putAll(attributes);
        snapshot();
    }

    /**
     * Drops the scope's map entirely; scope() makes a fresh empty one on the next write.
     */
    public void clearScope(AttributeScope scope) {
        attributes.remove(scope);
        snapshot();
    }

    public Map<String, Object> getScopedAttributes(AttributeScope scope) {
        // Returns a copy, which is empty for a scope that was never written or has been cleared.
        return new HashMap<>(attributes.getOrDefault(scope, Map.of()));
    }

    public Map<Long, Map<String, Object>> getSnapshots() {
        return new TreeMap<>(snapshots);
    }

    public void trackEvent(String name, EventType type, Map<String, Object> args) {
        eventCache.getBuffer().add(new Event(name, type, args));
    }

    public void trackDoubleEvent(String name, double value) {
        trackEvent(name, EventType.NUMERIC, Map.of("value", value));
    }

    public String getUserId() {
        return userId;
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        this.listener = listener;
    }

    private Map<String, Object> scope(AttributeScope scope) {
        return attributes.computeIfAbsent(scope, s -> new HashMap<>());
    }

    // keeps the attributes in force, keyed by the time taken (a millisecond on where two changes share one)
    private void snapshot() {
        Map<String, Object> inForce = new HashMap<>();
        // EnumMap iterates USER then SESSION, so a name set in both takes the SESSION value.
        attributes.values().forEach(inForce::putAll);
        // If the clock reads 1000 for two changes, the second is keyed 1001, so no snapshot
        // overwrites another.
        lastSnapshot = Math.max(System.currentTimeMillis(), lastSnapshot + 1);
        snapshots.put(lastSnapshot, inForce);
    }
}
