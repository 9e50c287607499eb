package app.control;

import app.capture.DeviceHelper;
import app.capture.Log4jLogger;

public final class ApkRestartThread extends Thread {
    public final Log4jLogger log;
    public final boolean allowStartActivity;
    public final boolean hide;
    public final boolean sendBroadcast;
    public final ControlServer service;

    public ApkRestartThread(ControlServer service, boolean allowStartActivity) {
        this.log = new Log4jLogger("ThreadRunApk");
        this.allowStartActivity = allowStartActivity;
        hide = true;
        sendBroadcast = true;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            //check apk
            log.info("check if apk is need restart.");
            if (this.service.apkListener != null && DeviceHelper.isPackageInstalled("com.lornevan.tcg", 10000L) && !DeviceHelper.isApkRunning()) {
                DeviceHelper.restartApk(allowStartActivity, hide);
            } else if (sendBroadcast) {
                log.info("send broadcast to apk and wait apk socket connect.");
                DeviceHelper.sendBroadcast("am broadcast -a broadcast.action.connect.mobileserver");
            }
        } catch (Exception e) {
            log.error(":", e);
        }
    }
}
