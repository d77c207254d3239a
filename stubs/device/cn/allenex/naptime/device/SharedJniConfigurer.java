/*
 * Part of the native analysis stand-in's harness (stubs/native): a JVM loads a native library into
 * one class loader only, but Robolectric gives each configuration its own sandbox class loader.
 * This keeps com.allenex.hardware.jni out of the sandboxes, so JNI and its packs are loaded once,
 * by the test class path's loader, and libnaptime with them. Robolectric finds it through
 * META-INF/services/org.robolectric.config.AndroidConfigurer (src/test/resources).
 */
package cn.allenex.naptime.device;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

public class SharedJniConfigurer extends AndroidConfigurer {

    public SharedJniConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("com.allenex.hardware.jni.");
    }
}
