/*
 * Pairs an engine context with the issue tracker; the tests read the runner's variable mismatch
 * counts from this tracker.
 */
package com.apptimize;

public class Environment {
    private final EngineContext engineContext;
    private final IssueTracker issueTracker;

    public Environment(EngineContext engineContext, IssueTracker issueTracker) {
        this.engineContext = engineContext;
        this.issueTracker = issueTracker;
    }

    public EngineContext getEngineContext() {
        return engineContext;
    }

    public IssueTracker getIssueTracker() {
        return issueTracker;
    }
}
