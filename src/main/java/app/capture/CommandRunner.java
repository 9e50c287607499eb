package app.capture;

import androidx.appcompat.app.ShellOutput;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Runs device shell commands through sh, or su where root is asked, with a time limit. */
public abstract class CommandRunner {

    public static ShellOutput runShell(String command, long timeout) {
        return runShellCommands(new String[]{command}, false, true, timeout);
    }

    /**
     * Writes the commands to the shell's input and waits up to timeout ms for it to end; a
     * TimeoutException is thrown (undeclared) when it does not.
     */
    @SneakyThrows
    public static ShellOutput runShellCommands(String[] commands, boolean root, boolean readOutput, long timeout) {
        Process process = new ProcessBuilder(root ? "su" : "sh").redirectErrorStream(true).start();
        try {
            Future<String> output = TaskExecutor.executor.submit(() -> readAll(process.getInputStream()));
            try (OutputStream input = process.getOutputStream()) {
                for (String command : commands) {
                    input.write((command + "\n").getBytes());
                }
            }
            TaskExecutor.executor.submit(new ProcessWaiter(process)).get(timeout, TimeUnit.MILLISECONDS);
            return new ShellOutput(readOutput ? output.get(timeout, TimeUnit.MILLISECONDS) : null);
        } finally {
            process.destroy();
        }
    }

    public static void runShellAsync(String command, boolean root) {
        TaskExecutor.execute(() -> runShellCommands(new String[]{command}, root, false, 60000L));
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString().trim();
    }
}
