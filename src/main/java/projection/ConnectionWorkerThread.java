/*
 * Runs one of two background jobs, chosen by which constructor was used. The first is a one-shot
 * reachability and settings check for a ScreenEncoder. The second is a sender loop that copies
 * frames from the shared Transmitter buffer into the ProjectionServerThread's data channel. The
 * encoder job tries a second URL only when the first is unreachable, and it may post message 8 to
 * the encoder's handler and queue a notice task. The sender loop polls every 8 ms, clears the
 * buffer's state byte after each frame it reads, and closes and nulls the data channel when it
 * stops.
 */
package projection;

import androidx.emoji2.text.IllegalAccountNotice;

import app.account.AccountStatus;
import app.capture.NetworkUtils;
import app.capture.TaskExecutor;
import app.control.Transmitter;
import app.control.ProjectionServerThread;

import com.lornevan.tcg.mobileserver.Main;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ConnectionWorkerThread extends Thread {
	public final int mode;
	public final Object owner;
	/**
	 * Setting this stops mode 1 after its current pass, and makes mode 0 skip its remaining steps
	 * once the first URL check returns.
	 */
	public volatile boolean stopRequested;

	public ConnectionWorkerThread(ScreenEncoder encoder) {
		mode = 0;
		owner = encoder;
	}

	public ConnectionWorkerThread(ProjectionServerThread thread) {
		mode = 1;
		owner = thread;
		stopRequested = false;
	}

	@Override
	public final void run() {
		Object owner = this.owner;
		// Mode 0 runs one connectivity and account check for a ScreenEncoder and then ends. Mode 1
		// loops, forwarding frames to the PC data channel until stopRequested is set or a send
		// fails.
		switch (mode) {
		case 0:
			boolean online = NetworkUtils.isUrlReachable("https://www.baidu.com");
			if (!this.stopRequested && !online) {
				online = NetworkUtils.isUrlReachable("https://www.google.com");
			}

			if (!this.stopRequested) {
				ScreenEncoder encoder = (ScreenEncoder) owner;
				if (!online) {
					encoder.log.error("### Network is not online!");
				} else if (
					encoder.bitrate > 16000000 || encoder.frameRate > 60 || encoder.requestWidth > 640
				) {
					// high settings are only allowed for VIP accounts
					int pcStatus = AccountStatus.pcVipStatus;
					// The warning path is reached when pcStatus is -1, when mobileStatus is 1, or
					// when both are 0; for example, pc 1 with mobile 0 returns here without a
					// warning.
					if (-1 != pcStatus) {
						int mobileStatus = AccountStatus.mobileVipStatus;
						if (1 != mobileStatus && (pcStatus != 0 || mobileStatus != 0)) {
							return;
						}
					}

					encoder.log
						.warn(
							"### Illegal Account: Mobile VIP status "
								+ AccountStatus.mobileVipStatus
								+ ", PC Client VIP status "
								+ AccountStatus.pcVipStatus
						);
					encoder.handler.sendEmptyMessage(8);

					try {
						TaskExecutor.execute(new IllegalAccountNotice(1));
						return;
					} catch (Exception e) {
						encoder.log.error("sendBroadcastToApk:", e);
						return;
					}
				}
			}
			break;
		default:
			int sentCount = 0;
			// This 1 MiB send buffer is reused; it is replaced by a larger one only when a frame
			// exceeds its capacity, and it never shrinks.
			ByteBuffer buffer = ByteBuffer.allocate(1048576);
			ProjectionServerThread server = (ProjectionServerThread) owner;
			server.logger.info("SocketWriteProThread run.");

			while (!this.stopRequested) {
				try {
					Transmitter transmitter = Transmitter.getInstance();
					byte[] data;
					// header: state byte (2 = frame pending), int at 1, payload length at 5, payload from 9
					if (transmitter.dataBuffer2.get(0) == 2) {
						// The int at offset 1 is read and discarded.
						transmitter.dataBuffer2.getInt(1);
						int length = transmitter.dataBuffer2.getInt(5);
						transmitter.dataBuffer2.position(9);
						data = new byte[length];
						transmitter.dataBuffer2.get(data);
						// Resetting the state byte to 0 marks the frame as consumed, so the next
						// pass does not send it again.
						transmitter.dataBuffer2.put(0, (byte) 0);
					} else {
						data = null;
					}

					// A frame taken while the channel is null or disconnected is dropped, because
					// its state byte has already been cleared.
					if (data != null && server.dataChannel != null && server.dataChannel.isConnected()) {
						if (buffer.capacity() < data.length) {
							buffer = ByteBuffer.allocate(data.length);
						} else {
							buffer.clear();
						}

						buffer.put(data);
						buffer.flip();
						ProjectionServerThread.writeFully(server.dataChannel, buffer);
						++sentCount;
						// In debug builds, the counter is logged and reset once it passes 120,
						// which is on the 121st frame.
						if (Main.DEBUG && sentCount > 120) {
							server.logger.info("*send screen data number " + sentCount + " to Client(PC) in time 120");
							sentCount = 0;
						}
					}

					// The 8 ms wait runs whether or not a frame was sent, which caps polling at
					// about 125 passes a second.
					sleep(8L);
				} catch (Exception e) {
					server.logger.error("SocketWriteProThread loop:", e);
					// Any exception, such as a failed write or an interrupted sleep, ends the loop
					// and falls through to closing the channel.
					break;
				}
			}

			if (server.dataChannel != null) {
				try {
					server.dataChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The field is set to null even when close throws.
				server.dataChannel = null;
			}
			break;
		}
	}
}
