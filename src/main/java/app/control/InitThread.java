package app.control;

import app.monitor.CommandExecutor;
import app.monitor.TaggedLogger;

public final class InitThread extends Thread {
    // 0: initialize environment, otherwise verify the projection client
    public final int mode;
    // logger when initializing, projection server when verifying
    public final Object target;

    public InitThread() {
        this.mode = 0;
        this.target = new TaggedLogger("ThreadInitializeEnvironment");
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
                TaggedLogger log = (TaggedLogger) this.target;
                log.info("run.");
                //initialize environment
                try {
                    CommandExecutor.execute("pm grant com.lornevan.tcg android.permission.PACKAGE_USAGE_STATS", 3000L);
                } catch (Exception ex) {
                    log.errorWithCause("pm", ex);
                }
                try {
                    String output = (String) CommandExecutor.execute("grep", 3000L).output;
                    if (null != output && output.toLowerCase().contains("permission denied"))
                        EnvironmentState.getInstance().permissionDenied = true;
                } catch (Exception ex) {
                    log.errorWithCause("grep", ex);
                }
                return;
            }
            default: {
                // close the client if the handshake is not done within 1s
                ProjectionServerThread server = (ProjectionServerThread) this.target;
                server.log.info("Thread verification illegal connection start.");
                try {
                    Thread.sleep(1000L);
                    server.log.info("illegal connection status: " + !server.handshaked);
                    if (!server.handshaked) {
                        server.log.error("illegal connection request and close it.");
                        server.closeClient();
                    }
                } catch (InterruptedException ex) {
                    server.log.infoWithCause("Thread verification illegal connection:", ex);
                }
                return;
            }
        }
    }
}
