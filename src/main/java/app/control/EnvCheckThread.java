package app.control;

import app.capture.CommandRunner;
import app.capture.Log4jLogger;

public final class EnvCheckThread extends Thread {

    public final Object target;
    public final int mode;

    /**
     * Initialize device
     */
    public EnvCheckThread() {
        mode = 0;
        target = new Log4jLogger("ThreadInitializeEnvironment");
    }

    /**
     * Check illegal connection
     */
    public EnvCheckThread(ProjectionServerThread srv) {
        mode = 1;
        target = srv;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                super.run();
                Log4jLogger logger = (Log4jLogger) target;
                logger.info("run.");

                // grant the usage stats permission
                try {
                    CommandRunner.runShell("pm grant com.lornevan.tcg android.permission.PACKAGE_USAGE_STATS", 3000L);
                } catch (Exception e) {
                    logger.error("pm", e);
                }

                try {
                    String res = CommandRunner.runShell("grep", 3000L).output;
                    if (res != null) {
                        if (res.toLowerCase().contains("permission denied")) {
                            // permission denied
                            AppState.getInstance().permissionDenied = true;
                        }
                    }
                } catch (Exception e) {
                    logger.error("grep", e);
                }
                return;
            }
            default: {
                ProjectionServerThread srv = (ProjectionServerThread) target;
                srv.logger.info("Thread verification illegal connection start.");

                try {
                    Thread.sleep(1000L);
                    srv.logger.info("illegal connection status: " + !srv.connected);
                    if (!srv.connected) {
                        srv.logger.error("illegal connection request and close it.");
                        srv.closeClient();
                    }
                } catch (InterruptedException e) {
                    srv.logger.info("Thread verification illegal connection:", e);
                }
                return;
            }
        }
    }
}
