package app.control;

import com.lornevan.tcg.mobileserver.Main;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        Main.mLog4j.error("### uncaught exception:", e);
    }
}
