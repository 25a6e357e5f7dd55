package com.altetia.standin;

import com.altetia.NativeLib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the VPHONE stack (libvp) and the VPHO server behind it: a small in-process server that keeps the
 * state the app asks about and calls the app back through NativeLib's entry points from its own thread, never from
 * inside the call that caused the callback.
 */
public class StackServer {
    private static StackServer sServer = new StackServer();

    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "libvp stand-in");
        thread.setDaemon(true);
        return thread;
    });

    /** The account logged on, or null. */
    volatile String loggedOn = null;

    public static StackServer get() {
        return sServer;
    }

    /** A fresh server for each test. */
    public static void reset() {
        sServer.callbacks.shutdownNow();
        sServer = new StackServer();
    }

    /** Calls NativeLib.svpNotifyRoutine(0, msg, pcall, param) later, from the stand-in's thread. */
    void notifyApp(long msg, long pcall, long param) {
        callbacks.execute(() -> NativeLib.svpNotifyRoutine(0, msg, pcall, param));
    }

    boolean isLoggedOn() {
        return loggedOn != null;
    }
}
