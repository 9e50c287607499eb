/*
 * Forwards control data to the PC client, polling a slot in Transmitter.controlBuffer2 every 10
 * ms. When the slot's flag byte is 2, the thread copies out the length-prefixed data, clears the
 * flag and writes the data to controlServer.mainSocket. It writes with its own writeFully, which
 * is locked on this thread's lock. A write failure closes the main socket. The thread stops after
 * about 5 s without a connected main socket, or on any exception in the loop.
 */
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

/**
 * 此线程用于处理发往客户端Socket 端的数据
 *
 */
public final class SocketWriteThread extends Thread {
    public final Log4jLogger log = new Log4jLogger("ThreadControlSocketFileRead");

    public final ControlServer controlServer;
    public final byte[] lock = { 0 };
    public boolean exiting = false;
    /**
     * Milliseconds, counted in steps of 10, spent idle while the main socket was missing or
     * disconnected; reset after each send.
     */
    public int countMissMsgTimes = 0;

    public SocketWriteThread(ControlServer server) {
        controlServer = server;
    }

    @SneakyThrows
    public final void writeFully(SocketChannel socketChannel, ByteBuffer buffer) {
        synchronized (lock) {
            if (null == socketChannel) {
                throw new IOException("SocketChannel is null");
            }

            Selector selector = null;
            SelectionKey key = null;
            try {
                // 连续等待超时的次数，写出数据后清零
                int countMissMsgTimes = 0;
                while (buffer.hasRemaining()) {
                    int writeCount = socketChannel.write(buffer);
                    if (writeCount < 0) {
                        throw new EOFException();
                    } else if (writeCount == 0) {
                        if (null == selector) {
                            selector = Selector.open();
                        }
                        key = socketChannel.register(selector, SelectionKey.OP_WRITE);
                        if (selector.select(3 * 1000) == 0) {
                            if (++countMissMsgTimes > 2) {
                                throw new IOException("Client disconnected");
                            }
                        }
                    } else {
                        countMissMsgTimes = 0;
                    }
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (null != key) {
                    key.cancel();
                }
                if (null != selector) {
                    selector.selectNow();
                    selector.close();
                }
            }
        }
    }

    @Override
    public final void run() {
        log.info("run.");

        while (!exiting) {
            try {
                Transmitter mediaBuffers = Transmitter.getInstance();
                // 标志为 2 时取出待发送的数据，并清除标志
                byte[] array = null;
                // The slot layout is flag at byte 0, an int at bytes 1–4 that is read and ignored,
                // the data length at bytes 5–8, and the data from byte 9. With length 20, bytes
                // 9–28 are copied. The Buffer cast calls Buffer.position, so the code runs the
                // same on Java 8 and later. Writing 0 to the flag marks the slot free for the
                // producer.
                if (mediaBuffers.controlBuffer2.get(0) == 2) {
                    mediaBuffers.controlBuffer2.getInt(1);
                    int dataLength = mediaBuffers.controlBuffer2.getInt(5);
                    ((Buffer) mediaBuffers.controlBuffer2).position(9);
                    array = new byte[dataLength];
                    mediaBuffers.controlBuffer2.get(array);
                    mediaBuffers.controlBuffer2.put(0, (byte) 0);
                }

                // If data was taken but no client is connected, the else branch runs and that data
                // is dropped, since the flag was already cleared.
                if ((null != array) && (null != controlServer.mainSocket) && controlServer.mainSocket.isConnected()) {
                    if (Main.DEBUG) {
                        int command = 0;
                        byte[] bs = new byte[4];
                        // Bytes 12–15 of the outgoing message hold the command number, decoded
                        // only for the debug log.
                        System.arraycopy(array, 12, bs, 0, bs.length);
                        command = DataUtil.bytesToInt(bs);
                        log.info("send command to Client(PC): " + command);
                    }

                    ByteBuffer buffer = null;
                    try {
                        // The data is copied into a pooled buffer, which finally returns to the
                        // pool even when the write fails.
                        buffer = BufferPool.getInstance().copyToBuffer(array);
                        writeFully(controlServer.mainSocket, buffer);
                    } catch (Exception e) {
                        log.error("send protocol to Client:", e);
                        // Closing the main socket here makes later polls take the disconnected
                        // path, which starts the 5 s exit countdown.
                        controlServer.closeMainSocket();
                    } finally {
                        BufferPool.getInstance().release(buffer);
                    }

                    countMissMsgTimes = 0;
                    Thread.sleep(10);
                } else {
                    // Each idle poll while disconnected adds 10, so the limit of 5000 is passed on
                    // the 501st poll, about 5 s. Idle polls while connected leave the count
                    // unchanged.
                    if (((null == controlServer.mainSocket) || !controlServer.mainSocket.isConnected())
                            && ((countMissMsgTimes += 10) > 5000)) {
                        // Main Socket没有连接时让本线程退出
                        log.error("*countMissMsgTimes: " + countMissMsgTimes + ", exit loop.");
                        break;
                    }
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                log.error("SocketWriteThread loop:", e);
                break;
            }
        }

        // Marked on every exit path, so the flag also shows a stop caused by timeout or error.
        exiting = true;
        log.info("Thread exit. socketChannelMain " + controlServer.mainSocket);
    }

}
