package app.control;

import app.capture.DeviceHelper;
import protocol.ControlMessage;
import com.lornevan.tcg.mobileserver.Main;
import app.account.AccountStatus;

public final class IllegalAccountThread extends Thread {
    public final int command;
    public final boolean delayed;
    public final ControlReadThread owner;

    public IllegalAccountThread(ControlReadThread owner, int command, boolean needToCheck) {
        this.owner = owner;
        this.command = command;
        this.delayed = needToCheck;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        if (this.delayed) {
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                return;
            }
            if (Main.DEBUG) {
                this.owner.log.info("get mobile Vip status after 10 second: " + AccountStatus.vipStatus);
            }
            if (AccountStatus.vipStatus != 1) {
                return;
            }
        }
        try {
            this.owner.log.error("### send Illegal Account.");
            ControlMessage illegalCommandMsg = new ControlMessage(null, this.command, -1);
            this.owner.server.sendToMainClient(illegalCommandMsg);
        } catch (Exception e2) {
            this.owner.log.error("Illegal Account(1):", e2);
        }
        try {
            Thread.sleep(10000L);
            if (AccountStatus.vipStatus != 1) {
                return;
            }
            this.owner.log.info("# Illegal Account and close connection.");
            this.owner.server.closeControlSocket();
            DeviceHelper.sendBroadcast("am broadcast -a broadcast.action.illegal.account");
        } catch (Exception e3) {
            this.owner.log.error("Illegal Account(2):", e3);
        }
    }
}
