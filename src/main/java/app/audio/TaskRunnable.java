/*
 * Runs one of several unrelated jobs chosen by the integer kind, treating target and argument as
 * that job's inputs and casting them to the types the job expects. Kind 0 loops reading JSON
 * messages from a socket channel and hands recorder_model values to a thread waiting on the
 * connection's lock. Kinds 1 to 3 update or unregister activity-recreation callbacks, or invoke a
 * stop method by reflection. Kind 4 parses a VIP payload, queries a VIP server, stores both
 * statuses in CalibrationState and queues a CalibrationTask, while kind 5 applies a typeface and
 * any other kind passes argument to a Callback.
 */
package app.audio;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import androidx.appcompat.widget.r0;

import util.Callback;
import protocol.Message2;
import font.FontHolder;
import app.control.BufferPool;
import app.control.CalibrationTask;
import app.control.ControlReadThread;
import app.monitor.DesDecryptor;
import app.monitor.TaskExecutor;
import common.CalibrationState;
import recreator.RecreatorCallbacks;
import recreator.RecreatorReflection;
import vip.VipClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int kind;
    /**
     * Not final because kind 0 sets it to null after closing the channel it holds.
     */
    public Object target;
    public final Object argument;

    /**
     * Parameter order is target, kind, argument; the second constructor takes a Thread first and
     * stores it as argument.
     */
    public TaskRunnable(Object target, int kind, Object argument)
    {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind)
        {
            // reads JSON messages from the APK until the connection is stopped
            case 0:
            {
                final ApkConnection apkConn = (ApkConnection)argument;

                try
                {
                    // The loop ends when the stopped flag is set or the thread is interrupted; a
                    // failed read or malformed JSON leaves it through the catch instead.
                    while(!apkConn.stopped && !apkConn.isInterrupted())
                    {
                        byte[] buf = apkConn.readMessage((SocketChannel)target);

                        JSONObject json = new JSONObject(new String(buf));
                        apkConn.log.info("read json: " + json);
                        // A message carrying audio_recoder is skipped even if it also has
                        // recorder_model.
                        if (json.has("audio_recoder")) {
                            continue;
                        }

                        if (json.has("recorder_model")) {
                            // Assigning and notifying under the same lock lets a thread that waits
                            // on lock see the new recorderModel when it wakes.
                            synchronized (apkConn.lock) {
                                apkConn.recorderModel = json.getInt("recorder_model");
                                apkConn.lock.notify();
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    apkConn.log.errorWithCause("read thread:", e);
                }
                finally
                {
                    // Runs on every exit path, so the channel is closed whether the loop ended
                    // normally or by an exception.
                    SocketChannel channel = (SocketChannel)target;
                    if(channel != null)
                    {
                        try { channel.close(); } catch (IOException e) { e.printStackTrace(); }
                    }
                    target = null;

					apkConn.log.info("ReadThread exit!");
                }
                break;
            }
            case 1:
            {
                RecreatorCallbacks callbacks = (RecreatorCallbacks)target;
                callbacks.currentActivity = argument;
                break;
            }
            case 2:
            {
                ((Application)target).unregisterActivityLifecycleCallbacks((RecreatorCallbacks)argument);
                break;
            }
            case 3:
            {
                try {
                    // The variant that takes a reason string is used when it was found; otherwise
                    // the two-argument legacy method is invoked.
                    Method m1 = RecreatorReflection.performStopWithArgs;
                    if (m1 != null) {
                        m1.invoke(target, argument, false, "AppCompat recreation");
                    } 
                    else {
                        RecreatorReflection.performStopLegacy.invoke(target, argument, false);
                    }
                }
                catch(RuntimeException exc) {
                    // Only an exception of exactly class RuntimeException whose message starts
                    // with "Unable to stop" is rethrown; subclasses and other messages are
                    // silently dropped, and other throwables are logged.
                    if(exc.getClass() == RuntimeException.class &&
                            exc.getMessage() != null && exc.getMessage().startsWith("Unable to stop")) {
                        throw exc;
                    }
                }
                catch(Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
                break;
            }
            // checks the VIP status of the account sent by the PC client
            case 4:
            {
                ControlReadThread readThread = (ControlReadThread)argument;
                Message2 message = (Message2) target;
                ByteBuffer payload = null;
                try
                {
                    // Payload layout: one int that is skipped, an int account length, the account
                    // bytes, an int JSON length, then the JSON bytes.
                    payload =
                            BufferPool.getInstance().wrap(message.payload);
                    payload.getInt();
                    int accountSize = payload.getInt();
                    // A negative length, or one larger than the bytes left (for example 5 with 3
                    // remaining), is turned into BufferUnderflowException so the catch below
                    // handles it.
                    if (accountSize < 0 || accountSize > payload.remaining()) {
                        throw new BufferUnderflowException();
                    }
                    byte[] accountBytes = new byte[accountSize];
                    payload.get(accountBytes);
                    String account = new String(accountBytes);

                    int jsonSize = payload.getInt();
                    if (jsonSize < 0 || jsonSize > payload.remaining()) {
                        throw new BufferUnderflowException();
                    }
                    byte[] jsonBytes = new byte[jsonSize];
                    payload.get(jsonBytes);
                    String json = new String(jsonBytes);

                    JSONObject jsonObject = new JSONObject(json);
                    boolean vipState = jsonObject.getBoolean("state");

                    // PC status is 2 when the client reports state true and 1 when it reports
                    // false; -1 is set below if parsing fails.
                    if (vipState) {
                        CalibrationState.pcVipStatus = 2;
                    } else {
                        CalibrationState.pcVipStatus = 1;
                    }

                    CalibrationState.vipAccount = account;
                    CalibrationState.vipJson = json;
                }catch (Exception e) {
                    // On any parse failure the APK is told pcVipStatus -1 and mobileVipStatus 1,
                    // and the break skips the server check; the finally block still releases the
                    // buffer before the break takes effect.
                    readThread.log.errorWithCause("analysis VIP parameter:", e);

                    CalibrationState.pcVipStatus = -1;
                    CalibrationState.mobileVipStatus = 1;
                    try {
                        TaskExecutor.execute(new CalibrationTask(readThread, 1));
                    } catch (Exception e2) {
                        readThread.log.errorWithCause("sendVipStatusToApk:", e2);
                    }
                    break;
                }finally {
                    // Runs on both the success and failure paths, so the pooled buffer is given
                    // back in either case.
                    BufferPool.getInstance().release(payload);
                }

                ControlReadThread thread = readThread;
                String vipAccount = CalibrationState.vipAccount;
                String vipJson = CalibrationState.vipJson;
                String sws = null;
                String rsp = null;
                // Both values come from the successful parse above; when either is null,
                // mobileVipStatus becomes 0 and no server is contacted.
                if (vipAccount != null && vipJson != null)
                {
                    // only a failed attempt counts towards the three tries
                    for (int i = 0; i < 3; )
                    {
                        // The first try uses connect and later tries use connectFallback: if
                        // connect throws, i becomes 1 and the fallback is tried, and only the
                        // third exception is logged before the loop ends with rsp still null.
                        try
                        {
                            if (i == 0) {
                                rsp = VipClient.connect(vipAccount, vipJson);
                            } else {
                                rsp = VipClient.connectFallback(vipAccount, vipJson);
                            }

                            if (rsp != null) {
                                break;
                            }
                        }catch (Exception e) {
                            if (++i == 3) {
                                thread.log.errorWithCause("connect VIP server(" + vipAccount + "):", e);
                            }
                        }
                    }

                    // Mobile status codes: -1 no response, -2 response could not be parsed or
                    // decrypted, 1 not a super VIP or server refused, 2 is_svip of 1 or 2.
                    if (rsp == null) {
                        CalibrationState.mobileVipStatus = -1;
                    } else {
                        try {
                            JSONObject jrsp = new JSONObject(rsp);
                            String str = "";
                            if (jrsp.has("message")) {
                                str = jrsp.getString("message");
                            }

                            // A non-blank message means the request was refused, so status 1 is
                            // set without reading status or result.
                            if (str.trim().isEmpty()) {
                                int ret = jrsp.getInt("status");
                                if (ret == 0) {
                                    JSONObject result = jrsp.getJSONObject("result");
                                    sws = result.getString("s");
                                    // The "s" field is decrypted by DesDecryptor, and the
                                    // plaintext must itself be JSON containing is_svip.
                                    sws = DesDecryptor.decrypt(sws);
                                    JSONObject ljson = new JSONObject(sws);
                                    int isSvip = ljson.getInt("is_svip");
                                    if (isSvip == 1 || isSvip == 2) {
                                        CalibrationState.mobileVipStatus = 2;
                                    } else {
                                        CalibrationState.mobileVipStatus = 1;
                                    }
                                } else {
                                    thread.log.warn("checkVipStatus: return status " + ret);
                                    CalibrationState.mobileVipStatus = 1;
                                }
                            }
                            else {
                                CalibrationState.mobileVipStatus = 1;
                            }
                        }catch (Exception e) {
                            CalibrationState.mobileVipStatus = -2;
                            thread.log.errorWithCause("checkVipStatus:", e);
                        }
                    }
                }
                else {
                    CalibrationState.mobileVipStatus = 0;
                }

                try {
                    // Reached on every path except the parse failure, which already queued its own
                    // notification; this sends the statuses just computed to the APK.
                    TaskExecutor.execute(new CalibrationTask(readThread, 1));
                } catch (Exception e) {
                    readThread.log.errorWithCause("sendVipStatusToApk:", e);
                }

                // A mismatch where the server reports no VIP but the PC client claims VIP is
                // logged and passed to startIllegalAccount.
                if (CalibrationState.mobileVipStatus == 1 &&
                        CalibrationState.pcVipStatus == 2)
                {
                    readThread.log.error("### Illegal Account: mobile VIP status " +
                            CalibrationState.mobileVipStatus + ", PC Client VIP status " + CalibrationState.pcVipStatus);

                    ControlReadThread.startIllegalAccount(readThread,321,false);
                }
                break;
            }
            case 5:
            {
                r0 widget = (r0)((FontHolder)target).holder;
                // The holder may have been cleared, in which case the typeface is dropped.
                if (widget != null)
                {
                    widget.b((Typeface)argument);
                }
                break;
            }
            default:
            {
                ((Callback)target).onResult(argument);
                break;
            }
        }
    }

    public TaskRunnable(Thread thread, Object target, int kind)
    {
        this.kind = kind;
        // Kind 0 casts argument to ApkConnection, so with that kind the thread passed here must be
        // one.
        this.argument = thread;
        this.target = target;
    }
}
