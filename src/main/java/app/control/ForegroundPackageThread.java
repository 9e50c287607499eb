package app.control;

import androidx.appcompat.app.AnswerHolder;

import app.capture.DeviceHelper;
import app.capture.Log4jLogger;

import com.lornevan.tcg.mobileserver.Main;

import org.json.JSONObject;

public final class ForegroundPackageThread extends Thread {
    public static ForegroundPackageThread instance;
    public final ControlServer service;
    public final ApkCommThread transport;
    public final Log4jLogger log = new Log4jLogger("ThreadSendRunningPackageName");

    public final AnswerHolder response;

    public final byte[] lock = new byte[]{0};

    public ForegroundPackageThread(ControlServer service, ApkCommThread transport) {
        this.service = service;
        this.transport = transport;
        this.response = new AnswerHolder(20, false);
    }

    public final void wakeUp() {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public final void run() {
        super.run();
        log.info("run.");

        boolean first = true;
        while (true) {
            JSONObject pkgInfo = null;
            if (!first)
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            else
                first = false;

            // 判断client的连接是否断开
            if (transport != null && transport.isMainConnected()) {
                // ask the app first, fall back to the command
                try {
                    synchronized (response) {
                        response.answer = null;
                        transport.sendMessage(131, null, 0);
                        response.wait(1000L);
                        pkgInfo = (JSONObject) response.answer;

                        if (Main.DEBUG && (pkgInfo == null || pkgInfo.getString("package_name").equals("NULL"))) {
                            this.log.info("get foreground package name failed from APP API, so using command to get package name.");
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            boolean useCommand = true;
            if (pkgInfo != null) {
                try {
                    useCommand = pkgInfo.getString("package_name").equals("NULL");
                } catch (Exception ex) {
                    useCommand = false;
                    this.log.error("getForegroundAppPackageName:", ex);
                }
            }

            if (useCommand) {
                try {
                    final String packageName = DeviceHelper.getForegroundPackage(10000,
                            AppState.getInstance().permissionDenied);

                    pkgInfo = new JSONObject();
                    if (packageName == null) {
                        pkgInfo.put("package_name", "NULL");
                    } else {
                        pkgInfo.put("package_name", packageName);
                    }
                    pkgInfo.put("app_name", "NULL");
                } catch (Exception ex) {
                    this.log.error("getForegroundAppPackageName:", ex);
                }
            }

            if (Main.DEBUG) {
                this.log.info("get foreground package name: " + pkgInfo);
            }

            // send to console
            if (pkgInfo != null)
                try {
                    service.sendJsonMessage(1068, pkgInfo.toString(), 0);
                } catch (Exception ex) {
                    this.log.error("send package info:", ex);
                }
        }
    }


}
