/*
 * Counts recorded issues per type in an EnumMap; a type never recorded counts as zero.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts the issues recorded, by type
 */
public class IssueTracker {
    private final Map<IssueType, Integer> counts = new EnumMap<>(IssueType.class);

    public void record(IssueType type) {
        // merge starts a new type at 1 and adds 1 on each later call.
        counts.merge(type, 1, Integer::sum);
    }

    public int count(IssueType type) {
        return counts.getOrDefault(type, 0);
    }
}
