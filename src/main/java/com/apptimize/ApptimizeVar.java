/*
 * Immutable description of a dynamic variable whose package-private fields are read through
 * VarAccess; the three-argument constructor leaves variationKey null, meaning the variable is not
 * pinned.
 */
package com.apptimize;

/**
 * A dynamic variable: its name, type, default value and the variation key it is pinned to, if any
 */
public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final T defaultValue;
    final String variationKey;

    public ApptimizeVar(String name, Class<T> type, T defaultValue) {
        this(name, type, defaultValue, null);
    }

    public ApptimizeVar(String name, Class<T> type, T defaultValue, String variationKey) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.variationKey = variationKey;
    }
}
