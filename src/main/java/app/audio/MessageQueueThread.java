package app.audio;

import android.os.Build;

import app.account.AccountStatus;
import app.capture.CommandRunner;
import app.capture.DataUtil;
import app.capture.DeviceHelper;
import app.capture.ScreenShot;
import app.capture.TaskExecutor;
import app.control.AppState;
import app.control.ControlReadThread;
import app.control.EnvCheckThread;
import app.control.StartupTask;
import app.task.ThreadTask;
import projection.ProjectionServer;
import projection.ScreenEncoder;
import projection.ScreenProjector;
import protocol.ControlMessage;
import sharefile.FrameIO;

import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.lornevan.tcg.mobileserver.Main;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thread class with two roles picked by the constructor: mode 0 drains an AudioRecordTask's send
 * queue to a socket channel, any other mode drains a bounded queue of control messages. The casts
 * on target only hold for the role that constructor set up.
 */
public final class MessageQueueThread extends Thread {
  public final int mode;
  public final Runnable owner;

  // exited flag
  public boolean exited = false;

  // audio: the socket channel; control: the message queue
  public Object target;

  /**
   * Audio role. It is a daemon, so it never keeps the process alive on its own.
   */
  public MessageQueueThread(AudioRecordTask recordTask, SocketChannel socketChannel) {
    this.mode = 0;
    this.owner = recordTask;
    this.setName("queue");
    this.setDaemon(true);

    // audio
    this.target = socketChannel;
  }

  /**
   * Control role. The queue holds at most 100 messages, and enqueue blocks while it is full. This
   * thread is not set as a daemon.
   */
  public MessageQueueThread(ControlReadThread controlReadThread) {
    this.mode = 1;
    this.owner = controlReadThread;
    this.setName("ThreadHandleRecMessage");

    // control
    this.target = new ArrayBlockingQueue<>(100);
  }

  /** Audio Class Section **/
  // audio
  private void sendAudio() {
    // The buffer starts at 1024 bytes and is replaced only when a frame does not fit. It never
    // shrinks.
    ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
    AudioRecordTask recordTask = (AudioRecordTask) owner;
    while (!exited) {
      try {
        // block access queue
        byte[] data = recordTask.sendQueue.take();
        if (null != target) {
          // check buffer capacity
          int length = 4 + data.length;
          if (byteBuffer.capacity() < length) {
            byteBuffer = ByteBuffer.allocate(length);
            if (Main.DEBUG) {
              recordTask.recorder.log.info("new audio buffer capacity: " + byteBuffer.capacity());
            }
          } else {
            byteBuffer.clear();
          }
          // write data
          byteBuffer.put(DataUtil.intToBytes(data.length));
          byteBuffer.put(data);
          byteBuffer.flip();
          // write to socketChannel
          int bytes = ((SocketChannel) target).write(byteBuffer);
          if (bytes >= data.length) {
            if (Main.DEBUG) {
              recordTask.recorder.log.info("send audio data length: " + data.length);
            }
          } else {
            recordTask.recorder.log.error("### socketChannel write data error!");
            break;
          }
        } else {
          recordTask.recorder.log.error("'socketChannel' is null when sending audio datas!");
          break;
        }
      } catch (InterruptedException | IOException e) {
        recordTask.recorder.log.error("send audio msg to mobile:", e);
        break;
      }
    }
    // On exit the recorder's queue is emptied and set to null, so later
    // AudioRecordTask.queueAudioData calls throw IOException instead of blocking on a queue nobody
    // drains.
    recordTask.sendQueue.clear();
    recordTask.sendQueue = null;
    target = null;
    recordTask.recorder.log.info("exit to send audio msg to mobile.");
  }

