/*
 * Static readers for ApptimizeVar's package-private fields, so code in the package can see a
 * variable's name, type, default and pin.
 */
package com.apptimize;

/**
 * Reads what an ApptimizeVar keeps from the user
 */
public class VarAccess {
    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static Class<?> getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String getVariationKey(ApptimizeVar<?> var) {
        return var.variationKey;
    }
}
