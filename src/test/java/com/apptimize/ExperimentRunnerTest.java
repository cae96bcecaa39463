/*
 * Robolectric tests pinning down ExperimentRunner's behaviour over a VariableStore that holds one
 * case per key: held, absent, unmatched and failing test variants, a bucketed value, a plain value
 * and a useDefault value. Each test gets fresh fields, so told and Banner.ran start empty. The
 * checks cover which variant method runs, how variable reads fall back to defaults and count
 * mismatches, attribute scopes and their snapshots, property sanitizing, and that events and
 * results stay buffered until flush.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentRunnerTest {
    /**
     * Records each method it runs, in order, so a test can tell which variant ran and whether
     * baseline followed.
     */
    public static class Banner implements ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        /**
         * Declares a checked exception; the tests expect baseline to run for the key that names
         * it.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }

        public void fails() {
            ran.add("fails");
            throw new IllegalStateException("boom");
        }
    }

    private final Map<String, StoredValue> values = new HashMap<>();
    private final CacheHolder eventCache = new CacheHolder(), resultCache = new CacheHolder();
    private final IssueTracker tracker = new IssueTracker();
    private final Environment environment = new Environment(new EngineContext(), tracker);
    private final SdkSettings settings = new SdkSettings();
    private final ApptimizeOptions options = new ApptimizeOptions();
    private final List<String> told = new ArrayList<>();
    private final Banner banner = new Banner();
    private Context context;
    private VariableStore store;
    private ExperimentRunner runner;

    @Before
    public void setUp() {
        values.put("banner", new TestEntry("banner", "variantA", false, null, "vA"));
        // variantB names no method on Banner.
        values.put("missing", new TestEntry("missing", "variantB", false, null, "vB"));
        values.put("checked", new TestEntry("checked", "checked", false, null, "vC"));
        values.put("failing", new TestEntry("failing", "fails", false, null, "vF"));
        // The only BucketedValue that is not a TestEntry; reads of color report vRed to the
        // listener.
        values.put("color", new BucketedValue(String.class, "red", false, "vRed"));
        // A plain StoredValue has no variation key, so a pinned read of count cannot match.
        values.put("count", new StoredValue(Integer.class, 5, false));
        // useDefault is true, so reads of title expect the caller's default.
        values.put("title", new StoredValue(String.class, "held", true));
        // Robolectric supplies the application Context that the runner must hand back.
        context = RuntimeEnvironment.getApplication();
        store = new VariableStore("user-1", values, eventCache, resultCache);
        runner = new ExperimentRunner(store, settings, environment, context, "app-key", eventCache, resultCache, options);
        runner.setExperimentListener((name, variant) -> told.add(name + "=" + variant));
    }

    @Test
    public void runTestByKeyRunsHeldVariantElseBaseline() {
        assertNull(runner.runTestByKey("banner", banner));
        assertEquals(List.of("variantA"), banner.ran);
        // Each key falls back to baseline: unknown is absent, count is no TestEntry, missing names
        // no method, and checked declares a checked exception.
        for (String key : List.of("unknown", "count", "missing", "checked")) {
            banner.ran.clear();
            assertNull(runner.runTestByKey(key, banner));
            assertEquals(key, List.of("baseline"), banner.ran);
        }
    }

    @Test
    public void runTestByKeyReturnsVariantRuntimeException() {
        // The variant's runtime exception comes back as the return value rather than being thrown,
        // and baseline does not run after it.
        RuntimeException thrown = runner.runTestByKey("failing", banner);
        assertTrue(thrown instanceof IllegalStateException);
        assertEquals(List.of("fails"), banner.ran);
    }

    @Test
    public void runTestRunsNamedVariant() {
        // runTest takes the variant name directly, so adhoc need not be held.
        assertNull(runner.runTest(banner, "adhoc", "variantA"));
        assertEquals(List.of("variantA"), banner.ran);
    }

    @Test
    public void sanitizePropertiesKeepsAllowedKeysTrimmedAndRefusesOthers() {
        Properties props = new Properties();
        for (String key : ExperimentRunner.allowedKeys) {
            // Each value is padded with spaces on both sides and must come back trimmed.
            props.setProperty(key, "  " + key + "-value ");
        }
        ExperimentRunner.sanitizeProperties(props);
        for (String key : ExperimentRunner.allowedKeys) {
            assertEquals(key + "-value", props.getProperty(key));
        }
        // Confirms unknown.key is not allowed, so the throw below comes from refusing it.
        assertFalse(ExperimentRunner.allowedKeys.contains("unknown.key"));
        props.setProperty("unknown.key", "x");
        assertThrows(InvalidPropertyException.class, () -> ExperimentRunner.sanitizeProperties(props));
    }

    @Test
    public void gettersHandBackTheParts() {
        assertSame(store, runner.getStore());
        assertSame(settings, runner.getSettings());
        // The engine context is expected to come from the environment rather than being passed on
        // its own.
        assertSame(environment.getEngineContext(), runner.getEngineContext());
        assertSame(context, runner.getContext());
        assertEquals("app-key", runner.getAppKey());
        assertSame(options, runner.getOptions());
    }

    @Test
    public void getVariableGivesHeldValueOrDefaultAndRecordsMismatches() {
        assertEquals("red", runner.getVariable(new ApptimizeVar<>("color", String.class, "none")));
        // Pinned to vRed, which matches the held key, so the held value still comes back; both
        // reads reach the listener.
        assertEquals("red", runner.getVariable(new ApptimizeVar<>("color", String.class, "none", "vRed")));
        assertEquals(List.of("color=vRed", "color=vRed"), told);
        assertEquals("none", runner.getVariable(new ApptimizeVar<>("absent", String.class, "none")));
        // absent is not held and title asks for the default; neither counts as a mismatch.
        assertEquals("none", runner.getVariable(new ApptimizeVar<>("title", String.class, "none")));
        assertEquals(0, tracker.count(IssueType.VARIABLE_MISMATCH));

        // Three mismatches follow: count asked for as String against Integer, count pinned to vRed
        // though it has no variation key, and color pinned to vBlue against vRed.
        assertEquals("none", runner.getVariable(new ApptimizeVar<>("count", String.class, "none")));
        assertEquals(Integer.valueOf(0), runner.getVariable(new ApptimizeVar<>("count", Integer.class, 0, "vRed")));
        assertEquals("none", runner.getVariable(new ApptimizeVar<>("color", String.class, "none", "vBlue")));
        assertEquals(3, tracker.count(IssueType.VARIABLE_MISMATCH));
        // With a matching type and no pin, the held 5 comes back despite the earlier mismatches.
        assertEquals(Integer.valueOf(5), runner.getVariable(new ApptimizeVar<>("count", Integer.class, 0)));
    }

    @Test
    public void attributesActOnTheirScopeAndKeepSnapshots() {
        runner.setAttribute("age", 30);
        runner.setDouble("score", 1.5);
        runner.setScopedAttribute(AttributeScope.SESSION, "screen", "home");
        runner.setScopedAttributes(AttributeScope.SESSION, Map.of("step", 2));
        runner.removeAttribute("age");
        assertEquals(Map.of("score", 1.5), runner.getScopedAttributes(AttributeScope.USER));
        assertEquals(Map.of("screen", "home", "step", 2), runner.getScopedAttributes(AttributeScope.SESSION));
        runner.clearScope(AttributeScope.SESSION);
        assertEquals(Map.of(), runner.getScopedAttributes(AttributeScope.SESSION));
        assertEquals(Map.of("score", 1.5), runner.getScopedAttributes(AttributeScope.USER));

        // One snapshot per change: age; age and score; plus screen; plus step; then age removed;
        // then SESSION cleared, leaving only score.
        List<Map<String, Object>> snapshots = new ArrayList<>(runner.getSnapshots().values());
        assertEquals(6, snapshots.size());
        assertEquals(Map.of("age", 30), snapshots.get(0));
        assertEquals(Map.of("age", 30, "score", 1.5, "screen", "home", "step", 2), snapshots.get(3));
        assertEquals(Map.of("score", 1.5), snapshots.get(5));
    }

    @Test
    public void eventsReachTheCacheOnFlush() {
        Map<String, Object> args = new HashMap<>(Map.of("item", "hat"));
        runner.trackEvent("bought", EventType.CUSTOM, args);
        // Changing args after tracking must not change the recorded event, which keeps item hat.
        args.put("item", "coat");
        runner.trackDouble("spent", 2.5);
        // Still buffered: nothing reaches the cache before flush.
        assertEquals(List.of(), eventCache.getCache());
        runner.flush();
        assertEquals(List.of(new VariableStore.Event("bought", EventType.CUSTOM, Map.of("item", "hat")),
                new VariableStore.Event("spent", EventType.NUMERIC, Map.of("value", 2.5))), eventCache.getCache());
    }

    @Test
    public void runsShowInTestInfosResultsAndListener() {
        assertEquals("user-1", runner.getUserId());
        // hasRun stays false until the test runs through runTestByKey.
        assertEquals(new ApptimizeTestInfo("banner", "variantA", "vA", false), runner.getTestInfos().get("banner"));
        runner.runTestByKey("banner", banner);
        assertEquals(new ApptimizeTestInfo("banner", "variantA", "vA", true), runner.getTestInfos().get("banner"));
        // Four TestEntry values are held; color, count and title are not tests.
        assertEquals(4, runner.getTestInfos().size());
        assertEquals(List.of("banner=variantA"), told);
        // The run's Result waits in the buffer until flush.
        assertEquals(List.of(), resultCache.getCache());
        runner.flush();
        assertEquals(List.of(new VariableStore.Result("banner", "variantA")), resultCache.getCache());
    }
}
