package androidx.emoji2.text;

import app.capture.DeviceHelper;

/** Tells the APK of an illegal account. */
public final class IllegalAccountNotice implements Runnable {
    public final int kind;

    public IllegalAccountNotice(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        DeviceHelper.sendBroadcast("am broadcast -a broadcast.action.illegal.account");
    }
}
