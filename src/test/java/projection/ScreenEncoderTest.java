package projection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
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

/** H.264 projection as 1053 and 1025 set it up; the encoder's input (what the display would draw) is handed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppProcess.DeviceCodec.class)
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

                byte[] frame = "frame from the display".getBytes();
                MediaCodec codec = encoder.mediaCodec;
                int index = codec.dequeueInputBuffer(1000000);
                codec.getInputBuffer(index).put(frame);
                codec.queueInputBuffer(index, 0, frame.length, 0, 0);
                byte[] packet = new byte[52 + frame.length];
                in.readFully(packet);
                assertEquals(7, packet[0]);
                assertEquals(frame.length, ByteBuffer.wrap(packet).getInt(44));
                assertArrayEquals(frame, java.util.Arrays.copyOfRange(packet, 52, packet.length));
            }
        } finally {
            server.stopServer();
            encoder.releaseAll();
        }
    }
}
