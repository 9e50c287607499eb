package app.control;

import android.os.Build;

import app.capture.CommandRunner;
import app.capture.DataUtil;
import app.capture.Log4jLogger;

import com.lornevan.tcg.mobileserver.Main;

import inputevent.EventRecord;

import java.util.HashMap;

import org.json.JSONObject;

public final class ApkInstallChecker extends Thread {

    public static final HashMap pendingInstalls = new HashMap();

    public Log4jLogger log;
    public ControlServer replyChannel;
    public ApkCommThread apkChannel;
    public EventRecord installTask;
    public boolean loopCheck;

    public static void addPendingInstall(EventRecord record) {
        synchronized(pendingInstalls) {
            pendingInstalls.put(record.text, record);
        }
    }

    public static EventRecord getRequestInfo(String pkg) {
        synchronized(pendingInstalls) {
            return pkg != null ? (EventRecord) pendingInstalls.get(pkg) : null;
        }
    }

    public static void clearRequest(String pkg) {
        synchronized(pendingInstalls) {
            if(pkg != null) {
                pendingInstalls.remove(pkg);
            }

        }
    }

    public static boolean isApkInstalled(EventRecord record) {
        String[] lines=null;
        String quotedPkg = shellQuote(record.text);
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1)
            lines = CommandRunner.runShell("dumpsys package " + quotedPkg + " | toybox grep versionCode" , 5000L).lines;
        else
            lines = CommandRunner.runShell("dumpsys package " + quotedPkg + " | grep versionCode" , 5000L).lines;

        boolean installed = false;
        if(record != null && lines != null) {
            if(joinWithSpaces(lines).contains("versionCode=")) {
                String[] tokens = DataUtil.splitString(joinWithSpaces(lines), " ");

                for(String token : tokens) {
                    if(token.contains("versionCode")) {
                        // token has the form "versionCode=<code>"
                        String[] pair = DataUtil.splitString(token.trim(), "=");
                        installed = pair[1].equals("" + record.timestamp);
                        break;
                    }
                }
            }
        }

        return installed;
    }

    private static String shellQuote(String value) {
        if(value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static String joinWithSpaces(String[] parts) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < parts.length; ++i) {
            buffer.append(" ");
            buffer.append(parts[i]);
        }

        return buffer.toString();
    }

    @Override
    public final void run() {
        boolean loopCheck = this.loopCheck;
        this.log.info("run. loopCheck " + loopCheck);
        if(loopCheck) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return;
            }

            while(getRequestInfo(this.installTask.text) != null) {
                try {
                    if(Main.DEBUG) {
                        this.log.info(this.installTask.text + " check times " + this.installTask.count);
                    }

                    if(this.installTask.count >= 60) {
                        break;
                    }

                    if(isApkInstalled(this.installTask)) {
                        this.log.info(this.installTask.text + " installed.");
                        JSONObject result = new JSONObject();
                        result.put("result", true);
                        result.put("message", "");
                        result.put("apkFilePath", this.installTask.label);
                        result.put("packageName", this.installTask.text);
                        this.apkChannel.sendMessage(133, result.toString(), 0);
                        this.replyChannel.sendJsonMessage(1140, result.toString(), 0);
                        clearRequest(this.installTask.text);
                        break;
                    }

                    Thread.sleep(3000L);
                    if(getRequestInfo(this.installTask.text) == null) {
                        break;
                    }

                    this.installTask.count++;
                } catch (Exception ex) {
                    this.log.error("checkApkInstall:", ex);
                    break;
                }
            }
        }
        // A single check, or the last answer of a loop that ended with the request still pending.
        if(!loopCheck || getRequestInfo(this.installTask.text) != null) {
            boolean installed;
            try {
                installed = isApkInstalled(this.installTask);
            } catch (Exception ex) {
                this.log.error("checkApkInstall:", ex);
                installed = false;
            }

            try {
                JSONObject result = new JSONObject();
                result.put("result", installed);
                result.put("message", "");
                result.put("apkFilePath", this.installTask.label);
                result.put("packageName", this.installTask.text);
                clearRequest(this.installTask.text);
                this.apkChannel.sendMessage(133, result.toString(), 0);
                this.replyChannel.sendJsonMessage(1140, result.toString(), 0);
            } catch (Exception ex) {
                this.log.error("###:", ex);
            }
        }

        this.log.info("exit");
    }
}
