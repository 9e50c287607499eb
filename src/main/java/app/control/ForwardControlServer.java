package app.control;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

import app.capture.DataUtil;
import app.capture.Log4jLogger;
import protocol.ControlMessage;
import sharefile.FrameIO;

final public class ForwardControlServer extends Thread {
    public final static byte[] closeLock = {0};
    public final androidx.appcompat.app.ServerHandler handler;
    public final Log4jLogger log = new Log4jLogger("ThreadForwardControlServer");
    public ServerSocketChannel serverChannel;
    public SocketChannel mainSocket;
    public SocketChannel clientChannel;
    public ControlServer server;
    public boolean stopped = false;
    public boolean connected = false;
    public boolean bound = false;
    final public byte[] socketLock = {0};

    public ForwardControlServer() {
        handler = new androidx.appcompat.app.ServerHandler(this, Looper.getMainLooper(), 7);
    }

    public void closeMainSocket() {
        synchronized (socketLock) {
            if (mainSocket != null) {
                try {
                    log.info("close main socket: " + mainSocket);
                    mainSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mainSocket = null;
            }
        }
    }

    public void closeClientSocket() {
        synchronized (closeLock) {
            try {
                if (clientChannel != null) {
                    clientChannel.close();
                }
            } catch (Exception e) {

            } finally {
                clientChannel = null;
            }
        }
    }

    public JSONObject parseJsonMsg(ControlMessage msg) {
        JSONObject jobj = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(msg.payload);
            String s = DataUtil.readLengthPrefixed(bais);
            s = URLDecoder.decode(s, "utf-8");
            jobj = new JSONObject(s);
            bais.close();
        } catch (Exception e) {
            String s = "get json from msg(" + msg + ")";
            log.error(s, e);
        }

        return jobj;
    }

    public void writeFully(SocketChannel out, ByteBuffer buffer) throws IOException {
        int errorTimes = 0;
        synchronized (socketLock) {
            if (out == null) {
                throw new IOException("SocketChannel is null");
            }
            Selector selector = null;
            SelectionKey key = null;
            try {
                while (buffer.hasRemaining()) {
                    int write = out.write(buffer);
                    if (write < 0) {
                        throw new EOFException();
                    } else if (write != 0) {
                        errorTimes = 0;
                    } else {
                        if (selector == null) {
                            selector = Selector.open();
                        }
                        key = out.register(selector, SelectionKey.OP_WRITE);
                        int num = selector.select(3 * 1000);
                        if (num == 0) {
                            errorTimes++;
                            if (errorTimes > 2) {
                                throw new IOException("Client disconnected");
                            }
                        }
                    }
                }
            } finally {
                if (key != null) {
                    key.cancel();
                }
                if (selector != null) {
                    selector.selectNow();
                    selector.close();
                }
            }
        }
    }

    @Override
    public void run() {
        log.info("running.");
        int bindTries = 0;
        while (true) {
            if (stopped) {
                break;
            }
            try {
                bindTries++;
                try {
                    serverChannel = ServerSocketChannel.open();
                    serverChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 12024));
                    bound = true;

                    while (serverChannel != null && !stopped) {
                        clientChannel = serverChannel.accept();
                        log.info("new connection from apk: " + clientChannel + ".");

                        try {
                            JSONObject jobj = null;

                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 100);
                            connected = false;

                            ControlMessage msg = FrameIO.readMessage(log, clientChannel);
                            jobj = parseJsonMsg(msg);

                            if (jobj == null || jobj.getInt("product_id") != 17) {
                                log.error("illegal connection request!");
                                closeClientSocket();
                                continue;
                            } else {
                                connected = true;
                            }
                        } catch (Exception e) {
                            log.error("handle connection request:", e);
                            closeClientSocket();
                            continue;
                        }

                        closeMainSocket();
                        mainSocket = clientChannel;
                        Thread readThread = new SocketWorker(this, mainSocket, 3);
                        readThread.start();
                    }
                } catch (Exception e) {
                    log.error("socket[12024] :", e);
                }
            } finally {
                closeMainSocket();
                if (serverChannel != null) {
                    try {
                        serverChannel.close();
                    } catch (IOException e) {
                        log.info("serverChannel close:", e);
                    }
                }
            }

            if (bindTries > 3) {
                log.error("Server Socket[" + 12024 + "] has connected 3 times.");
                break;
            }
            if (!stopped) {
                try {
                    sleep(1000);
                } catch (InterruptedException e1) {
                }

                log.info("re-bind socket[" + 12024 + "].");
            }
        }
        log.info("method of 'run' end.");

    }
}
