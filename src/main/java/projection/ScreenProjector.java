/*
 * Holds the singleton state of the JPG projection. startScreenCapture builds an RGBA ImageReader
 * fed by a surface display mirroring display 0's layer stack, or by a virtual display when that
 * fails. Its images arrive on a dedicated HandlerThread through ImageListener kind 2, which calls
 * sendFrame. Each frame is compressed to JPEG and written by send through one reused buffer
 * holding the header and the image. applyAttributes and sendHandlerMessage rebuild the capture,
 * releaseResource tears it down, and releaseAll also closes the stream and detaches the
 * ProjectionServer; most methods lock the instance so these steps do not interleave.
 */
package projection;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import app.capture.Log4jLogger;

import com.ixdelin.scrcpy.device.DisplayInfo;
import com.ixdelin.scrcpy.device.Size;
import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.ixdelin.scrcpy.wrappers.SurfaceControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * JPG projection (encode type 3): captures the display through an ImageReader and sends each
 * frame as a JPEG behind the 52-byte header of ScreenEncoder.sendSuspendData (byte 5 is 3 here).
 */
public final class ScreenProjector {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    public static ScreenProjector instance;
    public final Log4jLogger log = new Log4jLogger("ProjectionJPG");
    public Socket socketClient;
    public OutputStream outputStream;
    public ProjectionServer projectionServerConnection;
    public JSONObject jsonConfig;
    public boolean attributeChanged;
    public int screenWidth, screenHeight, screenFrameBytes;
    public int videoWidth, videoHeight, quality = 80, resolution = 720, rotation;
    public ImageReader imageReader;
    public HandlerThread handlerThread;
    public VirtualDisplay virtualDisplay;
    public IBinder displayToken;
    public byte[] frame;

    public static synchronized ScreenProjector getInstance() {
        if (instance == null) {
            instance = new ScreenProjector();
        }
        return instance;
    }

    public final synchronized void applyAttributes(boolean restart, int quality, int resolution) {
        this.quality = quality;
        this.resolution = resolution;
        // The video size follows from the current screen size, so screenWidth and screenHeight
        // must be set before this runs.
        Size size = ProjectionServer.computeVideoSize(screenWidth, screenHeight, resolution);
        videoWidth = size.getWidth();
        videoHeight = size.getHeight();
        log.info("attributes: quality " + quality + ", video " + videoWidth + "x" + videoHeight);
        // With restart, a running capture is torn down without a suspend frame and built again at
        // the new size; with no capture running only the fields change.
        if (restart && imageReader != null) {
            releaseResource(false);
            startScreenCapture();
        }
    }

    public final synchronized void startScreenCapture() {
        attributeChanged = false;
        // A videoWidth of 0 means no size was computed yet, so applyAttributes runs here without
        // restart to compute it.
        if (videoWidth <= 0) {
            applyAttributes(false, quality, resolution);
        }
        DisplayInfo displayInfo = ServiceManager.getDisplayManager().getDisplayInfo(0);
        rotation = displayInfo.getRotation();
        // Room for the 52-byte header plus at most screenFrameBytes of JPEG; every send reuses
        // this buffer.
        frame = new byte[52 + screenFrameBytes];
        // Up to two images may be held at once; RGBA_8888 gives one plane of 4 bytes per pixel,
        // which sendFrame relies on.
        imageReader = ImageReader.newInstance(videoWidth, videoHeight, PixelFormat.RGBA_8888, 2);
        handlerThread = new HandlerThread("ProjectionJPG");
        handlerThread.start();
        // Callbacks run on handlerThread's looper, so JPEG encoding stays off the caller's thread.
        imageReader.setOnImageAvailableListener(new ImageListener(2, this), new Handler(handlerThread.getLooper()));
        try {
            // The surface display maps the whole screen rect onto the video rect; if creating or
            // configuring it throws, a virtual display of the video size feeds the same surface
            // instead.
            displayToken = ProjectionServer.createSurfaceDisplay();
            ProjectionServer.configureDisplay(displayToken, imageReader.getSurface(), new Rect(0, 0, screenWidth, screenHeight),
                    new Rect(0, 0, videoWidth, videoHeight), displayInfo.getLayerStack());
        } catch (Exception e) {
            virtualDisplay = ServiceManager.getDisplayManager().createVirtualDisplay("jpg", videoWidth, videoHeight, 0,
                    imageReader.getSurface());
        }
        // A frame with JPEG length 0 carries the new sizes and rotation before any image.
        send(0, null, 0);
    }

