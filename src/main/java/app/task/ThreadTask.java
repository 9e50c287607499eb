package app.task;

import app.audio.MessageQueueThread;
import app.control.ControlReadThread;

/** Kind 13: turns the screen on through the APK link before a PC request is passed on to the APK. */
public final class ThreadTask implements Runnable {
    public final int kind;
    public final MessageQueueThread handler;

    public ThreadTask(int kind, MessageQueueThread handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void run() {
        ((ControlReadThread) handler.owner).server.apkListener.turnOnScreen();
    }
}
