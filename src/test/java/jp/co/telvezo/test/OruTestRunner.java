/*
 * Robolectric runner whose per-method sandbox class loader is told not to acquire org.apache.http,
 * so those classes come from the test classpath rather than the Android jar; everything else keeps
 * the default configuration.
 */
package jp.co.telvezo.test;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner whose sandbox leaves org.apache.http to httpclient: android-all's own copies
 * of those classes would otherwise win and HTTPS would fail.
 */
public class OruTestRunner extends RobolectricTestRunner {
    public OruTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
