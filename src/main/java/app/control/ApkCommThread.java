package app.control;

import android.os.Build;
import android.os.Looper;

import app.capture.DataUtil;
import app.capture.Log4jLogger;

import protocol.ControlMessage;

import com.ixdelin.scrcpy.device.Device;
import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.lornevan.tcg.mobileserver.Main;

import app.account.AccountStatus;
import sharefile.FrameIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkCommThread extends Thread {

    public final Log4jLogger log = new Log4jLogger("ThreadCommunicationWithAPK");

    public ServerSocketChannel serverSocket;
    public SocketChannel acceptedSocket;
    public SocketChannel apkSocket;

    public boolean stopped = false;

    public boolean verified = false;

    public static final byte[] lock = new byte[]{0};
    public final byte[] acceptedLock = new byte[]{0};
    public final byte[] mainSocketLock = new byte[]{0};
    public final byte[] screenLock = new byte[]{0};

    public androidx.appcompat.app.ServerHandler timeoutHandler;

    public int screenState;
    public boolean blackScreen;

    public Thread worker;
    public Thread recoveryThread;

    public ControlServer controlService;


    public ApkCommThread(ServerSocketChannel channel) {
        this.screenState = 1;
        this.blackScreen = false;
        try {
            setDaemon(true);
            this.serverSocket = channel;
            timeoutHandler = new androidx.appcompat.app.ServerHandler(this, Looper.getMainLooper(), 5);
        } catch (Exception ex) {
            log.error("Service Manager:", ex);
        }

    }

    public void turnOffScreen() {
        synchronized(this.screenLock) {
            this.log.info("blackScreen()");

            try {
                Device.setDisplayPower(0, false);
                blackScreen = true;
            } catch (Throwable ex) {
                this.log.error("blackScreen():", ex);
            }

        }
    }

    public void turnOnScreen() {
        synchronized(this.screenLock) {
            this.log.info("brightScreen()");

            boolean interactive;
            try {
                interactive = ServiceManager.getPowerManager().isScreenOn(0);
                if(interactive) {
                    this.screenState = 1;
                } else {
                    this.screenState = 0;
                }
            } catch (Exception ex) {
                this.log.error("serviceManager is screenOn:", ex);
            }

            try {
                Device.setDisplayPower(0, true);

                String text;
                StringBuilder builder = (new StringBuilder()).append("bright screen, screenInteractiveState ");
                if(this.screenState == 1) {
                    text = "SCREEN_STATE_ON";
                } else {
                    text = "SCREEN_STATE_OFF";
                }
                builder = builder.append(text).append(", blackScreen ");
                interactive = this.blackScreen;
                this.log.info(builder.append(interactive).toString());
                interactive = Build.VERSION.SDK_INT > 28;
                if(interactive) {
                    if(Build.MANUFACTURER == null) {
                        text = "NUll_MANUFACTURE";
                    } else {
                        text = Build.MANUFACTURER;
                    }

                    // power key press to wake the display on these devices
                    if(text.toUpperCase().contains("HUAWEI") && (this.blackScreen || this.screenState != 1)) {
                        Device.pressReleaseKeycode(26, 0, 0);
                    }

                }


            } catch (Throwable ex) {
                this.log.error("brightScreen():", ex);
            }
            this.blackScreen = false;

        }
    }




    public void closeMainSocket() {
        synchronized(this.mainSocketLock) {
            if(this.apkSocket != null) {
                try {
                    this.log.info("close main socket: " + this.apkSocket);
                    this.apkSocket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                this.apkSocket = null;
            }
        }
    }

    public void closeServerSocket() {
        synchronized(lock) {
            try {
                if(this.serverSocket != null) {
                    this.serverSocket.close();
                }
            } catch (Exception ex) {
            }finally {
                this.serverSocket = null;
            }

        }
    }

    public void closeAcceptedSocket() {
        synchronized(this.acceptedLock) {
            try {
                if(this.acceptedSocket != null) {
                    this.acceptedSocket.close();
                }
            } catch (Exception ex) {
            }finally {
                this.acceptedSocket = null;
            }

        }
    }

    public JSONObject parseJson(ControlMessage message) {
        JSONObject object = null;

        try {
            if(message.payload != null) {
                byte[] bytes =  message.payload;
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                String jsonstr =DataUtil.readLengthPrefixed(in);
                String json =  URLDecoder.decode(jsonstr, "utf-8");
                object = new JSONObject(json);
            }
        } catch (Exception exx) {

            String text ="get json from msg("+message+")";
            this.log.error(text, exx);
        }
        return object;
    }



    public boolean isMainConnected() {
        return this.apkSocket != null && this.apkSocket.isConnected();
    }


    public void writeFully(SocketChannel channel, ByteBuffer from) {
        try {
            synchronized(this.mainSocketLock) {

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
                }finally {
                    if (key != null) {
                        key.cancel();
                    }
                    if (selector != null) {
                        selector.selectNow(); // actually perform the cancellation
                        selector.close();
                    }
                }

            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void sendStatus() throws IOException, JSONException {
        JSONObject mobilestatus = new JSONObject();
        mobilestatus.put("mobile_vip_status", AccountStatus.mobileVipStatus);
        mobilestatus.put("pc_client_vip_status", AccountStatus.pcVipStatus);
        mobilestatus.put("server_path", AccountStatus.serverPath);
        mobilestatus.put("parameters", AccountStatus.parameters);
        sendMessage(118, mobilestatus.toString(), 0);
    }

    public void sendMessage(int command, String msg, int val) throws IOException {
        ControlMessage message = null;
        if (msg != null) {
            byte[] bytes = URLEncoder.encode(msg, "UTF-8").getBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // length-prefixed payload
            out.write(DataUtil.intToBytes(bytes.length));
            out.write(bytes);
            message = new ControlMessage(out.toByteArray(), command, val);
        } else {
            message = new ControlMessage(null, command, val);
        }
        this.sendPacket(message);
    }

    public void sendPacket(ControlMessage msg) {
        if (apkSocket == null) {
            throw new NullPointerException("socket channel is null!");
        }
        ByteBuffer buffer = null;
        try {
            buffer = msg.toBuffer();
            writeFully(apkSocket, buffer);
            if (Main.DEBUG) {
                this.log.info("[" + apkSocket + "]send command " + msg.command + ".");
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ControlMessage.release(buffer);
        }

    }

    @Override
    public final void run() {
        this.log.info("run.");

        try {
            while(!this.stopped) {
                this.log.info("accept...");
                this.acceptedSocket = this.serverSocket.accept();
                this.log.info("new connection: " + this.acceptedSocket + ".");

                try {
                    this.timeoutHandler.removeMessages(1);
                    this.timeoutHandler.sendEmptyMessageDelayed(1, 100L);
                    this.verified = false;

                    ControlMessage request=FrameIO.readMessage(this.log,this.acceptedSocket);

                    if(request.command == 105) {
                        this.log.info("# received 'Stop Process' protocol.");
                        JSONObject stopobj = this.parseJson(request);
                        if(stopobj == null || !stopobj.has("apk_version")) {
                            Main.exitApp();
                            break;
                        }
                        this.log.info("Stop message of json: " + stopobj);
                        String[] verparts = stopobj.getString("apk_version").split("\\.");
                        if(verparts.length > 2) {
                            if("ms_tcg(3.0.46.16143)".contains("(" + verparts[0] + "." + verparts[1] + "." + verparts[2] + ".")) {
                                this.closeAcceptedSocket();
                                continue;
                            }
                            Main.exitApp();

                            break;

                        }
                    }else if(request.command == 125) {
                        Main.DEBUG = request.value == 1;
                        this.log.info("Main.DEBUG = " + Main.DEBUG);
                        this.closeAcceptedSocket();
                        continue;
                    }

                    JSONObject reqjson = this.parseJson(request);
                    boolean valid = reqjson != null && reqjson.getInt("product_id") == 17;
                    if(valid) {
                        this.verified = true;
                    } else {
                        this.log.error("illegal connection request!");
                        this.closeAcceptedSocket();
                        continue;
                    }
                } catch (Exception msgex) {
                    this.log.error("handle connection request:", msgex);
                    this.closeAcceptedSocket();
                    continue;
                }

                this.closeMainSocket();
                this.apkSocket = this.acceptedSocket;

                SocketWorker communication=new SocketWorker(this, this.apkSocket,1);
                communication.start();

            }
        } catch (Exception ex) {
            this.log.error("###", ex);
        } finally {
            this.closeServerSocket();
        }

        this.log.info("exit.");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
