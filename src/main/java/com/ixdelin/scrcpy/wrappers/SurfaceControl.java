package com.ixdelin.scrcpy.wrappers;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;

/**
 * The hidden static display methods of android.view.SurfaceControl, called by reflection.
 */
public final class SurfaceControl {

    private static final Class<?> CLASS = android.view.SurfaceControl.class;

    private SurfaceControl() {
    }

    /**
     * Throws NoSuchMethodException where the device has no SurfaceControl.createDisplay (as on SDK 35).
     */
    public static IBinder createDisplay(String name, boolean secure)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (IBinder) CLASS.getMethod("createDisplay", String.class, boolean.class).invoke(null, name, secure);
    }

    public static void openTransaction() {
        call("openTransaction", new Class<?>[0]);
    }

    public static void closeTransaction() {
        call("closeTransaction", new Class<?>[0]);
    }

    public static void setDisplaySurface(IBinder displayToken, Surface surface) {
        call("setDisplaySurface", new Class<?>[] {IBinder.class, Surface.class}, displayToken, surface);
    }

    public static void setDisplayProjection(IBinder displayToken, int orientation, Rect layerStackRect,
            Rect displayRect) {
        call("setDisplayProjection", new Class<?>[] {IBinder.class, int.class, Rect.class, Rect.class},
                displayToken, orientation, layerStackRect, displayRect);
    }

    public static void setDisplayLayerStack(IBinder displayToken, int layerStack) {
        call("setDisplayLayerStack", new Class<?>[] {IBinder.class, int.class}, displayToken, layerStack);
    }

    public static void destroyDisplay(IBinder displayToken) {
        call("destroyDisplay", new Class<?>[] {IBinder.class}, displayToken);
    }

    private static void call(String name, Class<?>[] parameterTypes, Object... args) {
        try {
            CLASS.getMethod(name, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("SurfaceControl." + name + " failed", e);
        }
    }
}
