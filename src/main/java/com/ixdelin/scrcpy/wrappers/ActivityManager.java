package com.ixdelin.scrcpy.wrappers;

import android.content.Intent;
import android.os.UserHandle;

import com.ixdelin.scrcpy.util.Ln;

/**
 * Starts activities and stops packages through the activity manager service, as the shell.
 */
public final class ActivityManager {

    private static final String SHELL_PACKAGE = "com.android.shell";

    ActivityManager() {
    }

    public void startActivity(Intent intent) {
        try {
            android.app.ActivityManager.getService().startActivity(null, SHELL_PACKAGE, intent, null, null, null,
                    0, 0, null, null);
        } catch (Exception e) {
            Ln.e("Could not start activity", e);
        }
    }

    public void forceStopPackage(String packageName) {
        try {
            android.app.ActivityManager.getService().forceStopPackage(packageName, UserHandle.USER_CURRENT);
        } catch (Exception e) {
            Ln.e("Could not force-stop package " + packageName, e);
        }
    }
}
