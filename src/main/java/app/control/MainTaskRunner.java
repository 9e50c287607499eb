package app.control;

import com.lornevan.tcg.mobileserver.Main;

public final class MainTaskRunner implements Runnable {
	public final int kind;

	public MainTaskRunner(int kind) {
		this.kind = kind;
	}

	public final void run() {
		switch (this.kind) {
		case 0:
			Main.detectProjectionSupport();
			return;
		default:
			Main.saveMobileIdentity();
		}
	}
}
