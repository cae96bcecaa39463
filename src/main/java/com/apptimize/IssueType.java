/*
 * Issue kinds counted by IssueTracker; variable mismatch is the only one.
 */
package com.apptimize;

public enum IssueType {
    VARIABLE_MISMATCH
}
