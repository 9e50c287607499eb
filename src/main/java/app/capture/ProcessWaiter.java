/*
 * Blocks until the wrapped process exits and returns its exit code, so waiting can run as a
 * Callable task.
 */
package app.capture;

import java.util.concurrent.Callable;

public final class ProcessWaiter implements Callable {
	public final Process process;

	public ProcessWaiter(Process process) {
		this.process = process;
	}

	@Override
	public final Object call() throws InterruptedException {
		Process process = this.process;
		process.waitFor();
		return process.exitValue();
	}
}
