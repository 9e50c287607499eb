/*
 * Handles two kinds of background work for the audio and control connections, chosen by the type
 * code passed to the constructor. Type 0 is a read loop for an AudioServer: it parses each packet
 * from a socket channel as JSON and hands a recorder mode to whichever thread waits on the
 * server's recordLock. Type 4 unpacks account data from a ControlMessage, checks it remotely
 * through VipChecker, stores the PC side and mobile side results in AccountStatus, queues a
 * StartupTask and passes a mismatch to ControlReadThread. Any other type code makes run return
 * without doing anything, since the switch has no other branch.
 */
package app.audio;

import android.util.Log;

import com.lornevan.tcg.mobileserver.Main;

import app.account.AccountStatus;
import app.capture.DesDecryptor;
import app.capture.TaskExecutor;
import app.control.BufferPool;
import app.control.ControlReadThread;
import app.control.StartupTask;
import app.vip.VipChecker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Category;
import org.json.JSONObject;

import protocol.ControlMessage;

// Runs one of several small tasks, selected by type, on a target object.
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run: 0 for the audio read loop, 4 for the account check.
     */
    public final int type;
    /**
     * The channel (type 0) or ControlMessage (type 4) the task works on; not final because the
     * read loop clears it after closing the channel.
     */
    public Object target;
    /**
     * The owning thread object: an AudioServer for type 0, a ControlReadThread for type 4.
     */
    public final Object argument;

    public DispatchTask(Object target, int type, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Same as the other constructor with the thread passed first; the thread is stored as
     * argument, so run casts it to AudioServer or ControlReadThread depending on type.
     */
    public DispatchTask(Thread thread, Object target, int type) {
        this.type = type;
        this.argument = thread;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                try {
                    // Keeps reading until the server is marked exiting or interrupted; a failed
                    // read or a packet that is not valid JSON leaves the loop through the catch
                    // instead.
                    while (!((AudioServer) this.argument).exiting && !((AudioServer) this.argument).isInterrupted()) {
                        String jsonString = new String(((AudioServer) this.argument).readAudioPacket((SocketChannel) this.target));
                        JSONObject jsonObject = new JSONObject(jsonString);
                        ((AudioServer) this.argument).log.info("read json: " + jsonObject);
                        // Packets carrying audio_recoder are skipped; only recorder_model is acted
                        // on.
                        if (!jsonObject.has("audio_recoder")) {
                            if (jsonObject.has("recorder_model")) {
                                byte[] lock = ((AudioServer) this.argument).recordLock;
                                // The write and the notify happen under recordLock so a thread
                                // waiting on that lock wakes with the new model already stored;
                                // notify wakes just one waiter.
                                synchronized (lock) {
                                    ((AudioServer) this.argument).recorderModel = jsonObject.getInt("recorder_model");
                                    ((AudioServer) this.argument).recordLock.notify();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ((AudioServer) this.argument).log.error("read thread:", e);
                } finally {
                    // Whether the loop ended normally or by exception, the channel is closed here
                    // and target cleared.
                    if (this.target != null) {
                        try {
                            ((SocketChannel) this.target).close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    this.target = null;
                    ((AudioServer) this.argument).log.info("ReadThread exit!");
                }
                return;
            case 4:
                ControlReadThread controlThread = (ControlReadThread) this.argument;
                ByteBuffer buffer = null;
                try {
                    byte[] payload = ((ControlMessage) this.target).payload;
                    buffer = BufferPool.getInstance().copyToBuffer(payload);
                    // The payload is read as one leading int that is skipped, then an int length
                    // and that many account bytes, then an int length and that many token bytes;
                    // lengths 5 and 20, for example, consume 4 + 4 + 5 + 4 + 20 = 37 bytes.
                    buffer.getInt();
                    byte[] account = new byte[buffer.getInt()];
                    buffer.get(account);
                    String vipAccount = new String(account);
                    byte[] token = new byte[buffer.getInt()];
                    buffer.get(token);
                    String vipToken = new String(token);
                    // The token is itself JSON; its boolean state sets the PC side status to 2
                    // when true and 1 when false.
                    JSONObject jobj = new JSONObject(vipToken);
                    boolean vipStatus = jobj.getBoolean("state");
                    if (vipStatus) {
                        AccountStatus.pcVipStatus = 2;
                    } else {
                        AccountStatus.pcVipStatus = 1;
                    }
                    AccountStatus.vipAccount = vipAccount;
                    AccountStatus.vipToken = vipToken;
                } catch (Exception e) {
                    // Any parse failure, such as a short buffer, bad JSON or a missing state, sets
                    // PC -1 and mobile 1, still queues the StartupTask and returns before any
                    // remote check; the finally block releases the pooled buffer before the return
                    // completes.
                    controlThread.log.error("analysis VIP parameter:", e);
                    AccountStatus.pcVipStatus = -1;
                    AccountStatus.mobileVipStatus = 1;
                    try {
                        TaskExecutor.execute(new StartupTask(controlThread, 1));
                    } catch (Exception e2) {
                        controlThread.log.error("sendVipStatusToApk:", e2);
                    }
                    return;
                } finally {
                    BufferPool.getInstance().release(buffer);
                }
                String vipAccount = AccountStatus.vipAccount;
                String vipToken = AccountStatus.vipToken;
                // Mobile status 0 means no remote check was attempted because no account or token
                // is stored.
                if (vipAccount == null || vipToken == null) {
                    AccountStatus.mobileVipStatus = 0;
                } else {
                    String response = null;
                    int attempt = 0;
                    // Up to three attempts, one second apart, until a non-empty answer arrives
                    while (controlThread.channel != null && attempt < 3) {
                        try {
                            // The sleep comes before each attempt, so even the first request waits
                            // one second; an interrupt or a closed control channel ends retrying
                            // with whatever response the last attempt returned.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            break;
                        }
                        if (controlThread.channel == null) {
                            break;
                        }
                        try {
                            // The first attempt uses checkPrimary and attempts 1 and 2 use
                            // checkRetry; an exception only moves on to the next attempt, logged
                            // at debug level when Main.DEBUG is set.
                            response = attempt == 0
                                    ? VipChecker.checkPrimary(vipAccount, vipToken)
                                    : VipChecker.checkRetry(vipAccount, vipToken);
                            if (response != null && !response.isEmpty()) {
                                break;
                            }
                        } catch (Exception e) {
                            if (Main.DEBUG) {
                                Category category = controlThread.log.logger;
                                if (category == null) {
                                    Log.d(controlThread.log.tag, "checkVipStatus: ", e);
                                } else {
                                    category.debug("checkVipStatus: ", e);
                                }
                            }
                        }
                        attempt++;
                    }
                    // A null response, when no attempt completed or all of them threw, gives -1.
                    // An empty string from every attempt is not null, so it reaches the JSON
                    // parse, which fails and gives -2.
                    if (response == null) {
                        AccountStatus.mobileVipStatus = -1;
                    } else {
                        try {
                            JSONObject result = new JSONObject(response);
                            // A present, non-blank message gives 1; otherwise status 0 leads to
                            // decoding result.s, and any other status also gives 1.
                            if (!result.has("message") || result.getString("message").trim().isEmpty()) {
                                int status = result.getInt("status");
                                if (status == 0) {
                                    String decrypted = DesDecryptor.decrypt(result.getJSONObject("result").getString("s"));
                                    int svipLevel = new JSONObject(decrypted).getInt("is_svip");
                                    // is_svip of 1 or 2 gives mobile status 2; any other value,
                                    // such as 0, gives 1.
                                    if (svipLevel == 1 || svipLevel == 2) {
                                        AccountStatus.mobileVipStatus = 2;
                                    } else {
                                        AccountStatus.mobileVipStatus = 1;
                                    }
                                } else {
                                    controlThread.log.warn("checkVipStatus: return status " + status);
                                    AccountStatus.mobileVipStatus = 1;
                                }
                            } else {
                                AccountStatus.mobileVipStatus = 1;
                            }
                        } catch (Exception e) {
                            AccountStatus.mobileVipStatus = -2;
                            controlThread.log.error("checkVipStatus:", e);
                        }
                    }
                }
                try {
                    // Reached after every remote check outcome, so the collected statuses are
                    // passed on whatever they are.
                    TaskExecutor.execute(new StartupTask(controlThread, 1));
                } catch (Exception e) {
                    controlThread.log.error("sendVipStatusToApk:", e);
                }
                // Mobile 1 alongside PC 2 means the two sides disagree, so the account goes to
                // startIllegalAccount; every other combination ends the task here.
                if (AccountStatus.mobileVipStatus == 1 && AccountStatus.pcVipStatus == 2) {
                    int mobileStatus = AccountStatus.mobileVipStatus;
                    int pcStatus = AccountStatus.pcVipStatus;
                    controlThread.log.error("### Illegal Account: mobile VIP status " + mobileStatus + ", PC Client VIP status " + pcStatus);
                    ControlReadThread.startIllegalAccount(controlThread, 321, false);
                    return;
                }
                return;
        }
    }
}
