/*
 * Runs the device side of screen projection: one shared instance holds the listening socket on
 * port 12003, the accepted client socket and the state the two stream senders read. A
 * ProjectionWorkerThread in mode 1 accepts and handshakes clients, then gives each one to a
 * ClientSocketThread. switchEncodeType starts either the H264 path through ScreenEncoder or the
 * JPG path through ScreenProjector on that client socket, releasing the other sender first.
 * Rotation changes reach the running sender through onRotationChanged, called every three seconds
 * by a mode 0 polling thread or by a display or window listener that registerRotationWatcher2
 * binds to this instance. stopServer shuts down the listener thread, client thread, client socket,
 * watchers and poller, in that order.
 */
package projection;

import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import app.control.ApkCommThread;
import app.control.ControlServer;
import app.capture.Log4jLogger;

import com.ixdelin.scrcpy.device.DisplayInfo;
import com.ixdelin.scrcpy.device.Size;
import com.ixdelin.scrcpy.video.DisplaySizeMonitor;
import com.ixdelin.scrcpy.video.DisplayChangeListener;
import com.ixdelin.scrcpy.wrappers.DisplayManager;
import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.ixdelin.scrcpy.wrappers.SurfaceControl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;

public final class ProjectionServer {
    /**
     * Created on the first getInstance call; the worker threads, listeners and senders all hold
     * this same object.
     */
    public static ProjectionServer instance;
    public final Log4jLogger log = new Log4jLogger("ProjectionServerConnection");
    /**
     * The single-byte arrays serve only as monitors: rotationLock guards onRotationChanged,
     * watcherLock the register and unregister pair, encodeLock switchEncodeType, and threadLock
     * the start and stop of the polling thread.
     */
    public final byte[] rotationLock = new byte[] { 0 };
    public final byte[] watcherLock = new byte[] { 0 };
    public final byte[] encodeLock = new byte[] { 0 };
    public final byte[] threadLock = new byte[] { 0 };
    /**
     * Static, so closeClientSocket and closeClientTmp exclude each other across every instance,
     * not only within one.
     */
    public static final byte[] socketLock = new byte[] { 0 };
    /**
     * Bound to the main looper; the accept loop reschedules its message 3 on it one second after
     * each new connection.
     */
    public final androidx.appcompat.app.ServerHandler mainHandler = new androidx.appcompat.app.ServerHandler(this, Looper.getMainLooper(), 4);

    /* monitor orientation */
    public HandlerThread displayListenerThread;
    /**
     * Non-null only while a display listener is registered; registerRotationWatcher2 returns early
     * when it is set, so repeated calls do not register twice.
     */
    public DisplayManager.DisplayListenerHandle displayListenerHandle;
    /**
     * Non-null only while the window listener is registered; registerRotationWatcher2 clears it
     * when registration returns null, so a later call can retry.
     */
    public DisplayRotationListener windowListener;

    public ServerSocket serverSocket;
    /**
     * Holds a just-accepted socket during the handshake; it becomes clientSocket only after the
     * 20-byte exchange succeeds.
     */
    public Socket tmpClientSocket;
    public Socket clientSocket;
    /**
     * Last rotation seen, written by onRotationChanged and by switchEncodeType; a change is
     * forwarded only when a new value differs from it.
     */
    public int lastRotation = 0;
    /**
     * Read by onRotationChanged to route rotation messages: 1 or 2 go to ScreenEncoder, 3 to
     * ScreenProjector, any other value to neither. switchEncodeType does not write this field.
     */
    public int encodeType = 0;
    public int videoWidth = 0, videoHeight = 0;

    public int maxSupportedH265Bitrate, maxSupportedH264Bitrate;
    public boolean supports1080p = false, supportsOriginalSize = false;

    public ControlServer frameListener;
    public ApkCommThread apkListener;

    /**
     * Set to false when a client is accepted and to true only once its handshake completes.
     */
    public boolean handshakeDone = false;
    public ProjectionWorkerThread socketServerThread;
    public ProjectionWorkerThread orientationThread;
    public ClientSocketThread clientThread;

    /**
     * Synchronized on the class, so two threads calling it first cannot each create an instance.
     */
    public static synchronized ProjectionServer getInstance() {
        if (ProjectionServer.instance == null) {
            ProjectionServer.instance = new ProjectionServer();
        }
        return ProjectionServer.instance;
    }

