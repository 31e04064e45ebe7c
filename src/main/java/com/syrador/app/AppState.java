/*
 * Keeps one static boolean flag that any thread can set and read without locking.
 */
package com.syrador.app;

/** Tracks whether the activity is visible. */
public final class AppState {
    /**
     * Volatile makes each write visible to later reads on other threads; starts false.
     */
    private static volatile boolean foreground = false;

    private AppState() {}

    public static void setForeground(boolean value) {
        foreground = value;
    }

    public static boolean isForeground() {
        return foreground;
    }
}
