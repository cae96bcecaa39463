/*
 * Settings object the runner takes and returns from getSettings.
 */
package com.apptimize;

public class SdkSettings {
}
