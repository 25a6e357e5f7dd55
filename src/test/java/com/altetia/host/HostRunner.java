package com.altetia.host;

import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test in a sandbox of its own: the app keeps much of its state in statics (NativeLib, the managers),
 * which Robolectric would otherwise carry from one test to the next.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("fresh." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    /** Each sandbox serves one test: drop it from Robolectric's cache, or every test's sandbox stays in memory. */
    @Override
    protected void finallyAfterTest(FrameworkMethod method) {
        super.finallyAfterTest(method);
        Object sandboxManager = ReflectionHelpers.getField(this, "sandboxManager");
        ((Map<?, ?>) ReflectionHelpers.getField(sandboxManager, "sandboxesByKey")).clear();
    }
}
