package androidx.activity;

import app.capture.DeviceHelper;
import app.control.ApkCommThread;
import app.control.SocketWorker;

/** Brings the APK back after its link broke: kind 12 for the APK's SocketWorker, any other for the ApkCommThread. */
public class ApkRestartTask implements Runnable {
    public final int kind;
    public final Object owner;

    public ApkRestartTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        ApkCommThread apk = (ApkCommThread) (kind == 12 ? ((SocketWorker) owner).controller : owner);
        try {
            if (!apk.stopped && !apk.isMainConnected()) {
                apk.log.info("restart apk after its link broke.");
                DeviceHelper.restartApk(true, true);
            }
        } catch (Exception e) {
            apk.log.error("restart apk:", e);
        }
    }
}
