/*
 * Type, value and useDefault flag for one stored entry; the tests expect the variable's default to
 * be used instead when useDefault is true or the type differs.
 */
package com.apptimize;

/**
 * One value held in the store for the user
 */
public class StoredValue {
    private final Class<?> type;
    private final Object value;
    private final boolean useDefault;

    public StoredValue(Class<?> type, Object value, boolean useDefault) {
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean useDefault() {
        return useDefault;
    }
}
