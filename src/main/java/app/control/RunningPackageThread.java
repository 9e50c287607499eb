package app.control;

import androidx.appcompat.app.AnswerHolder;

import app.capture.DeviceHelper;
import app.capture.Log4jLogger;

import com.lornevan.tcg.mobileserver.Main;

import org.json.JSONObject;

public final class RunningPackageThread extends Thread {
    public static RunningPackageThread instance;
    public final ControlServer messenger;
    public final ApkCommThread sender;
    public final AnswerHolder responseBox;
    public final Log4jLogger logger;
    public final byte[] waitLock;

    public RunningPackageThread(ControlServer messenger, ApkCommThread sender) {
        logger = new Log4jLogger("ThreadSendRunningPackageName");
        waitLock = new byte[1];

        this.messenger = messenger;
        this.sender = sender;
        responseBox = new AnswerHolder(20, false);
    }

    public final void wakeUp() {
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public final void run() {
        super.run();

        logger.info("run.");
        boolean firstRun = true;
        while (true) {
            if (firstRun) {
                firstRun = false;
            } else {
                synchronized (waitLock) {
                    try {
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            JSONObject foregroundPackage = null;
            try {
                // ask the app for the foreground package first
                if (sender != null && sender.isMainConnected()) {
                    try {
                        synchronized (responseBox) {
                            responseBox.answer = null;
                            sender.sendMessage(131, null, 0);
                            responseBox.wait(1000L);

                            foregroundPackage = (JSONObject) responseBox.answer;
                            if (Main.DEBUG) {
                                if (foregroundPackage == null) {
                                    logger.info("get foreground package name failed from APP API, so using command to get package name.");
                                } else if (foregroundPackage.getString("package_name").equals("NULL")) {
                                    logger.info("get foreground package name failed from APP API, so using command to get package name.");
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // check again
                if (foregroundPackage == null || foregroundPackage.getString("package_name").equals("NULL")) {
                    String packageName = DeviceHelper.getForegroundPackage(10000,
                            AppState.getInstance().permissionDenied);
                    foregroundPackage = new JSONObject();
                    if (packageName == null) {
                        foregroundPackage.put("package_name", "NULL");
                    } else {
                        foregroundPackage.put("package_name", packageName);
                    }
                    foregroundPackage.put("app_name", "NULL");
                }

            } catch (Exception e) {
                logger.error("getForegroundAppPackageName:", e);
            }
            if (Main.DEBUG) {
                logger.info("get foreground package name: " + foregroundPackage);
            }
            if (foregroundPackage != null) {
                try {
                    messenger.sendJsonMessage(1068, foregroundPackage.toString(), 0);
                } catch (Exception e) {
                    logger.error("send package info:", e);
                }
            }
        }
    }

}
