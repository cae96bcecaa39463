/*
 * Holds the listener interface the store calls when a bucketed value is accessed.
 */
package com.apptimize;

public class Apptimize {
    /**
     * Told when the user reaches a value it is bucketed into
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName);
    }
}
