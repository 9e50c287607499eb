package app.control;

import projection.ConnectionWorkerThread;
import protocol.ControlMessage;
import app.capture.Log4jLogger;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class ProjectionServerThread extends Thread {

    public static final byte[] LOCK = {0};
    /**
     * socket channel
     */
    public SocketChannel clientChannel;
    public ConnectionWorkerThread dataThread;
    public Log4jLogger logger;
    public ApkCommThread sender;
    /**
     * thread verification illegal connection
     */
    public EnvCheckThread verifyThread;
    public SocketChannel dataChannel;
    public ServerSocketChannel serverChannel;

    public boolean connected;
    public boolean stopped;

    public ProjectionServerThread() {
    }

    public static int writeFully(SocketChannel socketChannel, ByteBuffer byteBuf) throws IOException {
        if (socketChannel == null) {
            throw new IOException("SocketChannel is null");
        }

        int write = 0;
        Selector selector = null;
        SelectionKey sk = null;
        int writeTimeCount = 0;
        try {
            while (byteBuf.hasRemaining()) {
                // reduce CPU usage when write fail
                int tLen = socketChannel.write(byteBuf);
                if (tLen < 0) {
                    throw new EOFException();
                }
                write += tLen;

                if (tLen == 0) {
                    if (selector == null) {
                        selector = Selector.open();
                    }
                    sk = socketChannel.register(selector, SelectionKey.OP_WRITE);
                    if (selector.select(1000L) == 0) { // timeout
                        writeTimeCount++;
                        if (writeTimeCount > 2) {
                            throw new IOException("Client disconnected");
                        }
                    }
                } else {
                    writeTimeCount = 0;
                }
            }

        } finally {
            if (sk != null) {
                sk.cancel();
            }

            if (selector != null) {
                selector.selectNow();
                selector.close();
            }

        }
        return write;
    }

    /**
     * Close the socket server.
     */
    public final void closeServerSocket() {
        if (this.serverChannel != null) {
            try {
                this.serverChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.serverChannel = null;
        }
    }

    /**
     * Close the current connection.
     */
    public final void closeClient() {
        synchronized (LOCK) {
            try {
                if (this.clientChannel != null) {
                    logger.info("close socketChannelTmp[" + this.clientChannel + "] connection.");
                    this.clientChannel.close();
                }
            } catch (Exception localException) {
            } finally {
                this.clientChannel = null;
            }
        }
    }

    @Override
    public final void run() {
        logger.info("Projection server run.");
        int connectionTimes = 0;

        try {
            sender.sendPacket(new ControlMessage(null, 104, 0));
            Thread.sleep(20L);
        } catch (Exception e) {
            logger.info("release Projection Socket Server:", e);
        }
        ByteBuffer buffer = ByteBuffer.allocate(20);
        while (true) {
            if (stopped) {
                break;
            }

            try {
                connectionTimes++;
                // open socket
                serverChannel = ServerSocketChannel.open();
                serverChannel.socket().bind(new InetSocketAddress(12003));

                while (true) {
                    if ((serverChannel == null) || stopped) {
                        break;
                    }

                    logger.info("Projection: accept...");

                    this.clientChannel = serverChannel.accept();
                    logger.info("Projection: new Client[" + clientChannel + "] coming.");

                    // to verification handshake
                    try {
                        int readLen = 0;
                        // stop the previous verification thread
                        if (this.verifyThread != null
                                && (this.verifyThread.isAlive() || !this.verifyThread.isInterrupted())) {
                            try {
                                this.verifyThread.interrupt();
                            } catch (Exception e) {
                            }
                            this.verifyThread = null;
                        }
                        this.verifyThread = new EnvCheckThread(this);
                        this.verifyThread.start();

                        connected = false;
                        // verification illegal connection
                        buffer.clear();
                        // handshake step 2
                        while (readLen < 20) {
                            if (this.clientChannel != null) {
                                readLen += this.clientChannel.read(buffer);
                            } else {
                                break;
                            }
                            if (readLen < 0) {
                                logger.error("Handshake failed 1");
                                closeClient();
                                break;
                            }
                        }

                        if (this.clientChannel == null) {
                            continue;
                        }

                        String recvString = new String(buffer.array(), "UTF-8");
                        if (recvString.indexOf("EXRS SYN") != 4) {
                            logger.error("Handshake failed. recv " + recvString + ", readLen " + readLen);
                            closeClient();
                        }

                        if (clientChannel == null) {
                            continue;
                        }

                        // handshake step 3
                        logger.info("Handshake 1 recvString: " + recvString);
                        buffer.put(9, (byte) 65); // A
                        buffer.put(10, (byte) 67); // C
                        buffer.put(11, (byte) 75); // K
                        buffer.rewind();
                        writeFully(clientChannel, buffer);
                        // handshake step 4
                        buffer.clear();
                        readLen = 0;
                        boolean needBreak = false;
                        while (readLen < 20) {
                            if (this.clientChannel != null) {
                                readLen += this.clientChannel.read(buffer);
                            } else {
                                needBreak = true;
                                break;
                            }
                            if (readLen < 0) {
                                logger.error("Handshake failed 2");
                                closeClient();
                                break;
                            }
                        }
                        if (needBreak) {
                            continue;
                        }
                    } catch (Exception e) {
                        logger.error("Projection Handshake:", e);
                        closeClient();
                    }

                    if (this.clientChannel == null) {
                        continue;
                    }

                    connected = true;
                    logger.info("Handshake success.");

                    // new thread for recv data
                    this.dataChannel = this.clientChannel;
                    Transmitter.getInstance().dataBuffer1.put(0, (byte) 0);
                    Transmitter.getInstance().dataBuffer2.put(0, (byte) 0);
                    new SocketWorker(this, this.dataChannel, 4).start();
                    if (this.dataThread == null || !this.dataThread.isAlive() || this.dataThread.stopRequested) {
                        this.dataThread = new ConnectionWorkerThread(this);
                        this.dataThread.start();
                    }

                }// while socket[12003]

            } catch (Exception e) {
                logger.error("Projection socket[12003] connectionTimes("
                        + connectionTimes + "):", e);
            } finally {
                closeClient();
                closeServerSocket();
            }
            // re-bind socket/server.
            if (connectionTimes > 3) {
                logger.error("Server socket of Projection has tried to bind 3 times.");
                break;
            }
            if (stopped) {
                break;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException localInterruptedException3) {
            }
            logger.info("re-bind socket[12003].");
        }// while run

        closeClient();
        closeServerSocket();
        logger.info("Projection Data thread exit.");
    }

}
