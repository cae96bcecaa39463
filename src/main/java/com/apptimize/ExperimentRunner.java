/*
 * Runs test variants by reflection and serves stored variable values, forwarding attribute, event
 * and lookup work to a shared VariableStore. A test is resolved, from a store entry or an explicit
 * name, to a public no-argument method on the ApptimizeTest object. When no usable method exists
 * or access fails, baseline() runs instead, and runtime exceptions come back as return values
 * rather than being thrown. getVariable checks a stored entry's type and variation key before
 * using it, and otherwise returns the variable's default. Static helpers validate and read a
 * Properties object against key sets and alias maps built at class load from the decoded string
 * table.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Perform setup and execution of experiments
 */
public class ExperimentRunner {
    private final static String logTag = ExperimentRunner.class.getSimpleName();
    /**
     * Shared with most public instance methods, which forward straight to it.
     */
    private final VariableStore store;
    private final SdkSettings settings;
    private final Environment engine;
    private final Context context;
    private final String appKey;
    /**
     * Only flush() touches these two caches.
     */
    private final CacheHolder eventCache, resultCache;
    private final ApptimizeOptions options;
    public static String sdkName = decode(unmask(""));

    // masked string table, decoded when the class is loaded
    private static final String[] strings = {
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask(""))};

    /**
     * Stores each collaborator as given, with no null checks. getVariable, the attribute methods
     * and flush dereference store and the caches directly, so a null throws NullPointerException
     * there.
     */
    public ExperimentRunner(VariableStore store, SdkSettings settings, Environment engine, Context context, String appKey, CacheHolder eventCache, CacheHolder resultCache, ApptimizeOptions options) {
        this.store = store;
        this.settings = settings;
        this.engine = engine;
        this.context = context;
        this.appKey = appKey;
        this.eventCache = eventCache;
        this.resultCache = resultCache;
        this.options = options;
    }

    public static RuntimeException invokeTestMethod(ApptimizeTest test, TestEntry testInfo, String testKey, VariableStore store) {
        // Default method name, used when testInfo is null, for example when runTestByKey finds no
        // store entry.
        String fn = strings[29];
        try {
            fn = (testInfo != null) ? testInfo.getMethodName() : fn;
            Method method;
            // getMethod only finds public methods with no parameters, inherited ones included.
            try {
                //get method with this name
                method = test.getClass().getMethod(fn);
            } catch (NoSuchMethodException e) {
                //try an alternative name if it's not found
                method = null;
                // fnBackup stays null when neither branch matches, which skips the second lookup.
                String fnBackup = null;
                // The warning names the original name in the first branch but the rewritten name
                // in the second.
                String reportedName = fn;
                // String.replace swaps every occurrence of the target text, not just the first.
                if (fn.contains(strings[19])) {
                    fnBackup = fn.replace(strings[17], strings[28]);
                } else if (fn.contains(strings[25])) {
                    fnBackup = fn.replace(strings[34], strings[16]);
                    reportedName = fnBackup;
                }
                //one more try
                if (fnBackup != null) {
                    try {
                        method = test.getClass().getMethod(fnBackup);
                        // fn is updated so later log lines name the method that was actually
                        // found.
                        fn = fnBackup;
                    } catch (NoSuchMethodException exception) {
                        method = null;
                    }
                }
                if (method == null) {
                    State.warn(logTag, strings[31] + reportedName + strings[7] + testKey + strings[5]);
                    // fn is reassigned before baseline() so that, if baseline itself throws, the
                    // outer catch logs this entry instead of the missing name.
                    fn = strings[14];
                    test.baseline();
                    return null;
                }
            }

            // Logging and access marking run only for a known entry, so a default-named call
            // leaves the store untouched.
            if (testInfo != null) {
                State.log(logTag, strings[33] + testKey + strings[6] + fn + strings[4]);
            }
            // Declaring any non-runtime throwable rejects the method. For example, throws
            // IOException, Exception or an Error type all fail this test and fall back to
            // baseline().
            for (Class exClass : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exClass)) {
                    State.warn(logTag, strings[23] + fn + strings[26] + testKey + strings[20]);
                    fn = strings[13];
                    test.baseline();
                    return null;
                }
            }

            if (testInfo != null && store != null) {
                // Access is marked before invoking, so it is recorded even if the method then
                // throws.
                store.markAccessed(Keys.build(strings[32], null, testKey));
            }

            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                State.error(logTag, strings[22] + fn + strings[15] + testKey + strings[30], e);
                fn = strings[21];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    State.error(logTag, strings[24] + fn + strings[10] + testKey + strings[18], e);
                    // The unwrapped RuntimeException is returned, not thrown, and baseline() is
                    // not run in this case.
                    return (RuntimeException) e.getCause();
                } else {
                    // Checked exceptions and Errors thrown by the method are logged and dropped,
                    // returning null with no baseline.
                    State.error(logTag, strings[27] + fn + strings[9] + testKey + strings[12], e);
                }
                return null;
            }

        } catch (RuntimeException e) {
            // Catches runtime failures from anywhere above, including a throwing baseline() or a
            // null test, and returns them. fn holds whichever name was assigned last.
            State.error(logTag, strings[3] + fn + strings[11] + testKey + strings[8], e);
            return e;
        }
    }

    /**
     * Looks up a TestEntry by scoped key and delegates to invokeTestMethod, returning any runtime
     * exception instead of throwing it.
     */
    public RuntimeException runTestByKey(String testKey, ApptimizeTest test) {
        TestEntry testInfo = null;
        try {

            String scopeString = Keys.build(strings[60], null, testKey);
            StoredValue variable = store.find(scopeString);

            // A found entry that is not a TestEntry is logged and then treated like a missing one.
            if (variable == null) {
                State.debug(logTag, strings[59] + testKey + strings[57]);
            } else if (variable instanceof TestEntry) {
                testInfo = (TestEntry) variable;
            } else {
                State.log(logTag, strings[61] + testKey + strings[56]);
            }

        } catch (Exception e) {
            // Any lookup failure, a null store included, skips the test method and runs
            // baseline(). A runtime exception from baseline is returned just as invokeTestMethod
            // would return one.
            State.logException(logTag, strings[58], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException exception) {
                return exception;
            }
        }

        // testInfo may still be null here, in which case the default method name is tried and no
        // access is marked.
        return invokeTestMethod(test, testInfo, testKey, store);
    }


    public VariableStore getStore() {
        return store;
    }

    public SdkSettings getSettings() {
        return settings;
    }

    public EngineContext getEngineContext() {
        return engine.getEngineContext();
    }



    public void removeAttribute(String attributeName) {
        store.removeAttribute(attributeName);
    }

    public void setDouble(String attributeName, double value) {
        store.setDoubleAttribute(attributeName, value);
    }

    public void trackDouble(String eventName, double value) {
        store.trackDoubleEvent(eventName, value);
    }


    /**
     * @param var      the variable we want to find the value of
     * @param <T> the type of this variable
     */
    public <T> T getVariable(ApptimizeVar<T> var) {
        //if it's not found, return fallback
        T fallback = VarAccess.getDefaultValue(var);

        String variableName = VarAccess.getName(var);

        //get value from the store
        StoredValue variable = store.find(variableName);
        // Checks run in order: presence, declared type, then variation key. Each failure returns
        // the fallback, and the last two also record VARIABLE_MISMATCH.
        if (variable == null) {
            State.debug(logTag, strings[44] + Keys.display(variableName) + strings[49]);
            return fallback;
        }

        if (!variable.getType().equals(VarAccess.getType(var))) {
            State.warn(logTag, strings[54] + Keys.display(variableName) + strings[48] + variable.getType() + strings[50]);
            engine.getIssueTracker().record(IssueType.VARIABLE_MISMATCH);
            return fallback;
        }

        String variationKey = VarAccess.getVariationKey(var);
        // A variation-bound variable yields its stored value only while the store's entry is
        // bucketed into that same variation. A var for variation A read while the entry is in B
        // gets the default.
        if (variationKey != null) {
            if (!(variable instanceof BucketedValue)) {
                State.warn(logTag, strings[47] + Keys.display(variableName) + strings[46]);
                engine.getIssueTracker().record(IssueType.VARIABLE_MISMATCH);
                return fallback;
            }
            String currentKey = ((BucketedValue) variable).getVariationKey();
            if (!variationKey.equals(currentKey)) {
                State.warn(logTag, strings[53] + Keys.display(variableName) + strings[52] + currentKey + strings[55]);
                engine.getIssueTracker().record(IssueType.VARIABLE_MISMATCH);
                return fallback;
            }
        }

        // Marked only after every check passes, so mismatched reads are never recorded as
        // accesses.
        store.markAccessed(variableName);

        T value;

        // An entry can ask for the default even when present, and this still counts as an access.
        if (variable.useDefault()) {
            value = fallback;
        } else {
            // Unchecked cast, erased at runtime; the type equality check above is what ties the
            // stored value to T.
            value = (T) variable.getValue();
        }
        State.log(logTag, strings[51] + Keys.display(variableName) + strings[45] + value);
        return value;
    }

    public void setAttribute(String name, Object value) {
        store.setAttribute(name, value);
    }

    public void setScopedAttribute(AttributeScope type, String name, Object value) {
        store.setScopedAttribute(type, name, value);
    }

    public void setScopedAttributes(AttributeScope type, Map<String, Object> attributes) {
        store.setScopedAttributes(type, attributes);
    }

    public void clearScope(AttributeScope scope) {
        store.clearScope(scope);
    }

    public Map<String, Object> getScopedAttributes(AttributeScope scope) {
        return store.getScopedAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getSnapshots() {
        return store.getSnapshots();
    }

    public String getUserId() {
        return store.getUserId();
    }

    public void trackEvent(String eventName, EventType type, Map<String, Object> args) {
        // Copying means later changes to the caller's map do not reach the store, and a null map
        // throws here.
        Map<String, Object> argsCopy = new HashMap<>(args);
        store.trackEvent(eventName, type, argsCopy);
    }

    public void flush() {
        // The event buffer is flushed before the result buffer.
        eventCache.getBuffer().flush();
        resultCache.getBuffer().flush();
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        store.setExperimentListener(listener);
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runTest(ApptimizeTest test, String testName, String methodName) {
        // The new TestEntry makes testName both the log key and the access-marking key; it is not
        // put into the store.
        return invokeTestMethod(test, new TestEntry(testName, methodName, false, null, null), testName, store);
    }

    /**
     * Filled once in the static block below and wrapped unmodifiable; sanitizeProperties rejects
     * any key outside allowedKeys.
     */
    static final Set<String> allowedKeys;
    static final Map<String, String> typeAliases;
    static final Map<String, String> environmentAliases;

    static {
        // Entries are decoded at class load, after the string table, because static initializers
        // run in textual order. Equal decoded values would collapse in the set or maps.
        final Set<String> m = new HashSet<>();
        m.add(decode(unmask("")));
        m.add(decode(unmask("")));
        m.add(decode(unmask("")));
        m.add(decode(unmask("")));
        m.add(decode(unmask("")));
        m.add(decode(unmask("")));
        m.add(decode(unmask("")));
        m.add(decode(unmask("")));
        allowedKeys = Collections.unmodifiableSet(m);

        // typeAliases and environmentAliases map an accepted property value to the value that
        // resolveMapped returns.
        final Map<String, String> t = new HashMap<>();
        t.put(decode(unmask("")), decode(unmask("")));
        t.put(decode(unmask("")), decode(unmask("")));
        t.put(decode(unmask("")), decode(unmask("")));
        t.put(decode(unmask("")), decode(unmask("")));
        typeAliases = Collections.unmodifiableMap(t);

        final Map<String, String> e = new HashMap<>();
        e.put(decode(unmask("")), decode(unmask("")));
        e.put(decode(unmask("")), decode(unmask("")));
        e.put(decode(unmask("")), decode(unmask("")));
        e.put(decode(unmask("")), decode(unmask("")));
        environmentAliases = Collections.unmodifiableMap(e);
    }

    public static void sanitizeProperties(Properties props) {
        // propertyNames also yields keys from the defaults chain, so those are validated too, and
        // their trimmed value is written into this object itself.
        for (Enumeration<?> enr = props.propertyNames(); enr.hasMoreElements(); ) {
            final String key = (String) enr.nextElement();
            final String value = props.getProperty(key);
            // getProperty returns null for a non-String value, so such entries are rejected along
            // with unknown keys. The first bad key aborts the loop, leaving earlier keys already
            // trimmed.
            if (value == null || !allowedKeys.contains(key))
                throw sneakyThrow(new InvalidPropertyException(strings[35] + key));

            props.setProperty(key, value.trim());
        }
    }

    public static String resolveType(Properties props) {
        // A direct entry takes precedence over alias mapping. containsKey looks only at this
        // table, not at the defaults that getProperty consults.
        if (props.containsKey(strings[64]))
            return props.getProperty(strings[65]);

        return resolveMapped(props, strings[63], typeAliases);
    }

    public static String resolveEnvironment(Properties props) {
        // Same precedence as resolveType, using the environment alias map.
        if (props.containsKey(strings[38]))
            return props.getProperty(strings[39]);

        return resolveMapped(props, strings[40], environmentAliases);
    }


    public static String getApiKey(Properties props) {
        // Returns null when the key is absent.
        if (props.containsKey(strings[0]))
            return props.getProperty(strings[1]);
        return null;
    }

    private static String resolveMapped(Properties props, String name, Map<String, String> availMap) {
        // An absent key gives null. A present value must be a key of availMap, or
        // InvalidPropertyException names both key and value, so unmapped values are never passed
        // through.
        if (props.containsKey(name)) {
            final String typeName = props.getProperty(name);
            if (!availMap.containsKey(typeName))
                throw sneakyThrow(new InvalidPropertyException(strings[36] + name + strings[37] + typeName));
            return availMap.get(typeName);
        }

        return null;
    }

    public static Long getLongProperty(final Properties props) throws InvalidPropertyException {
        // No trimming here, so call sanitizeProperties first: " 42" fails Long.parseLong while
        // "42" gives 42L.
        final String longStringValue = props.getProperty(strings[42]);
        if (longStringValue != null) {
            try {
                return Long.parseLong(longStringValue);
            } catch (NumberFormatException e) {
                // Text like "1.5", or any value beyond Long.MAX_VALUE, lands here; the parse
                // exception is not attached as a cause.
                throw new InvalidPropertyException(strings[41]);
            }
        }
        return null;
    }

    public static Boolean getBooleanProperty(final Properties props) {
        String value = props.getProperty(strings[2]);
        // Tri-state result: absent gives null, "TRUE" or "true" gives true, and any other text,
        // such as "yes", gives false.
        return value != null ? Boolean.valueOf(value) : null;
    }

    public static String getStringProperty(final Properties props) {
        return props.getProperty(strings[43]);
    }



    public static boolean isFlagSet(final Properties props) {
        String value = props.getProperty(strings[62]);
        // Unlike getBooleanProperty, an absent value reads as false.
        return value != null ? Boolean.valueOf(value) : false;
    }

    // single-character entries carry an extra mask on their only character
    private static char[] unmask(String s) {
        // For a one-character entry, this XOR with 0x13 combines with decode's index-0 key of 50,
        // so that character is XORed with 33 in total. Longer entries pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    // reverses the rolling XOR masking of a string table entry
    private static String decode(char[] chars) {
        // The key cycles with position: index 7 gives 7 % 5 = 2 and so key 11. XOR is its own
        // inverse, so applying the same key again restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the pooled instance, so equal decoded entries share one String object.
        return new String(chars).intern();
    }

    // throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so nothing
        // is checked. The RuntimeException return type lets callers write throw sneakyThrow(...),
        // so the compiler sees that path end.
        throw (T) thrown;
    }

}
