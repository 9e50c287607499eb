package com.ixdelin.scrcpy.video;

/**
 * Chooses how display changes are watched.
 */
public final class DisplaySizeMonitor {

    // true: watch through a DisplayManager display listener, not the window manager's display-window listener.
    public static final boolean USE_DEFAULT_METHOD = true;

    private DisplaySizeMonitor() {
    }
}