    /** Sends the newest image of the reader as one JPEG frame. */
    public final void sendFrame(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            // A row can be longer than width times pixel stride, so the bitmap is as wide as a
            // whole row and then cropped to the image width; a 320-pixel image with a 1344-byte
            // stride gives a 336-pixel bitmap.
            int width = plane.getRowStride() / plane.getPixelStride();
            Bitmap bitmap = Bitmap.createBitmap(width, image.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(plane.getBuffer());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight())
                    .compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            send(0, jpeg.toByteArray(), image.getTimestamp());
        } catch (Exception e) {
            log.error("send frame:", e);
            // Any failure, including a failed send, drops both the capture and the connection.
            releaseAll();
        } finally {
            image.close();
        }
    }

    private synchronized void send(int suspend, byte[] jpeg, long timestamp) {
        // Nothing is sent without a stream or before startScreenCapture made the buffer; after a
        // failed write outputStream is null, so later frames are dropped until a new stream is
        // set.
        if (outputStream == null || frame == null) {
            return;
        }
        int length = jpeg == null ? 0 : jpeg.length;
        ByteBuffer header = ByteBuffer.wrap(frame);
        // Absolute puts leave the buffer's position alone and write big-endian; bytes 20-35 carry
        // screen and video sizes and 44-47 the JPEG length, while bytes set nowhere keep their
        // initial zero.
        header.put(0, (byte) 7).put(4, (byte) suspend).put(5, (byte) 3).put(7, (byte) 1).put(8, (byte) quality)
                .put(10, (byte) 3).put(11, (byte) rotation).putLong(12, timestamp)
                .putInt(20, screenWidth).putInt(24, screenHeight).putInt(28, videoWidth).putInt(32, videoHeight)
                .putInt(40, 32).putInt(44, length);
        if (jpeg != null) {
            // A JPEG longer than screenFrameBytes makes arraycopy throw; from sendFrame that lands
            // in its catch, which calls releaseAll.
            System.arraycopy(jpeg, 0, frame, 52, length);
        }
        try {
            outputStream.write(frame, 0, 52 + length);
            outputStream.flush();
        } catch (IOException e) {
            log.error("send jpg data:", e);
            outputStream = null;
        }
    }

    /** Message 1: the display turned; the capture starts again in the new orientation. */
    public final synchronized void sendHandlerMessage(Message message) {
        // Width and height swap, so 320x470 becomes 470x320, and the capture restarts at the same
        // quality and resolution; with no capture running the message is ignored.
        if (message.what == 1 && imageReader != null) {
            int width = screenWidth;
            screenWidth = screenHeight;
            screenHeight = width;
            applyAttributes(true, quality, resolution);
        }
    }

    public final boolean isReleased() {
        // Released means no capture and no usable socket: none at all, closed, or shut down in
        // either direction.
        return imageReader == null && (socketClient == null || socketClient.isClosed() || socketClient.isOutputShutdown()
                || socketClient.isInputShutdown());
    }

    /** Stops the capture; with sendSuspend the client is told (suspend 1). */
    public final synchronized void releaseResource(boolean sendSuspend) {
        if (sendSuspend) {
            // The suspend frame goes out first, while the stream and buffer still exist.
            send(1, null, 0);
        }
        // Each resource is released and nulled, so a second call finds nothing left to release.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (displayToken != null) {
            SurfaceControl.destroyDisplay(displayToken);
            displayToken = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (handlerThread != null) {
            // quitSafely lets callbacks already due finish before the looper stops.
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    public final synchronized void releaseAll() {
        // No suspend frame here; the stream is about to close.
        releaseResource(false);
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            log.info("outputStream close:", e);
        }
        if (projectionServerConnection != null) {
            projectionServerConnection.clientSocket = null;
            projectionServerConnection.stopOrientationThread();
            projectionServerConnection.unregisterRotationWatcher();
        }
        // Only the connection fields are cleared; sizes, quality and the frame buffer stay for the
        // next client.
        outputStream = null;
        socketClient = null;
        projectionServerConnection = null;
    }
}
