package com.ixdelin.scrcpy.wrappers;

import android.hardware.display.DisplayManager.DisplayListener;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.view.Surface;

import com.ixdelin.scrcpy.Workarounds;
import com.ixdelin.scrcpy.device.DisplayInfo;
import com.ixdelin.scrcpy.device.Size;
import com.ixdelin.scrcpy.util.Ln;

/**
 * Display information, virtual displays and display listeners through the framework's display manager.
 */
public final class DisplayManager {

    /**
     * A registered display listener, to give back to unregisterDisplayListener.
     */
    public static final class DisplayListenerHandle {

        private final DisplayListener listener;

        private DisplayListenerHandle(DisplayListener listener) {
            this.listener = listener;
        }
    }

    DisplayManager() {
    }

    public DisplayInfo getDisplayInfo(int displayId) {
        android.view.DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(displayId);
        return new DisplayInfo(new Size(info.logicalWidth, info.logicalHeight), info.rotation, info.layerStack);
    }

    /**
     * Creates a public auto-mirror virtual display; the public API only mirrors the default display, so
     * displayIdToMirror is not used.
     */
    public VirtualDisplay createVirtualDisplay(String name, int width, int height, int displayIdToMirror,
            Surface surface) {
        int densityDpi = Workarounds.getSystemContext().getResources().getDisplayMetrics().densityDpi;
        int flags = android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                | android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        return getManager().createVirtualDisplay(name, width, height, densityDpi, surface, flags);
    }

    /**
     * Registers the listener on the handler's thread; returns null on failure.
     */
    public DisplayListenerHandle registerDisplayListener(DisplayListener listener, Handler handler) {
        try {
            getManager().registerDisplayListener(listener, handler);
            return new DisplayListenerHandle(listener);
        } catch (Exception e) {
            Ln.e("Could not register display listener", e);
            return null;
        }
    }

    public void unregisterDisplayListener(DisplayListenerHandle handle) {
        getManager().unregisterDisplayListener(handle.listener);
    }

    private static android.hardware.display.DisplayManager getManager() {
        return Workarounds.getSystemContext().getSystemService(android.hardware.display.DisplayManager.class);
    }
}
