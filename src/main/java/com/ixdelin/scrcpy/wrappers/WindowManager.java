package com.ixdelin.scrcpy.wrappers;

import android.view.IDisplayWindowListener;
import android.view.WindowManagerGlobal;

import com.ixdelin.scrcpy.util.Ln;

/**
 * Display-window listeners on the window manager service.
 */
public final class WindowManager {

    WindowManager() {
    }

    /**
     * Registers the listener; returns the ids of the displays present (non-null), or null on failure.
     */
    public Object registerDisplayWindowListener(IDisplayWindowListener listener) {
        try {
            int[] displayIds = WindowManagerGlobal.getWindowManagerService().registerDisplayWindowListener(listener);
            return displayIds != null ? displayIds : new int[0];
        } catch (Exception e) {
            Ln.e("Could not register display window listener", e);
            return null;
        }
    }

    public void unregisterDisplayWindowListener(IDisplayWindowListener listener) {
        try {
            WindowManagerGlobal.getWindowManagerService().unregisterDisplayWindowListener(listener);
        } catch (Exception e) {
            Ln.e("Could not unregister display window listener", e);
        }
    }
}
