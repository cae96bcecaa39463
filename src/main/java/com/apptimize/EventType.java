/*
 * Kind of a tracked event; trackDoubleEvent always uses NUMERIC.
 */
package com.apptimize;

public enum EventType {
    CUSTOM, NUMERIC
}
