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

import a1.Message2;
import b1.InputEvents;
import b1.InputLogs;
import c1.MessageListener;
import app.audio.MessageQueueThread;
import app.projection.StreamThread;
import f2.MessageIO;
import app.monitor.ByteUtil;
import app.monitor.TaggedLogger;
import w0.TouchPoint;

public final class ControlReadThread extends Thread implements MessageListener {
	public final TaggedLogger log = new TaggedLogger("ThreadControlSocketRead");
	public final ControlServer server;
	public SocketChannel channel;
	public MessageQueueThread msgHandler;
	public boolean socketBroken = false;

	public ForwardProjection projection;
	public ProjectionServerThread projectionServer;
	public ProtocolThread heartbeatThread;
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
		events.log = new TaggedLogger("InputEvents");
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
		TaggedLogger inputLog = InputLogs.log;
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
				ProtocolThread heartbeat = new ProtocolThread();
				heartbeat.log = new TaggedLogger("ThreadControlSocketHeartbeat");
				heartbeat.server = server;
				owner.heartbeatThread = heartbeat;
				heartbeat.start();
			}
		}
	}

	public static void writeCommand(ControlReadThread owner, Message2 msg) throws InterruptedException {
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
			MessageBuffer cmdBuf = MessageBuffer.getInstance();
			buffer = msg.toBuffer();
			int length = buffer.limit();
			byte[] data = new byte[length];
			buffer.get(data);
			Message2.recycle(buffer);

			ready = cmdBuf.buffer.get(0);
			if (ready == 2 || ready == 1) {
				Thread.sleep(2);
				if (errorTimes >= 100) {
					try {
						if (!server.apkConnection.isReady()) {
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
						owner.log.errorWithCause("run apk:", e);
					}
				}
				continue;
			}
			// 首字节为状态：写入时置 1，写完置 2
			cmdBuf.buffer.put(0, (byte) 1);
			cmdBuf.buffer.putInt(1, 0);
			cmdBuf.buffer.putInt(5, length);
			((Buffer) cmdBuf.buffer).position(9);
			cmdBuf.buffer.put(data);
			cmdBuf.buffer.put(0, (byte) 2);

			if (Main.DEBUG)
				owner.log.info("write command(" + msg.command + ") into Control " + 1 + ".");
			return;
		}
	}

	public static JSONObject decodeJson(Message2 msg) throws Exception {
		String s;
		try {
			s = ByteUtil.readStreamToString(new ByteArrayInputStream(msg.data));
			s = URLDecoder.decode(s, "utf-8");
			return new JSONObject(s);
		} catch (Throwable e) {
			throw e;
		}
	}

	public void outputScreenData2(int flag, Message2 msg, byte[] imgData) {
		try {
			if (Main.DEBUG)
				log.info("ScreenShot completed: flag " + flag + ((imgData != null) ? (", imgData " + imgData.length)
						: ", imgData " + "null"));

			byte[] retByte;
			msg.command++;
			msg.flag = flag;

			if (imgData != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				buf.write(ByteUtil.intToBytes(imgData.length));
				buf.write(imgData);
				retByte = buf.toByteArray();
				msg.data = retByte;
			} else {
				msg.data = null;
			}

			server.sendToMain(msg);
		} catch (Exception e) {
			log.errorWithCause("outputScreenData():", e);
		}
	}

	public void sendMessage(int command, String data) throws IOException {
		server.sendCommand(command, data, 0);
	}

	public void forwardControlMsg(Message2 msg) {
		ControlServer server = this.server;
		try {
			ForwardControlServer portBinder = server.portBinder;
			SocketChannel mainSocket = portBinder.mainSocket;
			ByteBuffer buffer = null;
			try {
				buffer = msg.toBuffer();
				portBinder.writeFully(mainSocket, buffer);
			} catch (Exception e) {
				throw e;
			} finally {
				Message2.recycle(buffer);
			}

		} catch (Exception e) {
			if (msg.command != 1107 && msg.command != 1077)
				log.errorWithCause("forward control msg(" + msg.command + "):", e);

			try {
				if (msg.command == 1107 || msg.command == 1077 || (msg.command == 1079 && decodeJson(msg).getBoolean("show"))) {
					if (apkThread == null || apkThread.isInterrupted() || !apkThread.isAlive()) {
						apkThread = (msg.command == 1107) ? new ApkRestartThread(server, false) : new ApkRestartThread(server, true);
						apkThread.start();
					}
				}
			} catch (Exception e2) {
				log.errorWithCause("run apk:", e2);
			}
		}

	}

	public void startForwardProjection() {
		if (projection == null || projection.finished) {
			projection = new ForwardProjection(server);
			projection.start();
		}
	}

	public void startProjection() {
		if (projectionServer == null || projectionServer.stopped || !projectionServer.isAlive()) {
			ClientConnection apkConnection = server.apkConnection;
			projectionServer = new ProjectionServerThread();
			projectionServer.log = new TaggedLogger("ThreadProjectionServer");
			projectionServer.session = null;
			projectionServer.stopped = false;
			projectionServer.ready = false;
			projectionServer.apkConnection = apkConnection;
			projectionServer.setDaemon(true);
			projectionServer.start();
		}
	}

	public void stopProjection() {
		if (projectionServer != null) {
			projectionServer.log.info("invoke ProjectionServer exit().");
			projectionServer.stopped = true;
			Thread worker = projectionServer.workerThread;
			if (worker != null) {
				try {
					worker.interrupt();
				} catch (Exception e) {
				}
			}
			projectionServer.workerThread = null;
			projectionServer.closeClient();
			projectionServer.closeServer();
			StreamThread streamThread = projectionServer.streamThread;
			if (streamThread != null) {
				streamThread.stopped = true;
				streamThread.interrupt();
			}
			projectionServer.interrupt();
			projectionServer = null;
		}
	}

	@Override
	public void run() {
		final ControlServer server = this.server;
		final TaggedLogger log = this.log;
		log.info("Socket of read control msg run.");
		msgHandler.start();

		while (channel != null) {
			Message2 msg;
			try {
				msg = MessageIO.readMessage(log, channel);
			} catch (Exception e) {
				log.errorWithCause("read msg:", e);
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
					inputEvents.runCommand(msg.flag != 0 ? "press 223" : "wake");
					break;
				}
				case 270: {
					// 每个触点占 16 字节
					int count = msg.data.length / 16;
					ByteBuffer buffer = BufferPool.getInstance().wrap(msg.data);
					inputEvents.injectTouchPoints(buffer, count, msg.flag);
					BufferPool.getInstance().recycle(buffer);
					break;
				}
				default:
					try {
						msgHandler.enqueue(msg);
					} catch (Exception e) {
						log.errorWithCause("mThreadHandleRecMessage addMsg:", e);
						if (!msgHandler.isAlive() || msgHandler.isInterrupted()) {
							msgHandler = new MessageQueueThread(this);
							msgHandler.start();
							msgHandler.enqueue(msg);
						}
					}
				}

			} catch (Exception e) {
				log.errorWithCause("handle " + msg + ":", e);
			}

		}

		if (socketBroken) {
			try {
				log.info("### Control Socket is broken.");
				final ClientConnection apk = server.apkConnection;
				if (apk.running) {
					apk.close();
				}
				apk.send(new Message2(null, 108, 0));
			} catch (Exception e) {
				log.errorWithCause("Control Socket is broken:", e);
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
		msgHandler.stopped = true;
		((ArrayBlockingQueue<?>) msgHandler.queue).clear();
		msgHandler.interrupt();
	}
}