    public final void setListener(ApkCommThread comm) {
        this.apkListener = comm;
    }

    public final void setFrameListener(ControlServer frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * A new listener thread is started unless the current one is alive and not flagged to stop. A
     * thread that is flagged but still running is replaced, so both can run briefly.
     */
    public final void startSocketServer() {
        if (this.socketServerThread != null && this.socketServerThread.isAlive() && !socketServerThread.stopRequested) {
            log.info("Projection socket server thread has run.");
        } else {
            this.socketServerThread = new ProjectionWorkerThread(this, 1);
            this.socketServerThread.start();
        }
    }

    /**
     * Returns the upper bitrate bound of the first encoder in MediaCodecList order that lists AVC,
     * not the highest across all encoders. Returns -1 when no encoder lists AVC.
     */
    public static int getAvcMaxBitrate() {
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                        return codecInfo.getCapabilitiesForType(type).getVideoCapabilities().getBitrateRange().getUpper();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same search as getAvcMaxBitrate, for HEVC; -1 when no encoder lists it.
     */
    public static int getHevcMaxBitrate() {
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type)) {
                        return codecInfo.getCapabilitiesForType(type).getVideoCapabilities().getBitrateRange().getUpper();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Dry-runs the capture pipeline at the given size limit: it sizes an AVC encoder, binds its
     * input surface to a mirrored display, starts the encoder, then releases everything and
     * reports whether the start succeeded. videoWidth and videoHeight keep the computed size even
     * when the test fails.
     */
    public final boolean testMediaCodec(int width) {
        boolean success = false;
        MediaCodec mediaCodec = null;
        MediaFormat mediaFormat = null;
        Surface testSurface = null;
        IBinder testVideoDisplay = null;
        VirtualDisplay virtualDisplay = null;
        try {
            DisplayInfo displayInfo = ServiceManager.getDisplayManager().getDisplayInfo(0);
            Size screenSize = displayInfo.getSize();
            int rotation = displayInfo.getRotation();
            int screenWidth = screenSize.getWidth();
            int screenHeight = screenSize.getHeight();
            ProjectionServer.getInstance();
            int maxSize = width;
            // Rotation 1 or 3 (90 or 270 degrees) swaps the sides before scaling and swaps them
            // back afterward. Example: a 2400x1080 screen at rotation 1 with width 720 gives
            // computeVideoSize(1080, 2400, 720) = 720x1600, so the encoder is sized 1600x720.
            if (rotation == 1 || rotation == 3) {
                Size specsize = ProjectionServer.computeVideoSize(screenSize.getHeight(), screenSize.getWidth(), maxSize);
                videoWidth = specsize.getWidth();
                videoHeight = specsize.getHeight();
            } else {
                Size specsize = ProjectionServer.computeVideoSize(screenSize.getWidth(), screenSize.getHeight(), maxSize);
                videoWidth = specsize.getWidth();
                videoHeight = specsize.getHeight();
            }

            int mVideoW = videoWidth, mVideoH = videoHeight;
            if (rotation != 1 && rotation != 3) {
                mVideoW = videoWidth;
                mVideoH = videoHeight;
            } else {
                mVideoW = videoHeight;
                mVideoH = videoWidth;
            }
            log.info("reflect test: screenRect " + screenWidth + "*" + screenHeight
                    + ", videoRect " + mVideoW + "*" + mVideoH);
            // The format is a 1 Mbps, 60 fps surface-input format with a keyframe every second.
            // repeat-previous-frame-after is in microseconds, so an unchanged screen repeats its
            // last frame after about 1.001 s.
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
            mediaFormat = MediaFormat.createVideoFormat("video/avc", mVideoW, mVideoH);
            mediaFormat.setInteger("bitrate", 1000000);
            mediaFormat.setInteger("frame-rate", 60);
            mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger("i-frame-interval", 1);
            mediaFormat.setLong("repeat-previous-frame-after", 1001000);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            testSurface = mediaCodec.createInputSurface();

            if (testSurface == null) {
                log.error("### mSurface is null!");
            } else {
                try {
                    // A SurfaceControl display that mirrors display 0's layer stack is tried
                    // first. If creating or configuring it throws, a DisplayManager virtual
                    // display on the same surface is used instead.
                    testVideoDisplay = ProjectionServer.createSurfaceDisplay();
                    ProjectionServer.configureDisplay(testVideoDisplay,
                            testSurface, new Rect(0, 0, screenWidth, screenHeight),
                            new Rect(0, 0, mVideoW, mVideoH), displayInfo.getLayerStack());
                } catch (Exception e2) {
                    virtualDisplay = ServiceManager.getDisplayManager()
                            .createVirtualDisplay("sigma", mVideoW, mVideoH, 0, testSurface);
                }
                // success is set only after start returns, so a throwing start leaves it false.
                mediaCodec.start();
                success = true;
            }
        } catch (Throwable e2) {
            log.error("test reflect MediaCodec(" + width + "):", e2);
        }

        // The test resources are always released, also after a successful start.
        if (mediaCodec != null) {
            try {
                // flush and stop throw if the codec never started; the finally block still
                // releases it.
                mediaCodec.flush();
                mediaCodec.stop();
            } catch (Exception e) {
                log.info("release mediaCodec:", e);
            } finally {
                mediaCodec.release();
            }
        }
        if (testSurface != null) {
            try {
                testSurface.release();
            } catch (Exception e) {
                log.info("release mSurface:", e);
            }
        }
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                log.error("virtualDisplay release:", e);
            }
        }
        // The SurfaceControl display token is destroyed separately. When configuring it threw, a
        // virtual display exists as well, and both are released.
        if (testVideoDisplay != null) {
            try {
                SurfaceControl.destroyDisplay(testVideoDisplay);
            } catch (Exception e) {
                log.error("destroy display:", e);
            }
        }
        return success;
    }

