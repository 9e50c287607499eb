package app.audio;

import android.os.Build;

import app.control.CalibrationTask;
import app.control.ControlConfig;
import app.control.ControlReadThread;
import app.control.InitThread;
import app.message.Message;
import app.monitor.AppManager;
import app.monitor.ByteUtil;
import app.monitor.CommandExecutor;
import app.monitor.ImageCapturer;
import app.monitor.TaskExecutor;
import app.projection.ConnectionManager;
import app.projection.ProjectionEncoder;
import app.projection.ProjectionSession;
import app.state.CalibrationState;
import app.state.MessageIO;
import app.task.ThreadTask;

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
 * One thread class with two roles picked by the constructor: mode 0 drains an AudioRecorder's send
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
  public MessageQueueThread(AudioRecorder ar, SocketChannel socketChannel) {
    this.mode = 0;
    this.owner = ar;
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
    AudioRecorder ar = (AudioRecorder) owner;
    while (!exited) {
      try {
        // block access queue
        byte[] data = (byte[]) ar.sendQueue.take();
        if (null != target) {
          // check buffer capacity
          int length = 4 + data.length;
          if (byteBuffer.capacity() < length) {
            byteBuffer = ByteBuffer.allocate(length);
            if (Main.DEBUG) {
              ar.host.log.info("new audio buffer capacity: " + byteBuffer.capacity());
            }
          } else {
            byteBuffer.clear();
          }
          // write data
          byteBuffer.put(ByteUtil.intToBytes(data.length));
          byteBuffer.put(data);
          byteBuffer.flip();
          // write to socketChannel
          int bytes = ((SocketChannel) target).write(byteBuffer);
          if (bytes >= data.length) {
            if (Main.DEBUG) {
              ar.host.log.info("send audio data length: " + data.length);
            }
          } else {
            ar.host.log.error("### socketChannel write data error!");
            break;
          }
        } else {
          ar.host.log.error("'socketChannel' is null when sending audio datas!");
          break;
        }
      } catch (InterruptedException | IOException e) {
        ar.host.log.errorWithCause("send audio msg to mobile:", e);
        break;
      }
    }
    // On exit the recorder's queue is emptied and set to null, so later
    // AudioRecorder.sendAudioData calls throw IOException instead of blocking on a queue nobody
    // drains.
    ar.sendQueue.clear();
    ar.sendQueue = null;
    target = null;
    ar.host.log.info("exit to send audio msg to mobile.");
  }

  /** Control Class Section **/
  public void enqueue(Message msg) throws Exception {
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
    if (!MessageIO.isConnected()) {
      crt.stopProjection();
    } else {
      connected = true;
    }
    while (!exited) {
      try {
        Message msg = (Message) ((ArrayBlockingQueue) target).take();
        // The first message of any type other than 1111 and 1077 runs the one-time setup.
        // socketBroken is set before the work, so a failure inside is logged and the setup is not
        // retried.
        if (msg.type != 1111 && msg.type != 1077) {
            crt.server.socketChannel = crt.channel;
            if (!crt.socketBroken) {
                try {
                    crt.socketBroken = true;
                    CalibrationState.firstValue = null;
                    CalibrationState.secondValue = null;
                    // Calibration values are reset before the init thread starts.
                    CalibrationState.firstIndex = CalibrationState.secondIndex = 0;
                    new InitThread().start();
                    if (connected) {
                        crt.startCapture();
                    }
                    ControlReadThread.startHeartbeat(crt);
                    Message tmpMsg = new Message(null, 108, 1);
                    crt.server.handler.post(tmpMsg);
                    Thread.sleep(10);
                } catch (Exception e) {
                    crt.log.errorWithCause("send msg[" + "PROTOCOL_CONTROL_SOCKET_CONNECTION_STATUS_REPLY" + "]:", e);
                }
            }
        }
        // true: the message is passed on after the switch
        boolean isRedirect = true;
        // A case that fully handles a message clears isRedirect. Every other message, including
        // ones that also start a task such as 320 or 1169, is forwarded after the switch.
        switch (msg.type) {
          case 298:
            TaskExecutor.execute(new CalibrationTask(crt, 0));
            isRedirect = false;
            break;
          case 320:
            TaskExecutor.execute(new TaskRunnable(crt, msg, 4));
            break;
          case 1111:
            new androidx.activity.result.b_2(crt.channel.socket()).k();
            isRedirect = false;
            break;
          case 1117:
            crt.server.sendMessage(new Message(null, 1118, 0));
            isRedirect = false;
            break;

          // The projection cases act only when reflection projection is on. In any other case 1025
          // may start projection, and 1027, 1053 and 1149 are forwarded.
          case 1025:
            if (Main.isReflectProjection()) {
              try {
                JSONObject json = ControlReadThread.decodeJson(msg);
                boolean h265Codec = AppManager.hasHevcEncoder();
                ConnectionManager.getInstance().handler = crt.server.handler;
                ConnectionManager.getInstance().init();
                ConnectionManager.getInstance().server = crt.server;
                json.put("supportProjection", true);
                json.put("supportH265", h265Codec);
                // The device name is expected in the form "brand-model", giving brand "brand" and
                // model "model". A name without a dash throws at index 1; the outer catch logs it,
                // and the message is neither answered nor forwarded.
                String deviceName [] = AppManager.getDeviceName().split("-");
                json.put("brand", deviceName[0]);
                json.put("model", deviceName[1]);
                crt.server.sendJson(1026, json.toString(), 0);
                isRedirect = false;
                crt.log.info("Projection[CONNECTION_REQUEST]: " + json.toString());
              } catch (JSONException e) {
                crt.log.errorWithCause("handle PROTOCOL_PROJECTION_CONNECTION_REQUEST", e);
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
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                // If the type is unchanged or nothing is running, the attributes are applied in
                // place. Type 3 goes to ProjectionSession with quality before resolution; the
                // encoder takes resolution first.
                if (codeType == connectionManager.encodeType || !connectionManager.isRunning()) {
                  connectionManager.encodeType = codeType;
                  if (codeType == 3) {
                    ProjectionSession.getInstance().changeAttribute(true, json.getInt("quality"), json.getInt("resolution"));
                  } else {
                		ProjectionEncoder pe = ProjectionEncoder.getInstance();
                		pe.codecType = codeType;
                		pe.changeAttribute(
                		    json.getInt("resolution"), json.getInt("quality"),
                		    json.getInt("iFrameInter"), json.getInt("qualityRate"),
                		    json.getInt("bitrateMode"), json.getInt("fps"), json.getInt("bitrate"),
                		    true, true);
                  }
                } else {
                  // For a new type while projection runs, the JSON is stored as initParams with
                  // attributeChanged set, and then the encoder type is switched.
                  if (codeType == 1 || codeType == 2) {
                		ProjectionEncoder pe = ProjectionEncoder.getInstance();
                		pe.codecType = codeType;
                		pe.initParams = json;
                		pe.attributeChanged = true;
                  } else if (codeType == 3) {
                    ProjectionSession.getInstance().initParams = json;
                    ProjectionSession.getInstance().attributeChanged = true;
                  }
                  connectionManager.encodeType = codeType;
                  connectionManager.switchEncodeType(codeType);
                  crt.log.info("Projection switch encode type " + codeType + " complete.");
                }
                isRedirect = false;
                crt.log.info("Projection[CHANGE_SCREEN_ATTRIBUTE] completed: " + json.toString());
              } catch (JSONException e) {
                crt.log.errorWithCause("handle PROTOCOL_PROJECTION_CHANGE_SCRREN_ATTRIBUTE_REQUEST", e);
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
                ConnectionManager.getInstance().encodeType = codeType;
                if (codeType == 3) {
                	ProjectionSession.getInstance().initParams = json;
                } else {
              		ProjectionEncoder pe = ProjectionEncoder.getInstance();
              		pe.codecType = codeType;
              		pe.initParams = json;
                }
                isRedirect = false;
                crt.server.sendJson(1052, json.toString(), 0);
              } catch (JSONException e) {
                crt.log.errorWithCause("hand PROTOCOL_PROJECTION_START_REQUEST:", e);
              }
            }
            break;
          case 1149:
            if (Main.isReflectProjection()) {
              // isRedirect is cleared before the capture starts, so a failed capture is still not
              // forwarded.
              isRedirect = false;
              try {
                (new ImageCapturer(msg, crt)).startCapture();
              } catch (Exception e) {
                crt.log.errorWithCause("startCapture():", e);
              }
            }
            break;
          case 1061:
            // The device info is stored and the message is still forwarded.
            try {
                JSONObject json = ControlReadThread.decodeJson(msg);
                ControlConfig.getInstance().connectedDeviceName = json.getString("connected_device_name");
                ControlConfig.getInstance().connectedMode = json.getInt("connected_mode");
            } catch (JSONException e) {
                crt.log.errorWithCause("PROTOCOL_CONNECTED_DEVICE_INFO_REQUEST", e);
            }
            break;
          case 1067: {
            crt.server.blankScreen();
            isRedirect = false;
            break;
          }
          case 1089:
            try {
              JSONObject json = ControlReadThread.decodeJson(msg);
              ControlConfig.getInstance();
              json.getString("client_version");
            } catch (JSONException e) {
              crt.log.errorWithCause("get client_version:", e);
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
            if (Build.VERSION.SDK_INT > 33) {
              JSONObject json = ControlReadThread.decodeJson(msg);
              int volume = json.getInt("volume");
              String cmdArr [] = new String[] {
  "am start -n com.lornevan.tcg/com.lornevan.tcg.activity.ActivityEmptyForSkip --ei action 3 --ei type "+ msg.type + " --ei volume " + volume
              };
              CommandExecutor.execute(cmdArr, false, false, 5000L);
              crt.sendMessage(msg.type + 1, json.toString());
              isRedirect = false;
            }
            break;
          case 1105:
            // This case only runs the task above SDK 33 with the screen off. The message is
            // forwarded in every case.
            if (Build.VERSION.SDK_INT > 33 && !ServiceManager.getPowerManager().isScreenOn(0)) {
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
                    crt.server.handler.brightScreen();
                    json.put("result", true);
                  } catch (Exception e) {
                    crt.log.errorWithCause("bright screen:", e);
                  }
                } else {
                  try {
                    crt.server.handler.blackScreen();
                    json.put("result", true);
                  } catch (Exception e) {
                    crt.log.errorWithCause("black screen:", e);
                  }
                }
                isRedirect = false;
                crt.server.sendJson(msg.type + 1, json.toString(), 0);
            } catch (JSONException e) {
                crt.log.errorWithCause("get screen_mode:", e);
            }
            break;
          case 1141:
            // A timeout in either step skips the 2 s wait below. The reply always carries result
            // 0.
            boolean timeoutEx = false;
            String name = null;
            try {
                name = AppManager.getForegroundPackage(5000, ControlConfig.getInstance().context);
            } catch (Exception e) {
              timeoutEx = (e instanceof TimeoutException);
              crt.log.errorWithCause("PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
            }
            try {
              // The activity is launched when the foreground lookup failed (name null) or returned
              // another package. The command runs while holding the AppManager.zeroBytes lock.
              if (name == null || !name.equals("com.lornevan.tcg")) {
                  synchronized (AppManager.zeroBytes) {
                    CommandExecutor.execute(new String[]{"am start -n com.lornevan.tcg/com.lornevan.tcg.activity.ActivityEmptyForSkip --ei action 1"}, false, false, 5000L);
                  }
              }
            } catch (Exception e) {
              if (e instanceof TimeoutException) {
                  timeoutEx = true;
              }
              crt.log.errorWithCause("PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
            }
            try {
              if (!timeoutEx) {
                Thread.sleep(2000);
              }
              isRedirect = false;
              JSONObject json = new JSONObject();
              json.put("result", 0);
              crt.server.sendJson(msg.type + 1, json.toString(), 0);
            } catch (Exception e) {
              crt.log.errorWithCause("PROTOCOL_LAUNCH_APK_ACTIVITY_REQUEST:", e);
            }
            break;
          case 1169:
            TaskExecutor.execute(new CalibrationTask(crt, 2));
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
        crt.log.errorWithCause("handle msg:", e);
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
