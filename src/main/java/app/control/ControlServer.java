/*
 * Accepts control connections from a PC client on port 12010 and routes outgoing control messages
 * to them. When share-file mode is off, run first starts a ForwardControlServer and waits briefly
 * for it to bind. It then asks any listener already on 12010 to release the port, binds the port
 * itself, and accepts clients in a loop. For each client it wakes the APK with a broadcast if
 * needed, starts a ControlReadThread and sends command 114 to apkListener. All writes go through
 * sendMessage and writeFully, which share one lock with closeMainSocket. exit() stops the loops,
 * and once the accept loop ends the whole app exits.
 */
package app.control;

import app.capture.DataUtil;
import app.capture.DeviceHelper;
import app.capture.Log4jLogger;
import com.lornevan.tcg.mobileserver.Main;
import lombok.SneakyThrows;
import sharefile.FrameIO;
import projection.ProjectionServer;
import protocol.ControlMessage;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * 控制服务端 <br>
 * 监听 12010 端口，接受客户端的控制 socket 连接<br>
 */
public final class ControlServer extends Thread {
    public final Log4jLogger log = new Log4jLogger("ThreadControlServer");

    /**
     * Held by writeFully and closeMainSocket, so a close requested from another thread waits until
     * the write in progress has finished.
     */
    public final byte[] lock = { 0 };
    /**
     * Set only by exit(); the bind loop and the accept loop in run check it to stop.
     */
    public boolean exiting = false;
    public ServerSocketChannel serverSocket;

    /**
     * The connection used by sendJsonMessage and sendToMainClient; it is set through setMainSocket
     * and nulled by closeMainSocket.
     */
    public SocketChannel mainSocket;
    public ApkCommThread apkListener;
    public ForwardControlServer portServer;
    public RunningPackageThread runningPackageThread;

    /**
     * Closes both the control link and the projection client, so neither is left open without the
     * other.
     */
    public final void closeControlSocket() {
        log.warn("# close control socket: " + mainSocket);
        closeMainSocket();
        ProjectionServer.getInstance().closeClientSocket();
    }

