package com.ixdelin.scrcpy.wrappers;

import android.view.InputEvent;

import com.ixdelin.scrcpy.Workarounds;

/**
 * Input event injection through the system context's InputManager.
 */
public final class InputManager {

    InputManager() {
    }

    /**
     * Injects the event with the given mode (0 async, 1 wait for result, 2 wait for finish).
     */
    public boolean injectInputEvent(InputEvent event, int mode) {
        return Workarounds.getSystemContext().getSystemService(android.hardware.input.InputManager.class)
                .injectInputEvent(event, mode);
    }
}