  /** Control Class Section **/
  public void enqueue(ControlMessage msg) throws Exception {
    // Messages are refused after exit. Otherwise put blocks while 100 messages are waiting, and a
    // wait over 200 ms is only logged.
    if (exited) {
      throw new Exception(this.getName() + " has exited!");
    }
    long startTs = System.currentTimeMillis();
    ((ArrayBlockingQueue) target).put(msg);
    long spendTs = System.currentTimeMillis() - startTs;
    if (spendTs > 200) {
      ((ControlReadThread) owner).log.error("### Putting message into queue spend too much times: " + spendTs);
    }
  }
  // control
  private void processControl() {
    ControlReadThread crt = (ControlReadThread) owner;
    crt.log.info(this + ": begin to handle receive message");
    // connected is read once when the thread starts. It decides for the whole life of the thread
    // whether forwarded messages go through writeCommand or forwardControlMsg.
    boolean connected = false;
    if (!FrameIO.isShareFileMode()) {
      crt.stopProjection();
    } else {
      connected = true;
    }
    while (!exited) {
      try {
        ControlMessage msg = (ControlMessage) ((ArrayBlockingQueue) target).take();
        // The first message of any type other than 1111 and 1077 runs the one-time setup.
        // socketBroken is set before the work, so a failure inside is logged and the setup is not
        // retried.
        if (msg.command != 1111 && msg.command != 1077) {
            crt.server.setMainSocket(crt.channel);
            if (!crt.socketBroken) {
                try {
                    crt.socketBroken = true;
                    AccountStatus.firstValue = null;
                    AccountStatus.secondValue = null;
                    // Calibration values are reset before the init thread starts.
                    AccountStatus.firstIndex = AccountStatus.secondIndex = 0;
                    new EnvCheckThread().start();
                    if (connected) {
                        crt.startShareFileForwarding();
                    }
                    ControlReadThread.startHeartbeat(crt);
                    ControlMessage tmpMsg = new ControlMessage(null, 108, 1);
                    crt.server.apkListener.sendPacket(tmpMsg);
                    Thread.sleep(10);
                } catch (Exception e) {
                    crt.log.error("send msg[" + "PROTOCOL_CONTROL_SOCKET_CONNECTION_STATUS_REPLY" + "]:", e);
                }
            }
        }
        // true: the message is passed on after the switch
        boolean isRedirect = true;
        // A case that fully handles a message clears isRedirect. Every other message, including
        // ones that also start a task such as 320 or 1169, is forwarded after the switch.
        switch (msg.command) {
          case 298:
            TaskExecutor.execute(new StartupTask(crt, 0));
            isRedirect = false;
            break;
          case 320:
            TaskExecutor.execute(new DispatchTask(crt, msg, 4));
            break;
          case 1111:
            new androidx.activity.result.ControlReply(crt.channel.socket()).send();
            isRedirect = false;
            break;
          case 1117:
            crt.server.sendToMainClient(new ControlMessage(null, 1118, 0));
            isRedirect = false;
            break;

          // The projection cases act only when reflection projection is on. In any other case 1025
          // may start projection, and 1027, 1053 and 1149 are forwarded.
          case 1025:
            if (Main.isReflectProjection()) {
              try {
                JSONObject json = ControlReadThread.decodeJson(msg);
                boolean h265Codec = DeviceHelper.supportsHevcEncoder();
                ProjectionServer.getInstance().setListener(crt.server.apkListener);
                ProjectionServer.getInstance().startSocketServer();
                ProjectionServer.getInstance().setFrameListener(crt.server);
                json.put("supportProjection", true);
                json.put("supportH265", h265Codec);
                // The device name is expected in the form "brand-model", giving brand "brand" and
                // model "model". A name without a dash throws at index 1; the outer catch logs it,
                // and the message is neither answered nor forwarded.
                String deviceName [] = DeviceHelper.getDeviceModel().split("-");
                json.put("brand", deviceName[0]);
                json.put("model", deviceName[1]);
                crt.server.sendJsonMessage(1026, json.toString(), 0);
                isRedirect = false;
                crt.log.info("Projection[CONNECTION_REQUEST]: " + json.toString());
              } catch (JSONException e) {
                crt.log.error("handle PROTOCOL_PROJECTION_CONNECTION_REQUEST", e);
              }
            } else if (connected) {
              crt.startProjection();
            }
            break;
          case 1027:
            if (Main.isReflectProjection()) {
              try {
                JSONObject json = ControlReadThread.decodeJson(msg);
                int codeType = json.getInt("encodeType");
                crt.log.info("Projection[CHANGE_SCREEN_ATTRIBUTE]: " + json.toString());
                ProjectionServer projectionServer = ProjectionServer.getInstance();
                // If the type is unchanged or nothing is running, the attributes are applied in
                // place. Type 3 goes to ScreenProjector with quality before resolution; the
                // encoder takes resolution first.
                if (codeType == projectionServer.encodeType || !projectionServer.isProjectionConnected()) {
                  projectionServer.encodeType = codeType;
                  if (codeType == 3) {
                    ScreenProjector.getInstance().applyAttributes(true, json.getInt("quality"), json.getInt("resolution"));
                  } else {
                		ScreenEncoder encoder = ScreenEncoder.getInstance();
                		encoder.encoderType = codeType;
                		encoder.changeAttributes(
                		    json.getInt("resolution"), json.getInt("quality"),
                		    json.getInt("iFrameInter"), json.getInt("qualityRate"),
                		    json.getInt("bitrateMode"), json.getInt("fps"), json.getInt("bitrate"),
                		    true, true);
                  }
                } else {
                  // For a new type while projection runs, the JSON is stored as initParams with
                  // attributeChanged set, and then the encoder type is switched.
                  if (codeType == 1 || codeType == 2) {
                		ScreenEncoder encoder = ScreenEncoder.getInstance();
                		encoder.encoderType = codeType;
                		encoder.params = json;
                		encoder.changeAttribute = true;
                  } else if (codeType == 3) {
                    ScreenProjector.getInstance().jsonConfig = json;
                    ScreenProjector.getInstance().attributeChanged = true;
                  }
                  projectionServer.encodeType = codeType;
                  projectionServer.switchEncodeType(codeType);
                  crt.log.info("Projection switch encode type " + codeType + " complete.");
                }
                isRedirect = false;
                crt.log.info("Projection[CHANGE_SCREEN_ATTRIBUTE] completed: " + json.toString());
              } catch (JSONException e) {
                crt.log.error("handle PROTOCOL_PROJECTION_CHANGE_SCRREN_ATTRIBUTE_REQUEST", e);
              }
            }
            break;
          case 1053:
            if (Main.isReflectProjection()) {
              try {
                JSONObject json = ControlReadThread.decodeJson(msg);
                int codeType = json.getInt("encodeType");
                crt.log.info("Projection[START_REQUEST]: " + json.toString());
                // Any encode type outside 1 to 3 falls back to 1.
                codeType = codeType == 1 || codeType == 2 || codeType == 3 ? codeType : 1; // force set default type
                ProjectionServer.getInstance().encodeType = codeType;
                if (codeType == 3) {
                	ScreenProjector.getInstance().jsonConfig = json;
                } else {
              		ScreenEncoder encoder = ScreenEncoder.getInstance();
              		encoder.encoderType = codeType;
              		encoder.params = json;
                }
                isRedirect = false;
                crt.server.sendJsonMessage(1052, json.toString(), 0);
              } catch (JSONException e) {
                crt.log.error("hand PROTOCOL_PROJECTION_START_REQUEST:", e);
              }
            }
            break;
          case 1149:
            if (Main.isReflectProjection()) {
              // isRedirect is cleared before the capture starts, so a failed capture is still not
              // forwarded.
              isRedirect = false;
              try {
                (new ScreenShot(msg, crt)).start();
              } catch (Exception e) {
                crt.log.error("startShareFileForwarding():", e);
              }
            }
            break;
          case 1061:
            // The device info is stored and the message is still forwarded.
            try {
                JSONObject json = ControlReadThread.decodeJson(msg);
                AppState.getInstance().deviceName = json.getString("connected_device_name");
                AppState.getInstance().mode = json.getInt("connected_mode");
            } catch (JSONException e) {
                crt.log.error("PROTOCOL_CONNECTED_DEVICE_INFO_REQUEST", e);
            }
            break;
          case 1067: {
            crt.server.apkListener.turnOffScreen();
            isRedirect = false;
            break;
          }
          case 1089:
            try {
              JSONObject json = ControlReadThread.decodeJson(msg);
              AppState.getInstance();
              json.getString("client_version");
            } catch (JSONException e) {
              crt.log.error("get client_version:", e);
            }
            break;
          // volume requests
          case 1037:
          case 1039:
          case 1041:
          case 1043:
          case 1045:
          case 1047:
            // Above SDK 33 the volume change is made by starting an activity through a shell
            // command with a 5 s timeout. The reply uses type + 1 and echoes the request JSON.
            // JSON errors here reach the outer catch, and the message is dropped. On older
            // versions the message is forwarded.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
              JSONObject json = ControlReadThread.decodeJson(msg);
              int volume = json.getInt("volume");
              String cmdArr [] = new String[] {
  "am start -n com.lornevan.tcg/com.lornevan.tcg.activity.ActivityEmptyForSkip --ei action 3 --ei type "+ msg.command + " --ei volume " + volume
              };
              CommandRunner.runShellCommands(cmdArr, false, false, 5000L);
              crt.sendMessage(msg.command + 1, json.toString());
              isRedirect = false;
            }
            break;
          case 1105:
            // This case only runs the task above SDK 33 with the screen off. The message is
            // forwarded in every case.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU && !ServiceManager.getPowerManager().isScreenOn(0)) {
              ThreadTask threadTask = new ThreadTask(13, this);
              TaskExecutor.execute(threadTask);
            }
            break;
          case 1123:
            try {
                JSONObject json = ControlReadThread.decodeJson(msg);
                // result starts false and becomes true only if the screen call returns. The reply
                // is sent either way. screen_mode 0 brightens the screen; any other value blanks
                // it.
                json.put("result", false);
                int type = json.getInt("screen_mode");
                if (type == 0) {
                  try {
                    crt.server.apkListener.turnOnScreen();
                    json.put("result", true);
                  } catch (Exception e) {
                    crt.log.error("bright screen:", e);
                  }
                } else {
                  try {
                    crt.server.apkListener.turnOffScreen();
                    json.put("result", true);
                  } catch (Exception e) {
                    crt.log.error("black screen:", e);
                  }
                }
                isRedirect = false;
                crt.server.sendJsonMessage(msg.command + 1, json.toString(), 0);
            } catch (JSONException e) {
                crt.log.error("get screen_mode:", e);
            }
            break;
          case 1141:
            // A timeout in either step skips the 2 s wait below. The reply always carries result
            // 0.
            boolean timeoutEx = false;
            String name = null;
            try {
                name = DeviceHelper.getForegroundPackage(5000, AppState.getInstance().permissionDenied);
            } catch (Exception e) {
              timeoutEx = (e instanceof TimeoutException);
              crt.log.error("PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
            }
            try {
              // The activity is launched when the foreground lookup failed (name null) or returned
              // another package. The command runs while holding DeviceHelper.lock.
              if (name == null || !name.equals("com.lornevan.tcg")) {
                  synchronized (DeviceHelper.lock) {
                    CommandRunner.runShellCommands(new String[]{"am start -n com.lornevan.tcg/com.lornevan.tcg.activity.ActivityEmptyForSkip --ei action 1"}, false, false, 5000L);
                  }
              }
            } catch (Exception e) {
              if (e instanceof TimeoutException) {
                  timeoutEx = true;
              }
              crt.log.error("PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
            }
            try {
              if (!timeoutEx) {
                Thread.sleep(2000);
              }
              isRedirect = false;
              JSONObject json = new JSONObject();
              json.put("result", 0);
              crt.server.sendJsonMessage(msg.command + 1, json.toString(), 0);
            } catch (Exception e) {
              crt.log.error("PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
            }
            break;
          case 1169:
            TaskExecutor.execute(new StartupTask(crt, 2));
            break;
          default:
            // Passthrough to mobile.
            break;
        }
        if (isRedirect) {
          if (connected) {
            ControlReadThread.writeCommand(crt, msg);
          } else {
            crt.forwardControlMsg(msg);
          }
        }
      } catch (Exception e) {
        // An exception ends only the current message. Only exited stops the loop.
        crt.log.error("handle msg:", e);
      }
    }
    // Projection is stopped whenever the control loop ends.
    crt.stopProjection();
    crt.log.info(this + ": The thread exit. ");
  }

  // audio & control
  @Override
  public final void run() {
    // Mode 0 sends audio; every other mode handles control messages.
    switch (mode) {
      case 0:{
        sendAudio();
      }
      break;
      default:{
        processControl();
      }
    }
  }
}
