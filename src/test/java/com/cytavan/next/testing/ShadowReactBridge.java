/*
 * As a Robolectric shadow, this turns ReactBridge.staticInit into a no-op, so classes that call it
 * can load in tests.
 */
package com.cytavan.next.testing;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's JNI library can't load on the JVM; the Java side stands alone. */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    public static void staticInit() {}
}
