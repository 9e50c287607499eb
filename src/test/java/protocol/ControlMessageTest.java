/*
 * Writes ControlMessage buffers into one end of a loopback channel pair and reads them back with
 * FrameIO.readMessage. Command, value and payload are compared for a payload-less message and for
 * a 3000-byte one. A 20-byte header whose two length fields disagree must then fail with an
 * IOException other than EOFException. Reading after the writer closes must fail with
 * EOFException.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.capture.Log4jLogger;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

import sharefile.FrameIO;

/** The control protocol's framing, written by ControlMessage and read by FrameIO over a socket. */
public class ControlMessageTest {
    private final Log4jLogger log = new Log4jLogger("ControlMessageTest");

    @Test
    public void messagesSurviveTheWireAndBadFramesFail() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             SocketChannel writer = SocketChannel.open(server.getLocalAddress());
             SocketChannel reader = server.accept()) {
            byte[] large = new byte[3000];
            // The nonzero last byte makes a payload that is cut short or zero-filled at its end
            // fail assertArrayEquals.
            large[2999] = 42;
            // A value of -1 checks that negative values survive their 4-byte field.
            for (ControlMessage sent : new ControlMessage[]{new ControlMessage(null, 1117, -1), new ControlMessage(large, 1150, 3)}) {
                ByteBuffer buffer = sent.toBuffer();
                writer.write(buffer);
                ControlMessage.release(buffer);
                ControlMessage received = FrameIO.readMessage(log, reader);
                assertEquals(sent.command, received.command);
                assertEquals(sent.value, received.value);
                if (sent.payload == null) {
                    // A message sent without a payload must come back with a null payload, not an
                    // empty array.
                    assertNull(received.payload);
                } else {
                    assertArrayEquals(sent.payload, received.payload);
                }
            }
            // The absolute putInt calls leave the position at 0, so all 20 bytes go out: total
            // length 99 at offset 0 against payload length 4 at offset 16, where 20 + 4 = 24 would
            // agree.
            writer.write(ByteBuffer.allocate(20).putInt(0, 99).putInt(16, 4));
            try {
                FrameIO.readMessage(log, reader);
                throw new AssertionError("a header whose lengths disagree was read");
            } catch (EOFException e) {
                throw e;
            } catch (IOException expected) {
            }
            writer.close();
            try {
                FrameIO.readMessage(log, reader);
                throw new AssertionError("a closed stream was read");
            } catch (EOFException expected) {
            }
        }
    }
}
