package com.ixdelin.scrcpy.wrappers;

/**
 * Gives the single instance of each framework service wrapper, created on first use.
 */
public final class ServiceManager {

    private static DisplayManager displayManager;
    private static WindowManager windowManager;
    private static PowerManager powerManager;
    private static InputManager inputManager;
    private static ActivityManager activityManager;

    private ServiceManager() {
    }

    public static synchronized DisplayManager getDisplayManager() {
        if (displayManager == null) {
            displayManager = new DisplayManager();
        }
        return displayManager;
    }

    public static synchronized WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = new WindowManager();
        }
        return windowManager;
    }

    public static synchronized PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = new PowerManager();
        }
        return powerManager;
    }

    public static synchronized InputManager getInputManager() {
        if (inputManager == null) {
            inputManager = new InputManager();
        }
        return inputManager;
    }

    public static synchronized ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager = new ActivityManager();
        }
        return activityManager;
    }
}