    /**
     * Rounds every input down to a multiple of 8. Only when width reaches maxSize is the size
     * scaled, keeping the aspect ratio. Example: (1080, 2400, 720) gives 720x1600. maxSize 1080 is
     * raised to 1088, so (1080, 2400, 1080) gives height (2611200/1080 + 4) & ~7 = 2416 and a
     * result of 1088x2416. A narrower width is returned only rounded. A maxSize below 8 becomes 0;
     * with a width below 8 as well, the division throws ArithmeticException.
     */
    public static Size computeVideoSize(int width, int height, int maxSize) {
        width = (width & (~7));
        height = (height & (~7));
        maxSize = (maxSize & (~7));
        if (width >= maxSize) {
            int fix_width = maxSize;
            if ((1080 == fix_width)) {
                fix_width = 1088;
            }
            // Adding 4 before masking rounds to the nearest multiple of 8 instead of down.
            height = (height * fix_width / width + 4) & (~7);
            width = fix_width;
        }
        return new Size(width, height);
    }

    public static IBinder createSurfaceDisplay() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Secure only below Android 11, and on Android 11 unless the codename is "S".
        boolean secure = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && !"S".equals(Build.VERSION.CODENAME));
        return SurfaceControl.createDisplay("scrcpy", secure);
    }

    public static void configureDisplay(IBinder display, Surface surface, Rect deviceRect, Rect displayRect, int layerStack) {
        // The surface, projection and layer stack are set inside one transaction so they apply
        // together. The finally block closes the transaction even when a setter throws.
        SurfaceControl.openTransaction();
        try {
            SurfaceControl.setDisplaySurface(display, surface);
            SurfaceControl.setDisplayProjection(display, 0, deviceRect, displayRect);
            SurfaceControl.setDisplayLayerStack(display, layerStack);
        } finally {
            SurfaceControl.closeTransaction();
        }
    }

    public final boolean isProjectionConnected() {
        // A Java socket reports isConnected as true for its whole life once connected, so closed
        // and input-shutdown states are checked too.
        boolean isConnected = (this.clientSocket != null && clientSocket.isConnected()
                && !this.clientSocket.isClosed() && !this.clientSocket.isInputShutdown());
        String msg;
        if (isConnected) {
            msg = "projection connection status: " + isConnected + ". socketClient " + clientSocket;
            log.info(msg);
        } else {
            msg = "projection connection status: " + isConnected + ". socketClient " + clientSocket;
            log.info(msg);
        }
        return isConnected;
    }

    public final void switchEncodeType(int newEncodeType) {
        // Acts only when a client socket exists. Each start is guarded by an isReleased check, so
        // switching to the type already running leaves that sender untouched.
        synchronized (encodeLock) {
            log.info("ready switch projection encode type to " + newEncodeType + ", socketClient[" + clientSocket + "].");
            if (this.clientSocket != null) {
                // Records the current rotation first, so the watcher registered below does not
                // forward the rotation the new stream already starts with.
                this.lastRotation = ServiceManager.getDisplayManager().getDisplayInfo(0).getRotation();
                if (newEncodeType == 3) {
                    if (!ScreenEncoder.getInstance().isReleased()) {
                        ScreenEncoder encoder = ScreenEncoder.getInstance();
                        Log4jLogger encoderLog = encoder.log;
                        encoderLog.info("release()");
                        // The pending message 7 is removed before the stop, so it is not handled
                        // afterward. socketClient is then cleared so the encoder no longer refers
                        // to the shared socket.
                        encoder.handler.removeMessages(7);
                        encoder.stopCodingAndSend(true);
                        encoder.socketClient = null;
                        encoderLog.info("release resource completed.");
                    }
                    if (ScreenProjector.getInstance().isReleased()) {
                        startJpgProjection(clientSocket);
                    } else {
                        log.info("Projection of encode type " + newEncodeType + " is running.");
                    }
                } else {
                    if (!ScreenProjector.getInstance().isReleased()) {
                        ScreenProjector.getInstance().releaseResource(true);
                    }
                    if (ScreenEncoder.getInstance().isReleased()) {
                        startH264Projection(clientSocket);
                    } else {
                        log.warn("Projection of encode type " + newEncodeType + " is running.");
                    }
                }

                try {
                    // If registering a listener throws, the three-second polling thread takes over
                    // rotation tracking.
                    this.registerRotationWatcher2();
                } catch (Exception e) {
                    log.error("register rotation watcher:", e);
                    startOrientationThread();
                }
                log.info("switch projection encode type to " + newEncodeType + " completed.");
            }
        }
    }

    /**
     * Points the ScreenEncoder instance at the socket and the current screen size, then starts it.
     * If getOutputStream throws, the encoder's socket is cleared and nothing starts.
     */
    public final void startH264Projection(Socket socketClient) {
        this.log.info("start projection with H264 type.");
        ScreenEncoder sender = ScreenEncoder.getInstance();
        try {
            sender.socketClient = socketClient;
            if (sender.socketClient != null) {
                sender.stream = sender.socketClient.getOutputStream();
            }
        } catch (IOException e) {
            this.log.error("ProjectionH264 set socket:", e);
            sender.socketClient = null;
            return;
        }
        sender.connection = this;
        DisplayInfo displayInfo = ServiceManager.getDisplayManager().getDisplayInfo(0);
        Size screenSize = displayInfo.getSize();
        int rotation = displayInfo.getRotation();
        // The width and height are swapped for rotation 1 or 3, so the sender gets the size as
        // currently displayed.
        if (rotation == 1 || rotation == 3) {
            sender.screenWidth = screenSize.getHeight();
            sender.screenHeight = screenSize.getWidth();
        } else {
            sender.screenWidth = screenSize.getWidth();
            sender.screenHeight = screenSize.getHeight();
        }

        String msg = "initData: screenWidth " + sender.screenWidth + ", screenHeight " + sender.screenHeight;
        sender.log.info(msg);
        // Under startLock the encoder is unpaused and re-initialised. Message 100 is posted only
        // when its send worker is not running, so a running worker is reused.
        synchronized (sender.startLock) {
            sender.sendPaused = false;
            sender.initSize();
            sender.initProjection();
            if (!sender.sendWorkerRunning) {
                Message message = new Message();
                message.what = 100;
                sender.handler.sendMessage(message);
            }
            return;
        }
    }

    /**
     * Points the ScreenProjector instance at the socket and screen size, applies quality and
     * resolution from its JSON config, then starts capture.
     */
    public final void startJpgProjection(Socket socketClient) {
        this.log.info("start projection with JPG type.");
        ScreenProjector sender = ScreenProjector.getInstance();
        try {
            sender.socketClient = socketClient;
            if (sender.socketClient != null) {
                sender.outputStream = sender.socketClient.getOutputStream();
            }
        } catch (IOException e) {
            this.log.warn("ProjectionJPG set socket:", e);
            sender.socketClient = null;
            return;
        }
        sender.projectionServerConnection = this;
        DisplayInfo displayInfo = ServiceManager.getDisplayManager().getDisplayInfo(0);
        Size screenSize = displayInfo.getSize();
        sender.screenWidth = screenSize.getWidth();
        sender.screenHeight = screenSize.getHeight();
        // Four bytes per pixel: 1080x2400 gives 10,368,000. The value is taken before the rotation
        // swap below, which does not change the product.
        sender.screenFrameBytes = sender.screenWidth * sender.screenHeight * 4;
        int rotation = displayInfo.getRotation();
        if (rotation == 1 || rotation == 3) {
            sender.screenWidth = screenSize.getHeight();
            sender.screenHeight = screenSize.getWidth();
        } else {
            sender.screenWidth = screenSize.getWidth();
            sender.screenHeight = screenSize.getHeight();
        }

        // A null config or a missing or non-integer key is only logged; capture still starts with
        // the attributes the projector already has.
        if (sender.jsonConfig != null) {
            try {
                int quality = sender.jsonConfig.getInt("quality");
                int resolution = sender.jsonConfig.getInt("resolution");
                sender.applyAttributes(false, quality, resolution);
            } catch (JSONException e) {
                sender.log.error("analyze json[" + sender.jsonConfig + "] error:", e);
            }
        } else {
            sender.log.error("init params(json) is null!");
        }

        sender.startScreenCapture();
    }

    public final void startOrientationThread() {
        // A new poller is started only when none exists, the old one has died, or the old one was
        // flagged to stop.
        synchronized (threadLock) {
            if (this.orientationThread == null || !this.orientationThread.isAlive()
                    || this.orientationThread.stopRequested) {
                this.orientationThread = new ProjectionWorkerThread(this, 0);
                this.orientationThread.start();
            }
        }
    }

    public final void stopOrientationThread() {
        synchronized (threadLock) {
            if (this.orientationThread != null) {
                // The flag ends the loop at its next check, and the interrupt cuts its
                // three-second sleep short. The reference is dropped so the next start creates a
                // fresh thread.
                this.orientationThread.stopRequested = true;
                this.orientationThread.interrupt();
                this.orientationThread = null;
            }
        }
    }

    /* Forward a screen rotation change to the running projection. */
    public final void onRotationChanged(int rotation) {
        synchronized (rotationLock) {
            // A change is forwarded only while a client is connected, as message what 1 carrying
            // the rotation in arg1. Example: lastRotation 0, rotation 1 and encodeType 2 send arg1
            // 1 to ScreenEncoder.
            if (rotation != this.lastRotation) {
                if (this.clientSocket != null && this.clientSocket.isConnected()) {
                    if (this.encodeType == 1 || this.encodeType == 2) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = rotation;
                        ScreenEncoder.getInstance().sendHandlerMessage(message);
                    } else if (this.encodeType == 3) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = rotation;
                        ScreenProjector.getInstance().sendHandlerMessage(message);
                    }
                }
            }
            // Updated even when nothing was sent, so a change seen while disconnected is not
            // replayed later.
            this.lastRotation = rotation;
        }
    }

    public final void registerRotationWatcher2() {
        synchronized (watcherLock) {
            log.info("registerRotationWatcher()");
            // DisplaySizeMonitor.USE_DEFAULT_METHOD selects the mechanism. When it is false, a
            // DisplayRotationListener is registered with the window manager; otherwise a
            // DisplayChangeListener is registered with the display manager and runs on its own
            // HandlerThread.
            if (!DisplaySizeMonitor.USE_DEFAULT_METHOD) {
                if (this.windowListener == null) {
                    this.windowListener = new DisplayRotationListener(0, this);
                    if (ServiceManager.getWindowManager().registerDisplayWindowListener(this.windowListener) == null) {
                        this.windowListener = null;
                    }
                }
            } else {
                if (this.displayListenerHandle != null) {
                    return;
                }
                this.displayListenerThread = new HandlerThread("DisplayListener");
                this.displayListenerThread.start();
                Handler handler = new Handler(this.displayListenerThread.getLooper());
                if ((this.displayListenerHandle = ServiceManager.getDisplayManager()
                        .registerDisplayListener(new DisplayChangeListener(2, this), handler)) == null) {
                    // Registration returned no handle, so the thread made for it is quit and
                    // cleared. The handle stays null, and a later call can retry.
                    this.displayListenerThread.quitSafely();
                    this.displayListenerThread = null;
                }
            }
        }
    }

    public final void unregisterRotationWatcher() {
        // Undoes whichever mechanism registerRotationWatcher2 chose, reading the same flag, and
        // clears the fields so a later register starts afresh.
        synchronized (watcherLock) {
            log.info("unRegisterRotationWatcher()");
            if (!DisplaySizeMonitor.USE_DEFAULT_METHOD) {
                if (this.windowListener != null) {
                    ServiceManager.getWindowManager().unregisterDisplayWindowListener(this.windowListener);
                    this.windowListener = null;
                }
            } else {
                if (this.displayListenerHandle != null) {
                    ServiceManager.getDisplayManager().unregisterDisplayListener(this.displayListenerHandle);
                    this.displayListenerHandle = null;
                }
                if (this.displayListenerThread != null) {
                    this.displayListenerThread.quitSafely();
                    this.displayListenerThread = null;
                }
            }
        }
    }

    public final void stopServer() {
        log.warn("stop server.");

        // The listener thread is flagged first. Its server socket is then closed, because accept
        // does not react to interrupt; the close makes accept throw and the accept loop exit.
        if (this.socketServerThread != null) {
            log.warn("stop threadSocketServer.");
            this.socketServerThread.stopRequested = true;
            try {
                if (this.socketServerThread.server.serverSocket != null) {
                    this.socketServerThread.server.serverSocket.close();
                }
            } catch (Exception e) {
                // do nothing
            }
            this.socketServerThread.interrupt();
            this.socketServerThread = null;
        }
        if (clientThread != null) {
            log.warn("Close old Client Socket[" + clientThread.clientSocket + "]");
            ClientSocketThread oldClientThread = clientThread;
            oldClientThread.closed = true;
            oldClientThread.closeSocket();
            oldClientThread.interrupt();
            clientThread = null;
        }
        // The client socket is closed after its reading thread has been told to stop, then
        // watchers and the poller go. Exceptions from unregistering are logged, so the poller is
        // still stopped.
        closeClientSocket();
        try {
            unregisterRotationWatcher();
        } catch (Exception e) {
            log.info("unRegisterRotationWatcher", e);
        }
        stopOrientationThread();
        this.serverSocket = null;
        this.clientSocket = null;
    }

    public final void closeClientSocket() {
        // Any close error is ignored, and the field is nulled in every case, so callers can test
        // it for null afterward.
        synchronized (socketLock) {
            try {
                if (this.clientSocket != null) {
                    log.info("close socketClient[" + this.clientSocket + "] connection.");
                    this.clientSocket.close();
                }
            } catch (Exception e) {
            } finally {
                this.clientSocket = null;
            }
        }
    }

    public static void closeClientTmp(ProjectionServer server) {
        // Same pattern for the socket still in handshake. The accept loop relies on the nulled
        // field to abandon that client.
        synchronized (socketLock) {
            try {
                if (server.tmpClientSocket != null) {
                    server.log.info("close socketClientTmp[" + server.tmpClientSocket + "] connection.");
                    server.tmpClientSocket.close();
                }
            } catch (Exception e) {
                // do nothing
            } finally {
                server.tmpClientSocket = null;
            }
        }
    }

    public static boolean initServerSocket(ProjectionServer server) {
        boolean retval = true;
        Log4jLogger log = server.log;
        try {
            // An open server socket is reused rather than bound again; only the current client
            // socket is closed. Otherwise a new socket is bound on 12003, and false is returned if
            // binding throws, for example when the port is taken.
            if (server.serverSocket != null && !server.serverSocket.isClosed()) {
                // project connection need not re-connection.
                server.closeClientSocket();
                log.info("projection server not need initialization.");
            } else {
                log.info("init Server.");
                server.serverSocket = new ServerSocket(12003); // 12003 is the dedicated port of project
            }
        } catch (IOException e) {
            log.error("bind Projection port 12003:", e);
            retval = false;
        }
        return retval;
    }
}
