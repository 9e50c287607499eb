package projection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.AppProcess;
import host.Peer;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * H.264 projection as 1053 and 1025 set it up; the host's display draws the encoder's input. The device's image
 * readers too, as in every test in native graphics mode: another test's reader may be finalized during this one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppProcess.DeviceCodec.class, AppProcess.DeviceDisplay.class, AppProcess.DeviceImageReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenEncoderTest {

    @Test
    public void encoderOutputFollowsTheHeader() throws Exception {
        Peer.freshDevice();
        AppProcess.bootDevice();
        ScreenEncoder encoder = ScreenEncoder.getInstance();
        encoder.encoderType = 1;
        encoder.params = new JSONObject(ProjectionTest.START);
        ProjectionServer server = ProjectionServer.getInstance();
        server.encodeType = 1;
        server.startSocketServer();
        try {
            while (!Peer.isBound(12003)) {
                Thread.sleep(50);
            }
            try (Socket client = ProjectionTest.handshake()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (in.available() < 52) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                byte[] header = new byte[52];
                in.readFully(header);
                assertEquals(0, header[4]);

                byte[] packet = new byte[52 + 320 * 470 * 4];
                in.readFully(packet);
                assertEquals(7, packet[0]);
                assertEquals(320 * 470 * 4, ByteBuffer.wrap(packet).getInt(44));
                // the screen's pixel (8, 10), RGBA
                int pixel = 52 + (10 * 320 + 8) * 4;
                assertArrayEquals(new byte[]{8, 10, 18, -1}, java.util.Arrays.copyOfRange(packet, pixel, pixel + 4));
            }
        } finally {
            server.stopServer();
            encoder.releaseAll();
        }
    }
}
