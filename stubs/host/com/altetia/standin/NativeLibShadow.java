package com.altetia.standin;

import com.altetia.NativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for libvp's side of NativeLib's native methods: each one is answered by the in-process StackServer.
 * Registering this shadow makes Robolectric instrument NativeLib, so System.loadLibrary("vp") is a no-op and
 * NativeLib.isLibraryReady stays true. Native methods not listed here return 0, null or false.
 */
@Implements(NativeLib.class)
public class NativeLibShadow {

    @Resetter
    public static void reset() {
        StackServer.reset();
    }

    @Implementation
    protected int ntvpIsLoggedOn() {
        return StackServer.get().isLoggedOn() ? 1 : 0;
    }
}
