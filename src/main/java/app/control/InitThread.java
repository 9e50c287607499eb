package app.control;

import app.capture.CommandRunner;
import app.capture.Log4jLogger;

public final class InitThread extends Thread {
    // 0: initialize environment, otherwise verify the projection client
    public final int mode;
    // logger when initializing, projection server when verifying
    public final Object target;

    public InitThread() {
        this.mode = 0;
        this.target = new Log4jLogger("ThreadInitializeEnvironment");
    }

    public InitThread(ProjectionServerThread server) {
        this.mode = 1;
        this.target = server;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                super.run();
                Log4jLogger log = (Log4jLogger) this.target;
                log.info("run.");
                //initialize environment
                try {
                    CommandRunner.runShell("pm grant com.lornevan.tcg android.permission.PACKAGE_USAGE_STATS", 3000L);
                } catch (Exception ex) {
                    log.error("pm", ex);
                }
                try {
                    String output = CommandRunner.runShell("grep", 3000L).output;
                    if (null != output && output.toLowerCase().contains("permission denied"))
                        AppState.getInstance().permissionDenied = true;
                } catch (Exception ex) {
                    log.error("grep", ex);
                }
                return;
            }
            default: {
                // close the client if the handshake is not done within 1s
                ProjectionServerThread server = (ProjectionServerThread) this.target;
                server.logger.info("Thread verification illegal connection start.");
                try {
                    Thread.sleep(1000L);
                    server.logger.info("illegal connection status: " + !server.connected);
                    if (!server.connected) {
                        server.logger.error("illegal connection request and close it.");
                        server.closeClient();
                    }
                } catch (InterruptedException ex) {
                    server.logger.info("Thread verification illegal connection:", ex);
                }
                return;
            }
        }
    }
}
