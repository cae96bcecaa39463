/*
 * Empty context carried by Environment and handed back by the runner.
 */
package com.apptimize;

public class EngineContext {
}
