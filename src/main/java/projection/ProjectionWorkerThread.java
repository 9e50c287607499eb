/*
 * Runs one of ProjectionServer's two background jobs on a daemon thread: mode 0 polls display 0's
 * rotation every three seconds into onRotationChanged, and mode 1 opens the projection server
 * socket and accepts clients in a loop. Each accepted socket sits in the server's tmpClientSocket
 * while a fixed 20-byte handshake runs. Only after the handshake completes does it become
 * clientSocket with a new ClientSocketThread, replacing any live one. Both loops check
 * stopRequested and set it themselves on exit, which is how ProjectionServer tells a finished
 * thread from a running one.
 */
package projection;

import app.control.ApkCommThread;
import app.capture.Log4jLogger;
import protocol.ControlMessage;

import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public final class ProjectionWorkerThread extends Thread {
    public final int mode;

    public final ProjectionServer server;
    /**
     * Volatile because ProjectionServer sets it from other threads while the loop reads it.
     */
    public volatile boolean stopRequested;

    public ProjectionWorkerThread(ProjectionServer server, int mode) {
        this.mode = mode;
        this.server = server;
        this.stopRequested = false;
        // ProjectionServer creates mode 0 for polling and mode 1 for the socket server. Either way
        // the thread is a daemon and does not keep the process alive.
        switch (mode) {
            case 1:
                setName("projection_socket_server"); // Socket listener
                setDaemon(true);
                break;
            default:
                setName("screen_orientation_listener");
                setDaemon(true);
                break;
        }
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Log4jLogger log = this.server.log;
                log.info("Run thread of listening screen orientation change.");
                while (true) {
                    if (this.stopRequested) {
                        break;
                    }
                    int rotation = ServiceManager.getDisplayManager().getDisplayInfo(0).getRotation();
                    this.server.onRotationChanged(rotation);
                    try {
                        // An interrupt during this sleep ends polling at once instead of after the
                        // remaining wait.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Set on every exit, including by interrupt, so startOrientationThread will
                // replace this thread.
                this.stopRequested = true;
                log.warn("Thread of listen screen orientation change exit.");
                break;
            default:
                Socket tmpSocket;
                ProjectionServer server = this.server;
                if (!ProjectionServer.initServerSocket(server)) {
                    // The server socket could not be opened: report it to the peer.
                    try {
                        ApkCommThread apkComm = server.apkListener;
                        ControlMessage msg = new ControlMessage(null, 104, 0);
                        apkComm.sendPacket(msg);
                        Thread.sleep(20);
                    } catch (Exception e) {
                        server.log.info("release Projection Socket Server:", e);
                    }
                }
                // Second attempt. After a failure it retries the bind. After a success it finds
                // the socket open and only closes any current clientSocket. A second failure ends
                // the thread without accepting.
                if (ProjectionServer.initServerSocket(server)) {
                    // The loop runs until stop is requested or serverSocket is cleared. An
                    // IOException from accept, such as after stopServer closes the socket, breaks
                    // out.
                    while (!stopRequested && server.serverSocket != null) {
                        try {
                            server.log.info("start accepting...");
                            server.tmpClientSocket = server.serverSocket.accept();
                            server.log.info("new Client[" + server.tmpClientSocket + "] arrived.");
                            try {
                                // Removing the pending message first keeps at most one message 3
                                // queued, due one second after the latest connection.
                                server.mainHandler.removeMessages(3);
                                server.mainHandler.sendEmptyMessageDelayed(3, 1000);

                                server.handshakeDone = false;
                                BufferedOutputStream bos = new BufferedOutputStream(server.tmpClientSocket.getOutputStream());
                                DataInputStream dis = new DataInputStream(server.tmpClientSocket.getInputStream());
                                // Receive a 20-byte greeting with "EXRS SYN" at offset 4, send it back marked "ACK"
                                // at bytes 9..11, then read the peer's 20-byte reply.
                                byte[] recvSyn = new byte[20];

                                int msgLength = recvSyn.length;
                                int pos = 0;
                                int len;
                                // read may return fewer bytes than asked, so this loop accumulates
                                // until all 20 arrive. A result of 0 or less closes and nulls
                                // tmpClientSocket, which ends the loop and sends the check below
                                // on to the next accept.
                                do {
                                    len = dis.read(recvSyn, pos, msgLength - pos);
                                    if (len <= 0) {
                                        server.log.error("Handshake failed 1");
                                        ProjectionServer.closeClientTmp(server);
                                    } else {
                                        pos += len;
                                    }
                                } while (pos < msgLength && server.tmpClientSocket != null);
                                if (server.tmpClientSocket == null) {
                                    continue;
                                }
                                String recvMsg = new String(recvSyn, "UTF-8");
                                // indexOf returns -1 when the marker is missing, so anything but
                                // offset 4 drops the client.
                                if (recvMsg.indexOf("EXRS SYN") != 4) {
                                    server.log.error("Handshake failed. recv " + recvMsg + ", readlen" + pos);
                                    ProjectionServer.closeClientTmp(server);
                                }
                                if (server.tmpClientSocket == null) {
                                    continue;
                                }
                                recvSyn[9] = 0x41; // A
                                recvSyn[10] = 0x43; // C
                                recvSyn[11] = 0x4B; // K
                                bos.write(recvSyn, 0, msgLength);
                                bos.flush();
                                // The peer's reply is read in full but its contents are not
                                // inspected.
                                byte[] recvTmp = new byte[20];
                                pos = 0;
                                do {
                                    len = dis.read(recvTmp, pos, msgLength - pos);
                                    if (len <= 0) {
                                        server.log.error("Handshake failed 2");
                                        ProjectionServer.closeClientTmp(server);
                                    } else {
                                        pos += len;
                                    }
                                } while (pos < msgLength && server.tmpClientSocket != null);
                            } catch (Exception e) {
                                // Any error during the handshake drops only this client; the
                                // accept loop goes on.
                                server.log.error("Handshake:", e);
                                ProjectionServer.closeClientTmp(server);
                                continue;
                            }
                            if (server.tmpClientSocket == null) {
                                continue;
                            }

                            server.handshakeDone = true;
                            server.log.info("Handshake success. EncodeType:" + server.encodeType + ".");
                            // A live client thread is marked closed, has its socket closed and is
                            // interrupted, then given 200 ms before the new socket takes over.
                            if (server.clientThread == null || !server.clientThread.isAlive()) {
                                tmpSocket = server.tmpClientSocket;
                            } else {
                                server.log.info("Stop old client-thread.");
                                ClientSocketThread oldClientThread = server.clientThread;
                                oldClientThread.closed = true;
                                oldClientThread.closeSocket();
                                oldClientThread.interrupt();
                                server.clientThread = null;
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    // do nothing.
                                }
                                tmpSocket = server.tmpClientSocket;
                            }

                            // Only now does the handshaken socket become clientSocket, the one
                            // switchEncodeType and the senders use.
                            server.clientSocket = tmpSocket;
                            server.clientThread = new ClientSocketThread(server, server.clientSocket);
                            server.clientThread.setDaemon(true);
                            server.clientThread.setName("Client_Socket"); // Socket connection
                            server.clientThread.start();
                        } catch (IOException e) {
                            server.log.error("sock connection error:", e);
                            break;
                        }
                    }
                    this.stopRequested = true;
                    server.log.info("Thread of Server socket listener exit!");
                } else {
                    break;
                }
        }
    }
}
