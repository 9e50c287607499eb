/*
 * Turns the window manager's configuration changes on display 0 into a call on the owner, chosen
 * by the owner's runtime type: an MaServerThread is sent the current display info, and any other
 * owner is cast to ProjectionServer and given the current rotation. Every other callback of the
 * listener interface does nothing.
 */
package projection;

import android.content.res.Configuration;
import android.graphics.Rect;

import app.control.MaServerThread;

import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.util.List;

/**
 * Hears the window manager's display changes; on display 0 it tells its owner: kind 0 the
 * projection (new rotation), kind 1 the MA link (385 with the display's size and rotation).
 */
public final class DisplayRotationListener extends android.view.IDisplayWindowListener.Stub {
    public final int kind;
    public final Object owner;

    public DisplayRotationListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Static, so it can be called with an owner directly; display 0's info is read fresh on each
     * call. Only the MA path catches errors; on the projection path an exception reaches the
     * caller.
     */
    public static void displayChanged(Object owner) {
        if (owner instanceof MaServerThread) {
            MaServerThread ma = (MaServerThread) owner;
            try {
                ma.sendDisplayInfo(ServiceManager.getDisplayManager().getDisplayInfo(0));
            } catch (Exception e) {
                ma.log.error("send display info:", e);
            }
        } else {
            ((ProjectionServer) owner).onRotationChanged(ServiceManager.getDisplayManager().getDisplayInfo(0).getRotation());
        }
    }

    @Override
    public void onDisplayConfigurationChanged(int displayId, Configuration newConfig) {
        // Changes of any display other than 0 are ignored.
        if (displayId == 0) {
            displayChanged(owner);
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onFixedRotationStarted(int displayId, int newRotation) {
    }

    @Override
    public void onFixedRotationFinished(int displayId) {
    }

    @Override
    public void onKeepClearAreasChanged(int displayId, List<Rect> restricted, List<Rect> unrestricted) {
    }
}
