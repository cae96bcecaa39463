/*
 * Code-block test interface; the tests run baseline when no held variant applies.
 */
package com.apptimize;

/**
 * A code-block test: baseline() plus the user's own public no-arg variant methods
 */
public interface ApptimizeTest {
    void baseline();
}
