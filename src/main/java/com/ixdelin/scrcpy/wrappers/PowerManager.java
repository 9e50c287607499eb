package com.ixdelin.scrcpy.wrappers;

import com.ixdelin.scrcpy.Workarounds;

/**
 * Screen state through the system context's PowerManager.
 */
public final class PowerManager {

    PowerManager() {
    }

    /**
     * Whether the device is interactive; the display id is not used.
     */
    public boolean isScreenOn(int displayId) {
        return Workarounds.getSystemContext().getSystemService(android.os.PowerManager.class).isInteractive();
    }
}
