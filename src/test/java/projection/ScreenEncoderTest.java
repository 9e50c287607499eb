package projection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import host.AppProcess;
import host.Peer;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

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

    /** Projects with the encoder of this type (1 AVC, 2 HEVC) to a client that checks the header and what follows. */
    static void project(int encoderType, Client check) throws Exception {
        AppProcess.bootDevice();
        ScreenEncoder encoder = ScreenEncoder.getInstance();
        encoder.encoderType = encoderType;
        encoder.params = new JSONObject(ProjectionTest.START);
        ProjectionServer server = ProjectionServer.getInstance();
        server.encodeType = encoderType;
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
                check.accept(encoder, header, in);
            }
        } finally {
            server.stopServer();
            encoder.releaseAll();
        }
    }

    interface Client {
        void accept(ScreenEncoder encoder, byte[] header, DataInputStream in) throws Exception;
    }

    @Test
    public void encoderOutputFollowsTheHeader() throws Exception {
        Peer.freshDevice();
        project(1, (encoder, header, in) -> {
            assertEquals(0, header[4]);
            assertEquals(6, header[5]);

            byte[] packet = new byte[52 + 320 * 470 * 4];
            in.readFully(packet);
            assertEquals(7, packet[0]);
            assertEquals(320 * 470 * 4, ByteBuffer.wrap(packet).getInt(44));
            // the screen's pixel (8, 10), RGBA
            int pixel = 52 + (10 * 320 + 8) * 4;
            assertArrayEquals(new byte[]{8, 10, 18, -1}, java.util.Arrays.copyOfRange(packet, pixel, pixel + 4));
            // a still screen is encoded again after 1.001 s: the codec reads this key as a long
            assertEquals(1001000, encoder.mediaCodec.getInputFormat().getLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER));
        });
    }

    @Test
    public void hevcAskedOfADeviceWithoutItIsSentAsAvc() throws Exception {
        Peer.freshDevice();
        File build = new File(Peer.DEVICE, "build.prop");
        Files.writeString(build.toPath(), Files.readString(build.toPath()).replace(" video/hevc", ""));
        project(2, (encoder, header, in) -> assertEquals(6, header[5]));
    }
}
