package app.control;

import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.lornevan.tcg.mobileserver.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

import protocol.ControlMessage;
import b1.InputEvents;
import b1.InputLogs;
import callback.ResultCallback;
import app.audio.MessageQueueThread;
import app.capture.DataUtil;
import app.capture.Log4jLogger;
import projection.ConnectionWorkerThread;
import sharefile.FrameIO;
import w0.TouchPoint;

public final class ControlReadThread extends Thread implements ResultCallback {
	public final Log4jLogger log = new Log4jLogger("ThreadControlSocketRead");
	public final ControlServer server;
	public SocketChannel channel;
	public MessageQueueThread msgHandler;
	public boolean socketBroken = false;

	public ProjectionServerThread projectionServer;
	public SocketWorker heartbeatThread;
	public ApkRestartThread apkThread;
	public IllegalAccountThread illegalAccountThread;
	public final byte[] heartbeatLock = {0};
	public final byte[] illegalLock = {0};

	// 输入事件处理器
	public final InputEvents inputEvents;

	public ControlReadThread(ControlServer server, SocketChannel channel) {
		super();
		this.server = server;
		this.channel = channel;
		msgHandler = new MessageQueueThread(this);
		InputEvents events = new InputEvents();
		events.log = new Log4jLogger("InputEvents");
		TouchPoint[] pointers = events.pointers = new TouchPoint[10];
		TouchPoint[] prevPointers = events.prevPointers = new TouchPoint[10];
		events.pointerXs = new int[10];
		events.pointerYs = new int[10];
		events.prevPointerXs = new int[10];
		events.prevPointerYs = new int[10];
		events.pointerCount = 0;
		events.prevPointerCount = 0;
		events.inputManager = ServiceManager.getInputManager();
		events.displaySize = ServiceManager.getDisplayManager().getDisplayInfo(0).getSize();
		Log4jLogger inputLog = InputLogs.log;
		for (int i = 0; i < 10; i++) {
			TouchPoint point = new TouchPoint();
			point.toolType = 1;
			point.id = i;
			prevPointers[i] = point;
		}
		for (int i = 0; i < 10; i++) {
			TouchPoint point = new TouchPoint();
			point.toolType = 1;
			point.id = i;
			pointers[i] = point;
		}
		this.inputEvents = events;
	}

	public static void startIllegalAccount(ControlReadThread owner, int command, boolean waitFirst) {
		synchronized (owner.illegalLock) {
			if (owner.illegalAccountThread == null || !owner.illegalAccountThread.isAlive()) {
				owner.illegalAccountThread = new IllegalAccountThread(owner, command, waitFirst);
				owner.illegalAccountThread.start();
			}
		}
	}

	public static void startHeartbeat(ControlReadThread owner) {
		synchronized (owner.heartbeatLock) {
			if (owner.heartbeatThread == null || !owner.heartbeatThread.isAlive()
					|| owner.heartbeatThread.isInterrupted()) {
				ControlServer server = owner.server;
				SocketWorker heartbeat = new SocketWorker();
				heartbeat.channelOrLog = new Log4jLogger("ThreadControlSocketHeartbeat");
				heartbeat.controller = server;
				owner.heartbeatThread = heartbeat;
				heartbeat.start();
			}
		}
	}

	/** Share-file mode: sends what the APK writes into the shared control file to the PC. */
	public void startShareFileForwarding() {
		new SocketWriteThread(server).start();
	}

	public static void writeCommand(ControlReadThread owner, ControlMessage msg) throws InterruptedException {
		ControlServer server = owner.server;
		int errorTimes = 0;
		ByteBuffer buffer;
		byte ready;
		while (owner.channel != null && owner.channel.isConnected()) {
			errorTimes += 2;

			if (errorTimes > 3000) {
				owner.log.info("*miss command " + msg.command + ". errorTimes " + errorTimes + ".");
				break;
			}
			Transmitter cmdBuf = Transmitter.getInstance();
			buffer = msg.toBuffer();
			int length = buffer.limit();
			byte[] data = new byte[length];
			buffer.get(data);
			ControlMessage.release(buffer);

			ready = cmdBuf.controlBuffer1.get(0);
			if (ready == 2 || ready == 1) {
				Thread.sleep(2);
				if (errorTimes >= 100) {
					try {
						if (!server.apkListener.isMainConnected()) {
							if (msg.command == 1107 || msg.command == 1077
									|| (msg.command == 1079 && decodeJson(msg).getBoolean("show"))) {
								if (owner.apkThread == null || owner.apkThread.isInterrupted()
										|| !owner.apkThread.isAlive()) {
									owner.apkThread = (msg.command == 1107) ? new ApkRestartThread(server, false)
											: new ApkRestartThread(server, true);
									owner.apkThread.start();
								}
								break;
							}
						}
					} catch (Exception e) {
						owner.log.error("run apk:", e);
					}
				}
				continue;
			}
			// 首字节为状态：写入时置 1，写完置 2
			cmdBuf.controlBuffer1.put(0, (byte) 1);
			cmdBuf.controlBuffer1.putInt(1, 0);
			cmdBuf.controlBuffer1.putInt(5, length);
			((Buffer) cmdBuf.controlBuffer1).position(9);
			cmdBuf.controlBuffer1.put(data);
			cmdBuf.controlBuffer1.put(0, (byte) 2);

			if (Main.DEBUG)
				owner.log.info("write command(" + msg.command + ") into Control " + 1 + ".");
			return;
		}
	}

	public static JSONObject decodeJson(ControlMessage msg) throws Exception {
		String s;
		try {
			s = DataUtil.readLengthPrefixed(new ByteArrayInputStream(msg.payload));
			s = URLDecoder.decode(s, "utf-8");
			return new JSONObject(s);
		} catch (Throwable e) {
			throw e;
		}
	}

