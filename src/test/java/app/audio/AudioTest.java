/*
 * Drives the audio server on port 12012 over real sockets. A client sending product 17 and
 * recorder model 2 receives length-prefixed frames, and a wrong product gets the connection
 * closed. A client that stops after the product id leads to a status message with command 1148 on
 * the PC connection.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Peer;
import host.ServerTest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

/** Audio on 12012, through the host's AudioRecord and the stand-in device's AAC encoder. */
public class AudioTest extends ServerTest {
    /**
     * Writes a 4-byte big-endian length and then the text; writeBytes keeps only each char's low
     * byte, so the length matches the bytes only for ASCII JSON such as these.
     */
    private static void packet(Socket socket, String json) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(json.length());
        out.writeBytes(json);
        out.flush();
    }

    @Test
    public void microphoneClientReceivesFrames() throws Exception {
        try (Socket audio = Peer.connect(12012)) {
            packet(audio, "{\"product_id\":17}");
            packet(audio, "{\"recorder_model\":2}");
            DataInputStream in = new DataInputStream(audio.getInputStream());
            // Three frames suffice; only positive lengths and complete bodies are checked, not
            // their content.
            for (int i = 0; i < 3; i++) {
                int length = in.readInt();
                assertTrue(length > 0);
                in.readFully(new byte[length]);
            }
        }
    }

    @Test
    public void wrongProductIsClosed() throws Exception {
        try (Socket audio = Peer.connect(12012)) {
            packet(audio, "{\"product_id\":16}");
            // A read of -1 means the server closed the stream without sending anything.
            assertEquals(-1, audio.getInputStream().read());
        }
    }

    @Test
    public void clientWithoutModelGetsNoPermissionStatus() throws Exception {
        try (Socket pc = Peer.pc(); Socket audio = Peer.connect(12012)) {
            packet(audio, "{\"product_id\":17}");
            // The status is awaited on the PC connection, not on the audio socket.
            JSONObject status = Peer.json(Peer.await(pc, 1148));
            assertFalse(status.getBoolean("projection_permission"));
            assertFalse(status.getBoolean("continue"));
        }
    }
}
