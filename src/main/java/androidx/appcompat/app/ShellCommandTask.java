package androidx.appcompat.app;

import app.capture.CommandRunner;
import app.control.ApkCommThread;
import app.control.SocketWorker;
import protocol.ControlMessage;

import org.json.JSONObject;

/**
 * Runs the shell command of the APK's request 123 ("cmd"; "sync" waits for its output) and
 * answers with 124: the request's JSON with "result", the output when sync.
 */
public final class ShellCommandTask implements Runnable {
    public final SocketWorker worker;
    public final JSONObject json;
    public final ControlMessage request;

    public ShellCommandTask(SocketWorker worker, JSONObject json, ControlMessage request, int kind) {
        this.worker = worker;
        this.json = json;
        this.request = request;
    }

    @Override
    public void run() {
        ApkCommThread apk = (ApkCommThread) worker.controller;
        try {
            String command = json.getString("cmd");
            if (json.getBoolean("sync")) {
                json.put("result", CommandRunner.runShell(command, 10000L).output);
            } else {
                CommandRunner.runShellAsync(command, false);
            }
            apk.sendMessage(request.command + 1, json.toString(), 0);
        } catch (Exception e) {
            apk.log.error("exe cmd " + json + ":", e);
        }
    }
}
