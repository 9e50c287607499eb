package app.control;

import app.message.Message2;
import app.monitor.ByteUtil;
import app.monitor.TaggedLogger;
import app.protocol.MessageIO;

import com.ixdelin.scrcpy.device.DisplayInfo;
import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.lornevan.tcg.mobileserver.Main;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class ProtocolReceiver extends Thread {
	public final TaggedLogger log = new TaggedLogger("ThreadCommunicationWithMA");
	public boolean stopped = false, handshaked = false;

	public androidx.appcompat.app.ServerHandler handler;
	public final byte[] connectionLock = new byte[]{0};
	public final byte[] writeLock = new byte[]{0};
	public SocketChannel maChannel, clientChannel;
	public ServerSocketChannel serverChannel;
	public RotationListener rotationWatcher;
	public final byte[] watcherLock = new byte[]{0};

	@Override
	public final void run() {
		log.info("run.");
		try {
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().bind(new InetSocketAddress(12023));
			while (!stopped) {
				maChannel = serverChannel.accept();
				log.info("new connection from ma: " + maChannel + ".");
				try {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 100);
					handshaked = false;
					// 只接受命令为 105 的连接请求
					if (MessageIO.readMessage(log, maChannel).command != 105) {
						log.error("illegal connection request!");
						closeMaChannel();
						continue;
					}
					handshaked = true;
				} catch (Exception e) {
					log.errorWithCause("handle connection request:", e);
					closeMaChannel();
					continue;
				}

				clientChannel = maChannel;
				new ProtocolThread(this, clientChannel, 2).start();
			}
		} catch (Exception e) {
			log.errorWithCause("", e);
		} finally {
			if (serverChannel != null) {
				try {
					serverChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				serverChannel = null;
			}
		}
		log.info("ThreadReceiveProtocolFromMA exit.");
	}

	// 注册方向监听器
	public final void registerRotationWatcher2() {
		synchronized (watcherLock) {
			if (rotationWatcher == null) {
				log.info("registerRotationWatcher");
				rotationWatcher = new RotationListener(this);
				ServiceManager.getWindowManager().registerRotationWatcher(rotationWatcher, 0);
			}
		}
	}

	// 反注册方向监听器
	public final void unregisterRotationWatcher2() {
		synchronized (watcherLock) {
			if (rotationWatcher != null) {
				log.info("unRegisterRotationWatcher");
				ServiceManager.getWindowManager().unregisterRotationWatcher(rotationWatcher);
			}
			rotationWatcher = null;
		}
	}

	// 发送屏幕旋转角度消息
	public final void sendDisplayInfo(DisplayInfo displayInfo) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(ByteUtil.intToBytes(displayInfo.getSize().getWidth()));
		bos.write(ByteUtil.intToBytes(displayInfo.getSize().getHeight()));
		int flags = displayInfo.getRotation();

		byte[] data = bos.toByteArray();
		Message2 m2 = new Message2(data, 385, flags);
		if (Main.DEBUG) log.info("[" + clientChannel + "]send command " + m2.command + ".");

		ByteBuffer buf = null;
		try {
			buf = m2.toBuffer();
			writeFully(clientChannel, buf);
			if (Main.DEBUG) log.info("send msg to client(" + clientChannel + "): " + (m2.toString()));
		} finally {
			Message2.recycle(buf);
		}
	}

	// 关闭 APK 命令套接字
	public final void closeMaChannel() {
		synchronized (connectionLock) {
			try {
				if (maChannel != null)
					maChannel.close();
			} catch(Exception e) {
			} finally {
				maChannel = null;
			}
		}
	}

	// 写出整个缓冲区，连续三次等待超时视为断开
	public final void writeFully(SocketChannel sc, ByteBuffer buf) throws IOException {
		synchronized ( writeLock) {
			if (sc == null)
				throw new NullPointerException("SocketChannel is null");

			Selector s = null;
			SelectionKey k = null;
			int blockCount = 0;
			try {
				while (buf.hasRemaining()) {
					int n = sc.write(buf);
					if (n < 0) {
						throw new EOFException();
					}
					if (n == 0) {
						if (s == null) {
							s = Selector.open();
						}

						k = sc.register(s, SelectionKey.OP_WRITE);
						if (s.select(3000L) == 0) {
							if (++blockCount > 2) {
								throw new IOException("Client disconnected");
							}
						}
					} else {
						blockCount = 0;
					}
				}
			} finally {
				if (k != null) {
					k.cancel();
				}

				if (s != null) {
					s.selectNow();
					s.close();
				}
			}
		}
	}
}
