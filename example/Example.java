/*
 * Wires a VariableStore, two shared CacheHolders and an IssueTracker into an ExperimentRunner,
 * then calls each runner job once and prints what comes back. The store holds a test entry for
 * checkout and a bucketed buttonColor. The same cache objects go to both store and runner, so the
 * events and results printed at the end are the ones recorded during the run. Records wait in each
 * cache's buffer until flush, so flush has to come before the caches are printed.
 */
import android.content.ContextWrapper;

import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeScope;
import com.apptimize.BucketedValue;
import com.apptimize.CacheHolder;
import com.apptimize.EngineContext;
import com.apptimize.Environment;
import com.apptimize.EventType;
import com.apptimize.ExperimentRunner;
import com.apptimize.IssueTracker;
import com.apptimize.IssueType;
import com.apptimize.SdkSettings;
import com.apptimize.StoredValue;
import com.apptimize.TestEntry;
import com.apptimize.VariableStore;

import java.util.HashMap;
import java.util.Map;

/**
 * A caller's part: builds an ExperimentRunner from its parts and drives each of its jobs once
 */
public class Example {
    public static class Checkout implements ApptimizeTest {
        public void baseline() {
            System.out.println("  checkout: one-page form");
        }

        public void twoSteps() {
            System.out.println("  checkout: two-step form");
        }
    }

    public static void main(String[] args) {
        Map<String, StoredValue> values = new HashMap<>();
        // The entry's method name, twoSteps, must match a public method on Checkout for that
        // variant to run; v2 is its variation key.
        values.put("checkout", new TestEntry("checkout", "twoSteps", false, null, "v2"));
        values.put("buttonColor", new BucketedValue(String.class, "green", false, "vGreen"));
        CacheHolder eventCache = new CacheHolder(), resultCache = new CacheHolder();
        IssueTracker issues = new IssueTracker();
        // The store keeps this map itself, not a copy, so entries put into values later are still
        // found.
        VariableStore store = new VariableStore("user-42", values, eventCache, resultCache);
        ExperimentRunner runner = new ExperimentRunner(store, new SdkSettings(), new Environment(new EngineContext(), issues),
                new ContextWrapper(null), "example-app-key", eventCache, resultCache, new ApptimizeOptions());

        // Set before any run so the checkout run below is reported; only bucketed values ever
        // reach the listener.
        runner.setExperimentListener((name, variant) -> System.out.println("listener: " + name + " ran " + variant));
        System.out.println("test infos before: " + runner.getTestInfos());
        System.out.println("runTestByKey(checkout) returned " + runner.runTestByKey("checkout", new Checkout()));
        System.out.println("runTest(checkoutPreview, baseline) returned " + runner.runTest(new Checkout(), "checkoutPreview", "baseline"));
        System.out.println("buttonColor = " + runner.getVariable(new ApptimizeVar<>("buttonColor", String.class, "blue")));
        // fontSize is not held, so the default 14 is expected back.
        System.out.println("fontSize = " + runner.getVariable(new ApptimizeVar<>("fontSize", Integer.class, 14)));

        runner.setAttribute("plan", "free");
        runner.setDouble("age", 31);
        runner.setScopedAttribute(AttributeScope.SESSION, "screen", "cart");
        runner.removeAttribute("plan");
        runner.clearScope(AttributeScope.SESSION);
        System.out.println("user attributes: " + runner.getScopedAttributes(AttributeScope.USER));
        System.out.println("snapshots: " + runner.getSnapshots());

        runner.trackEvent("purchase", EventType.CUSTOM, Map.of("item", "hat"));
        runner.trackDouble("revenue", 19.99);
        runner.flush();
        System.out.println("user " + runner.getUserId() + ", test infos: " + runner.getTestInfos());
        System.out.println("variable mismatches: " + issues.count(IssueType.VARIABLE_MISMATCH));
        System.out.println("events: " + eventCache.getCache());
        System.out.println("results: " + resultCache.getCache());
    }
}
