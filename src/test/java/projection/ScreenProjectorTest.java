/*
 * Runs JPEG projection inside a Robolectric JVM in native graphics mode, where the host's display
 * draws the frames. A loopback socket pair is made, and its accepted end is handed to
 * ProjectionServer.startJpgProjection. The client end first reads a 52-byte header with no data
 * after it, then a frame header whose int at offset 44 gives the length of the JPEG that follows.
 */
package projection;

import static org.junit.Assert.assertEquals;

import host.AppProcess;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** JPG projection (encode type 3) as switchEncodeType starts it; the host's display draws the frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppProcess.DeviceDisplay.class, AppProcess.DeviceImageReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenProjectorTest {

    @Test
    public void framesGoOutAsJpegBehindTheHeader() throws Exception {
        ScreenProjector projector = ScreenProjector.getInstance();
        projector.jsonConfig = new JSONObject("{\"quality\":60,\"resolution\":320}");
        // Port 0 picks a free port. accept returns at once because the client has already
        // connected within the backlog of 1.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
             Socket served = listener.accept()) {
            ProjectionServer.getInstance().startJpgProjection(served);
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] header = new byte[52];
            in.readFully(header);
            assertEquals(3, header[5]);
            assertEquals(0, ByteBuffer.wrap(header).getInt(44));

            in.readFully(header);
            // Byte 8 of the frame header carries the quality of 60 set in jsonConfig.
            assertEquals(60, header[8]);
            byte[] jpeg = new byte[ByteBuffer.wrap(header).getInt(44)];
            in.readFully(jpeg);
            // 0xFFD8 is the JPEG start-of-image marker; & 0xffff turns the signed short into
            // 0-65535 so it can equal the int literal.
            assertEquals(0xffd8, ByteBuffer.wrap(jpeg).getShort() & 0xffff);
        } finally {
            projector.releaseAll();
        }
    }
}
