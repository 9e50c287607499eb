package com.ixdelin.scrcpy.device;

import android.os.IBinder;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.wrappers.InputManager;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

/**
 * Device actions: the physical display's power and key presses.
 */
public final class Device {

    private static final int POWER_MODE_OFF = 0;
    private static final int POWER_MODE_NORMAL = 2;

    private Device() {
    }

    /**
     * Turns the physical display on or off; where SurfaceControl cannot, presses POWER if the screen
     * state differs. Returns whether it succeeded.
     */
    public static boolean setDisplayPower(int displayId, boolean on) {
        try {
            Class<?> surfaceControl = android.view.SurfaceControl.class;
            IBinder token = (IBinder) surfaceControl.getMethod("getInternalDisplayToken").invoke(null);
            surfaceControl.getMethod("setDisplayPowerMode", IBinder.class, int.class)
                    .invoke(null, token, on ? POWER_MODE_NORMAL : POWER_MODE_OFF);
            return true;
        } catch (ReflectiveOperationException e) {
            Ln.e("Could not set display power through SurfaceControl: " + e);
        }
        if (ServiceManager.getPowerManager().isScreenOn(displayId) == on) {
            return true;
        }
        return pressReleaseKeycode(KeyEvent.KEYCODE_POWER, displayId, 0);
    }

    /**
     * Injects a key down then up on the display; returns whether both were injected.
     */
    public static boolean pressReleaseKeycode(int keyCode, int displayId, int injectMode) {
        InputManager inputManager = ServiceManager.getInputManager();
        long now = SystemClock.uptimeMillis();
        boolean down = inputManager.injectInputEvent(keyEvent(now, KeyEvent.ACTION_DOWN, keyCode, displayId),
                injectMode);
        boolean up = inputManager.injectInputEvent(keyEvent(now, KeyEvent.ACTION_UP, keyCode, displayId),
                injectMode);
        return down && up;
    }

    private static KeyEvent keyEvent(long time, int action, int keyCode, int displayId) {
        KeyEvent event = new KeyEvent(time, time, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
        event.setDisplayId(displayId);
        return event;
    }
}
