package app.control;

import android.util.Log;

import app.capture.DeviceHelper;
import app.capture.Log4jLogger;

import com.lornevan.tcg.mobileserver.Main;

import org.apache.log4j.Category;

public final class RunApkThread extends Thread {

    public final Log4jLogger logger;
    public boolean exitRequested;
    public boolean restartEnabled;
    public boolean allowStartActivity;
    public boolean hide;
    public boolean apkInstalled;
    public long lastCheckTime;
    public final byte[] waitLock;

    public RunApkThread() {
        logger = new Log4jLogger("ThreadRunApk");
        restartEnabled = false;
        allowStartActivity = false;
        hide = false;
        exitRequested = false;
        waitLock = new byte[1];

        setName("ThreadRunApk");
        allowStartActivity = false;
        hide = true;
        restartEnabled = true;
    }

    @Override
    public final void run() {

        try {
            apkInstalled = DeviceHelper.isPackageInstalled("com.lornevan.tcg", 10000L);
            lastCheckTime = System.currentTimeMillis();
        } catch (Exception e) {
        }

        while (true) {
            if (exitRequested)
                break;

            synchronized (waitLock) {
                try {
                    waitLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            try {
                long now = System.currentTimeMillis();
                if (now - lastCheckTime < 180000L) {
                    continue;
                }
                if (Main.DEBUG) {
                    Category category = logger.logger;
                    if (category == null) {
                        Log.d(logger.tag, "check if apk is need restart.");
                    } else {
                        category.debug("check if apk is need restart.");
                    }
                }

                lastCheckTime = now;
                apkInstalled = DeviceHelper.isPackageInstalled("com.lornevan.tcg", 10000L);
                if (apkInstalled) {
                    boolean runAppSuccess = DeviceHelper.isApkRunning();
                    if (!runAppSuccess) {
                        DeviceHelper.restartApk(allowStartActivity, hide);
                    } else if (restartEnabled) {
                        if (Main.DEBUG) {
                            Category category = logger.logger;
                            if (category == null) {
                                Log.d(logger.tag, "send broadcast to apk and wait apk socket connect.");
                            } else {
                                category.debug("send broadcast to apk and wait apk socket connect.");
                            }
                        }
                        DeviceHelper.sendBroadcast("am broadcast -a broadcast.action.connect.mobileserver");
                    }
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    break;
                }
                if (Main.DEBUG) logger.error("run apk:", e);
            }
        }

        exitRequested = true;
        logger.info(getName() + ": exit.");
    }

}
