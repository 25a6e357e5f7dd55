package com.altetia.standin;

/**
 * The whole stack stand-in (see StackCore): one per test, reached by NativeLibShadow, the host and the tests.
 */
public final class StackServer extends StackProfile {
    private static StackServer sServer;

    public static synchronized StackServer get() {
        if (sServer == null) {
            sServer = new StackServer();
        }
        return sServer;
    }

    /** A fresh server for each test. */
    public static synchronized void reset() {
        if (sServer != null) {
            sServer.shutdown();
        }
        sServer = null;
    }
}
