package com.ixdelin.scrcpy.video;

import android.hardware.display.DisplayManager;

import projection.DisplayRotationListener;

/** A display listener by kind: 2 for the projection, 4 for the MA link; a change of display 0 goes to its owner. */
public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final int kind;
    public final Object owner;

    public DisplayChangeListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId == 0) {
            DisplayRotationListener.displayChanged(owner);
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