    public final void closeMainSocket() {
        synchronized (lock) {
            if (null != mainSocket) {
                try {
                    log.info("close main socket: " + mainSocket);
                    mainSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Nulled even when close threw, so isMainConnected reports false afterwards.
            mainSocket = null;
        }
    }

    public final void exit() {
        log.info("invoke exit().");

        // Raised before the listener is closed, so that when a blocked accept fails with an
        // IOException the loops in run see the flag and stop instead of retrying.
        exiting = true;

        if (null != serverSocket) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The forwarding server is stopped the same way: flag first, then its listener and main
        // socket are closed, then its thread is interrupted.
        if (null != portServer) {
            portServer.log.info("invoke exit().");
            portServer.stopped = true;
            if (null != portServer.serverChannel) {
                try {
                    portServer.serverChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            portServer.closeMainSocket();
            portServer.interrupt();
        }

        interrupt();
    }

    public final boolean isMainConnected() {
        // Reads the field once, so the null check and isConnected act on the same reference even
        // if another thread clears it.
        SocketChannel socketChannel = mainSocket;
        return (null != socketChannel) && socketChannel.isConnected();
    }

    /**
     * Returns true only if the connect and the write both succeed, for example when something is
     * listening on 12010. A refused connect or a failed send lands in the catch and gives false.
     * The 20 ms pause keeps the connection open briefly after the write, before finally closes it.
     */
    public final boolean probeApkControlPort() {
        // 连接本机 12010 端口并发送 1113 命令，成功则认为已请求 APK 释放该端口
        boolean releasedRemotePort = false;

        SocketChannel socketChannel = null;
        try {
            socketChannel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 12010));
            // In blocking mode a write sends all remaining bytes, so writeFully never reaches its
            // selector branch, which needs a non-blocking channel.
            socketChannel.configureBlocking(true);
            sendMessage(socketChannel, new ControlMessage(null, 1113, 0));
            Thread.sleep(20);

            releasedRemotePort = true;
            log.info("release remote APK control socket port 12010");
        } catch (Exception e) {
            log.info("Apk control socket(12010) server is not bound.");
        } finally {
            if (null != socketChannel) {
                try {
                    socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return releasedRemotePort;
    }

    /**
     * SneakyThrows lets IOException escape without a throws clause. When the socket buffer is
     * full, write returns 0, and the loop then waits up to 3 s for OP_WRITE readiness. A counter
     * tracks waits that time out in a row, and it resets to 0 after any write that sends bytes.
     * The third straight timeout (counter 3 > 2) throws, so a stalled peer fails after about 9 s.
     * A negative count throws EOFException.
     */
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
                        // Registering again on the same selector returns the existing key, so
                        // repeated zero-byte writes do not pile up keys.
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
                    // selectNow flushes the cancelled key, so the channel is deregistered before
                    // the selector closes and can be put back into blocking mode later.
                    selector.selectNow();
                    selector.close();
                }
            }
        }
    }

    /**
     * All callers share the single RunningPackageThread.instance, which is created under the class lock.
     * wakeUp() runs whether or not a thread was started here.
     */
    public final synchronized void startRunningPackageThread() {
        // A thread is started only when none is held here or the held one has died; the instance
        // is created once and keeps the apkListener given on first creation.
        if ((null == runningPackageThread) || !runningPackageThread.isAlive()) {
            if (null == RunningPackageThread.instance) {
                synchronized (RunningPackageThread.class) {
                    if (null == RunningPackageThread.instance) {
                        RunningPackageThread.instance = new RunningPackageThread(this, apkListener);
                    }
                }
            }
            runningPackageThread = RunningPackageThread.instance;
            runningPackageThread.start();
        }
        runningPackageThread.wakeUp();
    }

    /**
     * When msg is given, the payload is a 4-byte length followed by the URL-encoded UTF-8 text.
     * For example, "a b" encodes to "a+b", so the payload is the length 3 followed by 3 bytes, 7
     * bytes in all. A null msg sends a message with no payload.
     */
    public final void sendJsonMessage(int commandID, String msg, int value) throws IOException {
        if (Main.DEBUG) {
            log.info("sendJsonMsgToClient(" + mainSocket + ") command: " + commandID);
        }
        ControlMessage controlMessage;
        if (null != msg) {
            // URL-encoded output is pure ASCII, so the default charset used by getBytes does not
            // change the bytes.
            byte[] bytesMsg = URLEncoder.encode(msg, "UTF-8").getBytes();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(DataUtil.intToBytes(bytesMsg.length));
            outputStream.write(bytesMsg);
            controlMessage = new ControlMessage(outputStream.toByteArray(), commandID, value);
        } else {
            controlMessage = new ControlMessage(null, commandID, value);
        }
        // mainSocket is passed as read here, so with no client writeFully throws IOException.
        sendMessage(mainSocket, controlMessage);
    }

    public final void sendMessage(SocketChannel socketChannel, ControlMessage controlMessage) {
        ByteBuffer buffer = null;
        try {
            // The buffer is handed to ControlMessage.release in finally, so it is returned whether
            // the write succeeds or fails.
            buffer = controlMessage.toBuffer();
            writeFully(socketChannel, buffer);
            if (Main.DEBUG) {
                log.info("send msg to client(" + socketChannel + "): " + controlMessage);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            ControlMessage.release(buffer);
        }
    }

    public final void sendToMainClient(ControlMessage controlMessage) {
        SocketChannel socketChannel = mainSocket;
        // Copying the field first means a concurrent close cannot make the check pass and the send
        // then see null.
        if (null == socketChannel) {
            throw new NullPointerException("socketChannelMain is null");
        }
        sendMessage(socketChannel, controlMessage);
    }

    public final void setMainSocket(SocketChannel socketChannel) {
        mainSocket = socketChannel;
    }

    @Override
    public final void run() {
        log.info("run.");
        if (!FrameIO.isShareFileMode()) {
            portServer = new ForwardControlServer();
            portServer.server = this;
            portServer.start();
            // Polls every 2 ms for at most 1001 rounds, about 2 s, and stops as soon as the port
            // server reports bound. An interrupted sleep skips the count, and if binding fails the
            // error is only logged.
            int waitPolls = 0;
            while (waitPolls <= 1000) {
                try {
                    Thread.sleep(2);
                    waitPolls++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (portServer.bound) {
                    break;
                }
            }
            if (!portServer.bound) {
                log.error("Failed to bind port 12024!");
            }
        }

        // 先尝试让已占用 12010 端口的 APK 控制服务释放端口
        probeApkControlPort();

        // Creating the server socket...
        int serverSocketRetries = 0;
        // There are at most 151 bind attempts. Each failure closes and nulls the channel, so
        // giving up leaves serverSocket null, skips the accept loop and goes straight to exitApp.
        // Only the first failure is logged unless DEBUG is on. After a BindException with a
        // successful probe, the loop retries at once; otherwise it sleeps 20 ms, roughly 3 s in
        // total.
        while (!exiting) {
            serverSocketRetries++;
            try {
                serverSocket = ServerSocketChannel.open();
                serverSocket.socket().bind(new InetSocketAddress(12010));
                break;
            } catch (Exception e) {
                if (null != serverSocket) {
                    try {
                        serverSocket.close();
                    } catch (IOException ex) {
                    } finally {
                        serverSocket = null;
                    }
                }
                if ((serverSocketRetries == 1) || Main.DEBUG) {
                    log.warn("bind port 12010:", e);
                }
                if (serverSocketRetries > 150) {
                    log.error("### Server Socket has tried binding " + serverSocketRetries + " times.");
                    break;
                } else {
                    if (e instanceof BindException) {
                        // 端口被占用时，先请求 APK 释放端口，成功则立即重试
                        if (probeApkControlPort()) {
                            continue;
                        }
                    }

                    if (exiting) {
                        break;
                    }

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e1) {
                        log.error("### sleep:", e1);
                        break;
                    }
                }
            }
        }

        SocketChannel socketChannel = null;
        // A blocking accept; any IOException ends the loop, including the one raised when exit()
        // closes the listener.
        while ((null != serverSocket) && !exiting) {
            try {
                log.info("server socket accept connecting...");
                socketChannel = serverSocket.accept();
            } catch (IOException e) {
                log.error("server socket accept:", e);
                break;
            }

            log.info("new client: " + socketChannel + ".");

            // 需要先发广播通知Apk启动“MobileServer”
            if (!apkListener.isMainConnected()) {
                // 监听到PC的连接后，直接发一个广播给Apk，把apk拉起来
                log.info("send broadcast to apk and wait apk socket connect.");
                DeviceHelper.sendBroadcast("am broadcast -a broadcast.action.connect.mobileserver");
                // Waits up to 10 polls of 10 ms, about 100 ms, and setting retry to -1 ends the
                // wait early once the APK connects. The client is served either way.
                int retry = 10;
                while (retry > 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    retry--;
                    if (apkListener.isMainConnected()) {
                        retry = -1;
                    }
                }
            }

            try {
                // Each client gets its own reader thread. If that thread cannot be started, the
                // client is sent 1166 with value -1, then closed 100 ms later, and gets no 114
                // request.
                new ControlReadThread(this, socketChannel).start();
            } catch (Throwable e) {
                log.error("ThreadControlSocketRead():", e);
                try {
                    ControlMessage controlMessage = new ControlMessage(null, 1166,
                            -1);
                    sendMessage(socketChannel, controlMessage);
                    Thread.sleep(100);
                    socketChannel.close();
                } catch (Exception ignored) {
                }
                continue;
            }

            try {
                // A failure here is only logged; the accepted client keeps its reader thread.
                apkListener.sendPacket(new ControlMessage(null,
                        114, 0));
            } catch (Exception e) {
                // 询问屏幕状态
                log.warn("request mobile screen interactive state from apk:", e);
            }
        }

        // Reached after exit(), a failed bind or a failed accept. In every case the listener is
        // closed and the process is ended.
        if (null != serverSocket) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException ex) {
            }
        }
        log.error("### method of 'run' is end! exit " + exiting);
        Main.exitApp();
    }
}
