/*
 * Bucketed value whose type is always ApptimizeTest; its method name picks the variant method and
 * is what markAccessed reports as the variant, in place of the variation key.
 */
package com.apptimize;

/**
 * The variant of one code-block test that the user is bucketed into
 */
public class TestEntry extends BucketedValue {
    private final String testName;
    private final String methodName;

    public TestEntry(String testName, String methodName, boolean useDefault, Object value, String variationKey) {
        super(ApptimizeTest.class, value, useDefault, variationKey);
        this.testName = testName;
        this.methodName = methodName;
    }

    public String getTestName() {
        return testName;
    }

    public String getMethodName() {
        return methodName;
    }
}
