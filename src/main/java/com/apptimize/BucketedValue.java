/*
 * Stored value tagged with its variation key, which VariableStore reports as the variant when
 * accessed, unless the value is a TestEntry.
 */
package com.apptimize;

/**
 * A value the user got by being bucketed into a variation
 */
public class BucketedValue extends StoredValue {
    private final String variationKey;

    public BucketedValue(Class<?> type, Object value, boolean useDefault, String variationKey) {
        super(type, value, useDefault);
        this.variationKey = variationKey;
    }

    public String getVariationKey() {
        return variationKey;
    }
}
