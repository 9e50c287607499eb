package app.control;

import app.capture.DataUtil;
import app.capture.Log4jLogger;

import com.lornevan.tcg.mobileserver.Main;

import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public final class SocketWriter extends Thread {
	public final Log4jLogger log = new Log4jLogger("ThreadControlSocketFileRead");
	public boolean exited = false;
	public int countMissMsgTimes = 0;
	public final ControlServer controlServer;
	public final byte[] lock = {0};

	public SocketWriter(ControlServer controlServer) {
		this.controlServer = controlServer;
	}

	@Override
	public void run() {
		log.info("run.");
		while(true) {
			if (!exited) {
				try {
					Transmitter transmitter = Transmitter.getInstance();
					// 先判断是否获得数据
					byte flag = transmitter.controlBuffer2.get(0);
					byte[] message = null;
					if (flag == 2) {
						transmitter.controlBuffer2.getInt(1);
						int dataLength = transmitter.controlBuffer2.getInt(5);
						((Buffer) transmitter.controlBuffer2).position(9);
						byte[] protocol = new byte[dataLength];
						transmitter.controlBuffer2.get(protocol);
						message = protocol;
						transmitter.controlBuffer2.put(0,(byte) 0);
					}

					if (message != null) {
						SocketChannel sc = controlServer.mainSocket;
						if (sc != null && sc.isConnected()) {
							if (Main.DEBUG) {
								// 发往Client的消息类型
								int protocol = 0;
								byte[] typeBytes = new byte[0x04];
								System.arraycopy(message, 12, typeBytes, 0, 0x04);
								protocol = DataUtil.bytesToInt(typeBytes);
								log.info("send command to Client(PC): " + protocol);
							}

							ByteBuffer sendBuff = null;
							try {
								sendBuff = BufferPool.getInstance().copyToBuffer(message);
								writeBuffer(controlServer.mainSocket, sendBuff);
							} catch (Exception e) {
								log.error("send protocol to Client:", e);
								controlServer.closeMainSocket();
							} finally {
								BufferPool.getInstance().release(sendBuff);
							}
							countMissMsgTimes = 0;
							Thread.sleep(10);
							continue;
						}
					}

					// 未连接时累计等待时间，超过 5000 后退出循环
					SocketChannel current = controlServer.mainSocket;
					if ((current != null && current.isConnected()) || (countMissMsgTimes += 10) <= 5000) {
						Thread.sleep(10);
						continue;
					}
					log.error("*countMissMsgTimes: " + countMissMsgTimes + ", exit loop.");
				} catch (Exception e) {
					log.error("SocketWriteThread loop:", e);
				}
			}
			exited = true;
			log.info("Thread exit. socketChannelMain " + controlServer.mainSocket);
			break;
		}
	}

	// 写出整个缓冲区，连续三次等待超时视为断开
	@SneakyThrows
	public final void writeBuffer(SocketChannel sc, ByteBuffer buf) {
		synchronized (this.lock) {
			if (sc == null)
				throw new IOException("SocketChannel is null");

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
