package app.control;

import androidx.appcompat.app.AnswerHolder;

import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.lornevan.tcg.mobileserver.Main;

import app.capture.DataUtil;
import app.capture.Log4jLogger;
import app.capture.TaskExecutor;
import sharefile.FrameIO;
import inputevent.EventRecord;
import network.discovery.UdpServerThread;
import projection.ConnectionWorkerThread;
import protocol.ControlMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public final class SocketWorker extends Thread {
    public static final byte[] heartbeatLock = new byte[]{0};
    public Object channelOrLog;
    public final int type;
    public Thread controller;

    public SocketWorker() {
        this.type = 0;
    }

    private final void readCommands() {
        while (!((ApkCommThread) this.controller).stopped && this.channelOrLog != null) {
            ControlMessage controlMsg;
            try {
                controlMsg = FrameIO.readMessage(((ApkCommThread) this.controller).log, (SocketChannel) this.channelOrLog);
                if (Main.DEBUG) {
                    ((ApkCommThread) this.controller).log.info("receive command: " + controlMsg.command);
                }
            } catch (IOException e) {
                ((ApkCommThread) this.controller).log.info("socket(" + this.channelOrLog + "):", e);
                break;
            }
            try {
                switch (controlMsg.command) {
                    case 105:
                        try {
                            JSONObject json = parseJson(controlMsg);
                            if (json == null || !json.has("apk_version")) {
                                Main.exitApp();
                                break;
                            }
                            ((ApkCommThread) this.controller).log.info("Stop message of json: " + json);
                            String version = json.getString("apk_version");
                            String[] split = version.split("\\.");
                            // a version with fewer than three parts is ignored
                            if (split.length <= 2) {
                                break;
                            }
                            if ("ms_tcg(3.0.46.16143)".contains("(" + split[0] + "." + split[1] + "." + split[2] + ".")) {
                                ((ApkCommThread) this.controller).closeAcceptedSocket();
                                break;
                            }
                            Main.exitApp();
                            break;
                        } catch (Exception ex) {
                            ((ApkCommThread) this.controller).log.error("PROTOCOL_STOP_PROCESS_REQUEST", ex);
                            break;
                        }
                    case 107:
                        if (((ApkCommThread) this.controller).controlService != null) {
                            boolean mainlinked = ((ApkCommThread) this.controller).controlService.isMainConnected();
                            ((ApkCommThread) this.controller).sendPacket(new ControlMessage(null, 108, mainlinked ? 1 : 0));
                            break;
                        } else {
                            break;
                        }
                    case 109:
                        if (((ApkCommThread) this.controller).controlService != null) {
                            ((ApkCommThread) this.controller).controlService.closeControlSocket();
                            break;
                        } else {
                            break;
                        }
                    case 111: {
                        boolean result = true;
                        try {
                            JSONObject json = parseJson(controlMsg);
                            json.put("result", false);
                            int screenMode = json.getInt("screen_mode");
                            if (screenMode == 0) {
                                try {
                                    ((ApkCommThread) this.controller).turnOnScreen();
                                    result = true;
                                } catch (Exception ex) {
                                    ((ApkCommThread) this.controller).log.error("bright screen:", ex);
                                    result = false;
                                }
                            } else {
                                try {
                                    ((ApkCommThread) this.controller).turnOffScreen();
                                } catch (Exception ex) {
                                    ((ApkCommThread) this.controller).log.error("black screen:", ex);
                                    result = false;
                                }
                            }
                            json.put("result", result);
                            ((ApkCommThread) this.controller).sendMessage(112, json.toString(), 0);
                            break;
                        } catch (Exception ex) {
                            ((ApkCommThread) this.controller).log.error("get screen_mode:", ex);
                            break;
                        }
                    }
                    case 113:
                        try {
                            JSONObject json = parseJson(controlMsg);
                            ((ApkCommThread) this.controller).screenState = json.getInt("screen_interactive_state");
                            ((ApkCommThread) this.controller).log.info("receive screenInteractiveState(" + ((ApkCommThread) this.controller).screenState + ") " + (((ApkCommThread) this.controller).screenState == 0 ? "SCREEN_STATE_OFF" : "SCREEN_STATE_ON"));
                            break;
                        } catch (Exception ex) {
                            ((ApkCommThread) this.controller).log.error("SCREEN_INTERACTIVE:", ex);
                            break;
                        }
                    case 117:
                        ((ApkCommThread) this.controller).sendStatus();
                        break;
                    case 119:
                        try {
                            JSONObject json = parseJson(controlMsg);
                            if (Main.DEBUG) {
                                ((ApkCommThread) this.controller).log.info("installing apk: " + json.toString());
                            }
                            String filePath = json.getString("filePath");
                            json.getString("name");
                            json.getString("versionName");
                            long versionCode = json.getLong("versionCode");
                            String packageName = json.getString("packageName");
                            EventRecord task = new EventRecord();
                            task.count = 0;
                            task.label = filePath;
                            task.timestamp = versionCode;
                            task.text = packageName;
                            boolean loop = json.getBoolean("loop");
                            if (loop) {
                                ApkInstallChecker.addPendingInstall(task);
                            }
                            ControlServer controlServer = ((ApkCommThread) this.controller).controlService;
                            ApkInstallChecker updateThread = new ApkInstallChecker();
                            updateThread.log = new Log4jLogger("ThreadCheckApkInstall");
                            updateThread.replyChannel = controlServer;
                            updateThread.apkChannel = (ApkCommThread) this.controller;
                            updateThread.installTask = task;
                            updateThread.loopCheck = loop;
                            updateThread.start();
                            break;
                        } catch (Exception ex) {
                            ((ApkCommThread) this.controller).log.error("PROTOCOL_CHECK_PACKAGE_INSTALLED_REQUEST:", ex);
                            break;
                        }
                    case 121:
                        try {
                            JSONObject json = parseJson(controlMsg);
                            if (Main.DEBUG) {
                                ((ApkCommThread) this.controller).log.info("removing install apk: " + json.getString("packageName"));
                            }
                            ApkInstallChecker.clearRequest(json.getString("packageName"));
                            break;
                        } catch (Exception ex) {
                            ((ApkCommThread) this.controller).log.error("PROTOCOL_REMOVE_INSTALLING_APK_REPLY:", ex);
                            break;
                        }
                    case 123:
                        try {
                            JSONObject json = parseJson(controlMsg);
                            if (Main.DEBUG) {
                                ((ApkCommThread) this.controller).log.info("exe cmd: " + json.toString());
                            }
                            json.getBoolean("sync");
                            TaskExecutor.execute(new androidx.appcompat.app.ShellCommandTask(this, json, controlMsg, 1));
                            break;
                        } catch (Exception ex) {
                            ((ApkCommThread) this.controller).log.error("PROTOCOL_EXE_CMD_REQUEST:", ex);
                            break;
                        }
                    case 125:
                        Main.DEBUG = controlMsg.value == 1;
                        ((ApkCommThread) this.controller).log.info("Main.DEBUG = " + Main.DEBUG);
                        break;
                    case 127:
                        if (((ApkCommThread) this.controller).controlService != null) {
                            ((ApkCommThread) this.controller).controlService.startRunningPackageThread();
                            break;
                        } else {
                            ((ApkCommThread) this.controller).log.error("threadControlServer is null, can not handle PROTOCOL_SEND_FOREGROUND_PACKAGE_NAME_REQUEST.");
                            break;
                        }
                    case 129: {
                        JSONObject json = new JSONObject();
                        String connectedDeviceName = AppState.getInstance().deviceName;
                        json.put("connected_device_name", connectedDeviceName);
                        json.put("connected_mode", AppState.getInstance().mode);
                        ((ApkCommThread) this.controller).sendMessage(130, json.toString(), 0);
                        break;
                    }
                    case 132:
                        try {
                            JSONObject resp = parseJson(controlMsg);
                            AnswerHolder responseBox = RunningPackageThread.instance.responseBox;
                            synchronized (responseBox) {
                                responseBox.answer = resp;
                                responseBox.notify();
                            }
                            break;
                        } catch (Exception ex) {
                            ((ApkCommThread) this.controller).log.error("PROTOCOL_GET_RUNNING_APP_PACKAGE_NAME_REPLY:", ex);
                            break;
                        }
                    default:
                        ((ApkCommThread) this.controller).log.error("###unknown command: " + controlMsg.toString());
                        break;
                }
            } catch (Exception e) {
                ((ApkCommThread) this.controller).log.error("handle " + controlMsg + ":", e);
            }
        }
        if (this.channelOrLog != null) {
            try {
                ((SocketChannel) this.channelOrLog).close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                this.channelOrLog = null;
            }
        }
        UdpServerThread.wakeWaiter();
        ((ApkCommThread) this.controller).log.info("socketRead exit. socketChannelMain connect status: " + ((ApkCommThread) this.controller).isMainConnected());
        if (!((ApkCommThread) this.controller).stopped) {
            androidx.activity.ApkRestartTask restartTask = new androidx.activity.ApkRestartTask(12, this);
            new Thread(restartTask).start();
        }
    }

    private final void readControlMessages() {
        ((ForwardControlServer) this.controller).log.info("Socket of read control msg from apk run.");
        while (!((ForwardControlServer) this.controller).stopped && this.channelOrLog != null) {
            ControlMessage controlMsg;
            try {
                controlMsg = FrameIO.readMessage(((ForwardControlServer) this.controller).log, (SocketChannel) this.channelOrLog);
                if (Main.DEBUG) {
                    ((ForwardControlServer) this.controller).log.info("read msg " + controlMsg.command);
                }
            } catch (IOException e) {
                ((ForwardControlServer) this.controller).log.error("read channel:", e);
                break;
            }
            try {
                if (((ForwardControlServer) this.controller).server.isMainConnected()) {
                    ((ForwardControlServer) this.controller).server.sendToMainClient(controlMsg);
                } else if (Main.DEBUG) {
                    ((ForwardControlServer) this.controller).log.warn("failed to send " + controlMsg + " to PC-Client, there is not connection.");
                }
            } catch (Exception e) {
                ((ForwardControlServer) this.controller).log.info("send msg to PC-Client", e);
            }
        }
        ForwardControlServer socketForApk = (ForwardControlServer) this.controller;
        SocketChannel socket = (SocketChannel) this.channelOrLog;
        synchronized (socketForApk.socketLock) {
            if (socket != null) {
                try {
                    socketForApk.log.info("close socket: " + socket);
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        ((ForwardControlServer) this.controller).log.info("Socket of read msg exit.");
    }

    public SocketWorker(Thread ownerThread, SocketChannel socketChannel, int type) {
        this.type = type;
        this.controller = ownerThread;
        this.channelOrLog = socketChannel;
    }

    public synchronized void closeSocket() {
        try {
            if (this.channelOrLog != null) {
                try {
                    ((ProjectionServerThread) this.controller).logger.warn("close client socket[" + this.channelOrLog + "] connection.");
                    ((SocketChannel) this.channelOrLog).close();
                } catch (Exception e) {
                }
            }
        } finally {
            this.channelOrLog = null;
        }
    }

    public JSONObject parseJson(ControlMessage controlMsg) {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(controlMsg.payload);
            String jsonStr = DataUtil.readLengthPrefixed(is);
            jsonStr = URLDecoder.decode(jsonStr, "utf-8");
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            ((ApkCommThread) this.controller).log.error("", e);
            return null;
        }
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0: {
                Log4jLogger logger = (Log4jLogger) this.channelOrLog;
                logger.info("Thread of sending heartbeat run.");
                while (true) {
                    synchronized (heartbeatLock) {
                        try {
                            heartbeatLock.wait(2000L);
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                    try {
                        ControlServer controlServer = (ControlServer) this.controller;
                        if (controlServer.mainSocket != null) {
                            controlServer.sendToMainClient(new ControlMessage(null, 1118, 0));
                            continue;
                        }
                    } catch (Exception e2) {
                        logger.error("send heartbeat:", e2);
                        ((ControlServer) this.controller).closeMainSocket();
                    }
                    // stop once there is no main socket or sending failed
                    break;
                }
                logger.info("Thread of sending heartbeat exit.");
                return;
            }
            case 1:
                readCommands();
                return;
            case 2: {
                MaServerThread serverThread = (MaServerThread) this.controller;
                while (!serverThread.stopped && this.channelOrLog != null) {
                    try {
                        ControlMessage controlMsg = FrameIO.readMessage(serverThread.log, (SocketChannel) this.channelOrLog);
                        serverThread.log.info("receive command from ma: " + controlMsg.command);
                        switch (controlMsg.command) {
                            case 115:
                                try {
                                    serverThread.unregisterRotationWatcher();
                                } catch (Exception e3) {
                                    serverThread.log.error("unRegisterRotationWatcher:", e3);
                                }
                                break;
                            case 384:
                                try {
                                    serverThread.sendDisplayInfo(ServiceManager.getDisplayManager().getDisplayInfo(0));
                                } catch (Exception e3) {
                                    serverThread.log.error("sendDeviceInfo:", e3);
                                }
                                serverThread.registerRotationWatcher();
                                break;
                        }
                    } catch (IOException e4) {
                        serverThread.log.info("ThreadReceiveProtocolFromMA->SocketReadThread:", e4);
                        break;
                    }
                }
                if (this.channelOrLog != null) {
                    try {
                        ((SocketChannel) this.channelOrLog).close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    } finally {
                        this.channelOrLog = null;
                    }
                }
                serverThread.log.info("ThreadReceiveProtocolFromMA->SocketReadThread exit.");
                return;
            }
            case 3:
                readControlMessages();
                return;
            default:
                ((ProjectionServerThread) this.controller).logger.info("Thread of SocketReadProThread running.");
                try {
                    JSONObject resultMsg = new JSONObject();
                    resultMsg.put("connect_status", 1);
                    resultMsg.put("connect_model", 2);
                    ((ProjectionServerThread) this.controller).sender.sendMessage(102, resultMsg.toString(), 0);
                } catch (Exception e6) {
                    ((ProjectionServerThread) this.controller).logger.warn("writeMsg PROTOCOL_PROJECTION_SOCKET_CONNECTION_STATUS_REPLY:", e6);
                }
                try {
                    ControlMessage msg = new ControlMessage(null, 115, 0);
                    Transmitter instance = Transmitter.getInstance();
                    ByteBuffer buf = msg.toBuffer();
                    byte[] data = new byte[buf.limit()];
                    buf.get(data);
                    ControlMessage.release(buf);
                    instance.writeData(data, true);
                    Thread.sleep(14L);
                } catch (Exception e7) {
                    ((ProjectionServerThread) this.controller).logger.error("send HADNSHAKE_SUCCESS:", e7);
                }
                try {
                    while (!((ProjectionServerThread) this.controller).stopped && this.channelOrLog != null) {
                        try {
                            ControlMessage controlMsg2 = FrameIO.readMessage(((ProjectionServerThread) this.controller).logger, (SocketChannel) this.channelOrLog);
                            int errorTimes = 0;
                            // retry every 4 ms until the data channel accepts the message or 400 is passed
                            while (!((ProjectionServerThread) this.controller).stopped && this.channelOrLog != null) {
                                errorTimes += 4;
                                if (errorTimes > 400) {
                                    ((ProjectionServerThread) this.controller).logger.info("*miss command " + controlMsg2.command + ". errorTimes " + errorTimes + ".");
                                    break;
                                }
                                Transmitter instance2 = Transmitter.getInstance();
                                ByteBuffer buf2 = controlMsg2.toBuffer();
                                byte[] data2 = new byte[buf2.limit()];
                                buf2.get(data2);
                                ControlMessage.release(buf2);
                                if (instance2.writeData(data2, false)) {
                                    break;
                                }
                                Thread.sleep(4L);
                            }
                            if (Main.DEBUG) {
                                ((ProjectionServerThread) this.controller).logger.info("write Data(" + controlMsg2.command + ") Into Data 1 success.");
                            }
                        } catch (Exception e8) {
                            ((ProjectionServerThread) this.controller).logger.error("", e8);
                            break;
                        }
                    }
                } catch (Exception e11) {
                    ((ProjectionServerThread) this.controller).logger.error("", e11);
                } finally {
                    try {
                        JSONObject resultMsg2 = new JSONObject();
                        resultMsg2.put("connect_status", 0);
                        resultMsg2.put("connect_model", 2);
                        ((ProjectionServerThread) this.controller).sender.sendMessage(102, resultMsg2.toString(), 0);
                    } catch (Exception e9) {
                        ((ProjectionServerThread) this.controller).logger.error("writeMsg PROTOCOL_PROJECTION_SOCKET_CONNECTION_STATUS_REPLY:", e9);
                    }
                    closeSocket();
                    SocketChannel dataChannel = ((ProjectionServerThread) this.controller).dataChannel;
                    if (dataChannel == null || !dataChannel.isConnected()) {
                        ConnectionWorkerThread dataSocketThread = ((ProjectionServerThread) this.controller).dataThread;
                        if (dataSocketThread != null) {
                            dataSocketThread.stopRequested = true;
                            dataSocketThread.interrupt();
                            ((ProjectionServerThread) this.controller).dataThread = null;
                        }
                    }
                    ((ProjectionServerThread) this.controller).logger.info("Thread of SocketReadProThread exit.");
                }
                return;
        }
    }
}
