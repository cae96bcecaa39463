package com.apptimize;

/**
 * What a caller may read about one test the user is in
 */
public record ApptimizeTestInfo(String testName, String variantName, String variationKey, boolean hasRun) {
}
