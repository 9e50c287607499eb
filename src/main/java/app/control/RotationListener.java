package app.control;

import android.view.IRotationWatcher;

import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.IOException;

public final class RotationListener extends IRotationWatcher.Stub {
	public final ProtocolReceiver owner;
	public RotationListener(ProtocolReceiver owner) {
		this.owner = owner;
	}

	@Override
	public final void onRotationChanged(int rotation) {
		ProtocolReceiver p = owner;
		p.log.info("rotation change： " + rotation);
		try {
			p.sendDisplayInfo(ServiceManager.getDisplayManager().getDisplayInfo(0));
		} catch (IOException e) {
			p.log.errorWithCause("send orientation:", e);
		}
	}
}
