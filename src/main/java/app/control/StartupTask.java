package app.control;

import androidx.appcompat.app.ShellOutput;

import app.capture.CommandRunner;
import com.lornevan.tcg.mobileserver.Main;
import app.account.AccountStatus;

import java.io.IOException;

public final class StartupTask implements Runnable {
    public final int mode;
    public final ControlReadThread owner;

    public StartupTask(ControlReadThread ownerThread, int type) {
        this.mode = type;
        this.owner = ownerThread;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean multiTouchEnabled = true;
        switch (this.mode) {
            case 0:
                try {
                    String cmd = "getprop persist.security.adbinput";
                    ShellOutput ret = CommandRunner.runShellCommands(new String[]{cmd}, false, true, 5000L);
                    multiTouchEnabled = true;
                    String output = ret.output;
                    if (output != null) {
                        multiTouchEnabled = output.trim().length() <= 0 || Integer.parseInt(output.trim()) == 1;
                    }
                    if (Main.DEBUG) {
                        this.owner.log.info(cmd + ": " + ret.toString() + " \nis_support " + multiTouchEnabled);
                    }
                } catch (Exception e) {
                    this.owner.log.error("getprop MultiTouch:", e);
                }
                try {
                    this.owner.server.sendJsonMessage(299, null, multiTouchEnabled ? 0 : 1);
                    return;
                } catch (IOException e2) {
                    this.owner.log.error("MultiTouch enable:", e2);
                    return;
                }
            case 1:
                int retry = 0;
                while (retry < 3 && this.owner.channel != null) {
                    try {
                        this.owner.server.apkListener.sendStatus();
                        return;
                    } catch (Exception e3) {
                        retry++;
                        if (retry == 3) {
                            this.owner.log.warn("send VIP status to TCA:", e3);
                            return;
                        }
                        try {
                            Thread.sleep(3000L);
                            if (!this.owner.server.isMainConnected()) {
                                return;
                            }
                        } catch (InterruptedException e4) {
                            return;
                        }
                    }
                }
                return;
            default:
                if (AccountStatus.vipAccount == null || AccountStatus.vipToken == null) {
                    this.owner.log.error("### calibrationStatus(): VIP information is null!");
                    AccountStatus.vipStatus = 1;
                    ControlReadThread.startIllegalAccount(this.owner, 1170, true);
                    return;
                } else if (AccountStatus.vipStatus == 1) {
                    ControlReadThread.startIllegalAccount(this.owner, 1170, true);
                    return;
                } else {
                    synchronized (this.owner.illegalLock) {
                        if (this.owner.illegalAccountThread != null) {
                            this.owner.illegalAccountThread.interrupt();
                            this.owner.illegalAccountThread = null;
                        }
                    }
                    return;
                }
        }
    }
}
