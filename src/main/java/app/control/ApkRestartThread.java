package app.control;

import app.monitor.AppManager;
import app.monitor.TaggedLogger;

public final class ApkRestartThread extends Thread {
    public final TaggedLogger log;
    public final boolean forceRestart;
    public final boolean allowKill;
    public final boolean sendBroadcast;
    public final ControlServer service;

    public ApkRestartThread(ControlServer service, boolean forceRestart) {
        this.log = new TaggedLogger("ThreadRunApk");
        this.forceRestart = forceRestart;
        allowKill = true;
        sendBroadcast = true;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            //check apk
            log.info("check if apk is need restart.");
            if (this.service.apkConnection != null && AppManager.isApkInstalled() && !AppManager.isApkRunning()) {
                AppManager.restartApk(forceRestart, allowKill);
            } else if (sendBroadcast) {
                log.info("send broadcast to apk and wait apk socket connect.");
                AppManager.sendBroadcastToApk("am broadcast -a broadcast.action.connect.mobileserver");
            }
        } catch (Exception e) {
            log.errorWithCause(":", e);
        }
    }
}