	public void outputScreenData2(int flag, ControlMessage msg, byte[] imgData) {
		try {
			if (Main.DEBUG)
				log.info("ScreenShot completed: flag " + flag + ((imgData != null) ? (", imgData " + imgData.length)
						: ", imgData " + "null"));

			byte[] retByte;
			msg.command++;
			msg.value = flag;

			if (imgData != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				buf.write(DataUtil.intToBytes(imgData.length));
				buf.write(imgData);
				retByte = buf.toByteArray();
				msg.payload = retByte;
			} else {
				msg.payload = null;
			}

			server.sendToMainClient(msg);
		} catch (Exception e) {
			log.error("outputScreenData():", e);
		}
	}

	public void sendMessage(int command, String data) throws IOException {
		server.sendJsonMessage(command, data, 0);
	}

	public void forwardControlMsg(ControlMessage msg) {
		ControlServer server = this.server;
		try {
			ForwardControlServer forwardServer = server.portServer;
			SocketChannel mainSocket = forwardServer.mainSocket;
			ByteBuffer buffer = null;
			try {
				buffer = msg.toBuffer();
				forwardServer.writeFully(mainSocket, buffer);
			} catch (Exception e) {
				throw e;
			} finally {
				ControlMessage.release(buffer);
			}

		} catch (Exception e) {
			if (msg.command != 1107 && msg.command != 1077)
				log.error("forward control msg(" + msg.command + "):", e);

			try {
				if (msg.command == 1107 || msg.command == 1077 || (msg.command == 1079 && decodeJson(msg).getBoolean("show"))) {
					if (apkThread == null || apkThread.isInterrupted() || !apkThread.isAlive()) {
						apkThread = (msg.command == 1107) ? new ApkRestartThread(server, false) : new ApkRestartThread(server, true);
						apkThread.start();
					}
				}
			} catch (Exception e2) {
				log.error("run apk:", e2);
			}
		}

	}

	public void startProjection() {
		if (projectionServer == null || projectionServer.stopped || !projectionServer.isAlive()) {
			ApkCommThread apkConnection = server.apkListener;
			projectionServer = new ProjectionServerThread();
			projectionServer.logger = new Log4jLogger("ThreadProjectionServer");
			projectionServer.stopped = false;
			projectionServer.connected = false;
			projectionServer.sender = apkConnection;
			projectionServer.setDaemon(true);
			projectionServer.start();
		}
	}

	public void stopProjection() {
		if (projectionServer != null) {
			projectionServer.logger.info("invoke ProjectionServer exit().");
			projectionServer.stopped = true;
			Thread worker = projectionServer.verifyThread;
			if (worker != null) {
				try {
					worker.interrupt();
				} catch (Exception e) {
				}
			}
			projectionServer.verifyThread = null;
			projectionServer.closeClient();
			projectionServer.closeServerSocket();
			ConnectionWorkerThread streamThread = projectionServer.dataThread;
			if (streamThread != null) {
				streamThread.stopRequested = true;
				streamThread.interrupt();
			}
			projectionServer.interrupt();
			projectionServer = null;
		}
	}

	@Override
	public void run() {
		final ControlServer server = this.server;
		final Log4jLogger log = this.log;
		log.info("Socket of read control msg run.");
		msgHandler.start();

		while (channel != null) {
			ControlMessage msg;
			try {
				msg = FrameIO.readMessage(log, channel);
			} catch (Exception e) {
				log.error("read msg:", e);
				break;
			}
			try {
				if (Main.DEBUG) {
					log.info("get command: " + msg.command);
				}
				final InputEvents inputEvents = this.inputEvents;

				switch (msg.command) {
				case 109: {
					inputEvents.handleMotion(msg);
					break;
				}
				case 111: {
					inputEvents.handleKeyEvent(msg);
					break;
				}
				case 254: {
					inputEvents.runCommand(msg.value != 0 ? "press 223" : "wake");
					break;
				}
				case 270: {
					// 每个触点占 16 字节
					int count = msg.payload.length / 16;
					ByteBuffer buffer = BufferPool.getInstance().copyToBuffer(msg.payload);
					inputEvents.injectTouchPoints(buffer, count, msg.value);
					BufferPool.getInstance().release(buffer);
					break;
				}
				default:
					try {
						msgHandler.enqueue(msg);
					} catch (Exception e) {
						log.error("mThreadHandleRecMessage addMsg:", e);
						if (!msgHandler.isAlive() || msgHandler.isInterrupted()) {
							msgHandler = new MessageQueueThread(this);
							msgHandler.start();
							msgHandler.enqueue(msg);
						}
					}
				}

			} catch (Exception e) {
				log.error("handle " + msg + ":", e);
			}

		}

		if (socketBroken) {
			try {
				log.info("### Control Socket is broken.");
				final ApkCommThread apk = server.apkListener;
				if (apk.isMainConnected()) {
					apk.closeMainSocket();
				}
				apk.sendPacket(new ControlMessage(null, 108, 0));
			} catch (Exception e) {
				log.error("Control Socket is broken:", e);
			}
			synchronized (illegalLock) {
				if (illegalAccountThread != null) {
					illegalAccountThread.interrupt();
					illegalAccountThread = null;
				}
			}
		}
		log.info("Socket(" + channel + ") of read control msg exit.");

		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			channel = null;
		}
		msgHandler.exited = true;
		((ArrayBlockingQueue<?>) msgHandler.target).clear();
		msgHandler.interrupt();
	}
}
