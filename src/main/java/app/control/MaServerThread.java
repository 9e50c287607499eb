package app.control;

import android.os.Handler;
import android.os.HandlerThread;

import app.capture.DataUtil;
import app.capture.Log4jLogger;

import protocol.ControlMessage;

import com.ixdelin.scrcpy.device.DisplayInfo;
import com.ixdelin.scrcpy.video.DisplaySizeMonitor;
import com.ixdelin.scrcpy.wrappers.DisplayManager;
import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.lornevan.tcg.mobileserver.Main;

import sharefile.FrameIO;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import projection.DisplayRotationListener;

public final class MaServerThread extends Thread {

    public final Log4jLogger log = new Log4jLogger("ThreadCommunicationWithMA");

    public ServerSocketChannel serverSocket;
    public SocketChannel acceptedSocket;

    public HandlerThread displayThread;

    public boolean stopped = false;

    public boolean verified = false;

    public final byte[] acceptedLock = new byte[]{0};
    public final byte[] writeLock = new byte[]{0};
    public final byte[] rotationLock = new byte[]{0};
    public DisplayRotationListener rotationListener;
    public DisplayManager.DisplayListenerHandle displayListener;

    public SocketChannel maSocket;


    public androidx.appcompat.app.ServerHandler timeoutHandler;




    public void closeAcceptedSocket() {
        synchronized(this.acceptedLock) {
            try {
                if(this.acceptedSocket != null) {
                    this.acceptedSocket.close();
                }
            } catch (Exception ex) {
            } finally {
                this.acceptedSocket = null;
            }

        }
    }

    public void writeFully(SocketChannel channel, ByteBuffer from) throws IOException {
        synchronized(this.writeLock) {

            if (channel == null) {
                throw new NullPointerException("SocketChannel is null");
            }

            Selector selector = null;
            SelectionKey key = null;
            int numEmpty = 0;
            try {
                while (from.hasRemaining()) {

                    int written = 0;
                    try {
                        written = channel.write(from);
                    } catch (IOException e) {
                        throw e;
                    }
                    if (written < 0) {
                        throw new EOFException();
                    } else {
                        if (written != 0) {
                            numEmpty = 0;
                        } else {
                            if (selector == null) {
                                selector = Selector.open();
                            }

                            key = channel.register(selector, SelectionKey.OP_WRITE);

                            // the key will be cancelled and the selector closed in "finally"
                            if (selector.select(3000) == 0) {
                                // give up after three consecutive timeouts
                                if (++numEmpty > 2)
                                {
                                    {
                                        throw new IOException("Client disconnected");
                                    }
                                }
                            }


                        }
                    }
                }

            } catch (Throwable throwable) {
                throw throwable;
            } finally {
                if (key != null) {
                    key.cancel();
                }
                if (selector != null) {
                    selector.selectNow(); // actually perform the cancellation
                    selector.close();
                }
            }

        }
    }

    public void sendDisplayInfo(DisplayInfo info) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(DataUtil.intToBytes(info.getSize().getWidth()));
            out.write(DataUtil.intToBytes(info.getSize().getHeight()));
            int rotation=info.getRotation();
            byte[] message = out.toByteArray();

            ControlMessage msg = new ControlMessage(message, 385, rotation);

            if (Main.DEBUG) {

                this.log.info("[" + maSocket + "]send command " + msg.command + ".");
            }


            ByteBuffer buffer = null;
            try {
                buffer = msg.toBuffer();
                writeFully(maSocket, buffer);
                if (Main.DEBUG) {
                    this.log.info("send msg to client(" + maSocket + "): " + msg.toString());
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                ControlMessage.release(buffer);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

    }

    public void registerRotationWatcher() {
        synchronized(this.rotationLock) {
           log.info("registerRotationWatcher()");

            if(!DisplaySizeMonitor.USE_DEFAULT_METHOD) {
                if(this.rotationListener == null) {
                    this.rotationListener = new DisplayRotationListener(1, this);
                    Object registration = ServiceManager.getWindowManager().registerDisplayWindowListener(this.rotationListener);
                    if(registration == null) {
                        this.rotationListener = null;
                    }

                }
            } else if(this.displayListener != null) {
            } else {
                this.displayThread = new HandlerThread("DisplayListener");
                this.displayThread.start();
                Handler handler = new Handler(this.displayThread.getLooper());
                this.displayListener = ServiceManager.getDisplayManager().registerDisplayListener(new com.ixdelin.scrcpy.video.DisplayChangeListener(4, this), handler);
                if(this.displayListener == null) {
                    this.displayThread.quitSafely();
                    this.displayThread = null;
                }

            }

        }
    }

    public void unregisterRotationWatcher() {
        synchronized(this.rotationLock) {
            this.log.info("unRegisterRotationWatcher()");

            if(!DisplaySizeMonitor.USE_DEFAULT_METHOD) {
                if(this.rotationListener != null) {
                    ServiceManager.getWindowManager().unregisterDisplayWindowListener(this.rotationListener);
                    this.rotationListener = null;
                }
            } else {
                if(this.displayListener != null) {
                    ServiceManager.getDisplayManager().unregisterDisplayListener(this.displayListener);
                    this.displayListener = null;
                }

                if(this.displayThread != null) {
                    this.displayThread.quitSafely();
                    this.displayThread = null;
                }

            }

        }
    }




    @Override
    public final void run() {

        this.log.info("run.");

        try {
            serverSocket =ServerSocketChannel.open();
            serverSocket.socket().bind(new InetSocketAddress(12023));
            while (!this.stopped) {
                this.acceptedSocket = this.serverSocket.accept();

                this.log.info("new connection from ma: " + this.acceptedSocket + ".");
                try {
                    this.timeoutHandler.removeMessages(1);
                    this.timeoutHandler.sendEmptyMessageDelayed(1, 100L);
                    this.verified = false;

                    ControlMessage request= FrameIO.readMessage(this.log,this.acceptedSocket);

                    if(request.command == 105) {
                        verified = true;
                    }else {
                        this.log.error("illegal connection request!");
                        this.closeAcceptedSocket();
                        continue;
                    }
                } catch (Exception msgex) {
                    this.log.error("handle connection request:", msgex);
                    this.closeAcceptedSocket();
                    continue;
                }

                this.maSocket = this.acceptedSocket;

                SocketWorker communication=new SocketWorker(this, this.maSocket,2);
                communication.start();


            }
        } catch (Exception ex) {
            log.error("", ex);
        } finally {
            try{
                if(serverSocket!=null)
                    serverSocket.close();
            }catch (Exception cex)
            {
                cex.printStackTrace();
            }
            serverSocket=null;
        }

        this.log.info("ThreadReceiveProtocolFromMA exit.");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
