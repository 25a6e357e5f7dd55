/*
 * Discards every log call: each method has an empty body, so tags and messages passed in from the
 * other utilities are never written anywhere.
 */
package com.altetia.util;

public class Log {

    public static synchronized void i(final String tag, final String msg) {
    }

    public static synchronized void d(final String tag, final String msg) {
    }

    public static synchronized void v(final String tag, final String msg) {
    }

    public static synchronized void e(final String tag, final String msg) {
    }

    public static synchronized void w(final String tag, final String msg) {
    }
}
