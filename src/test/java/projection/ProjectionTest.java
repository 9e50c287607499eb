/*
 * Drives the server's projection side as a PC would, with each test starting and stopping its own
 * server process rather than sharing one. The first test reaches projection through control
 * commands on 12010, then checks two things on 12003: a bad handshake gets the connection closed,
 * and a proper "EXRS SYN" handshake gets a 52-byte header. The second checks in this JVM that
 * Transmitter's dataBuffer2 is null while data_2 is a directory, and set once it is gone. The
 * third runs the server in share-file mode with no encoders, passing control frames and projection
 * data through memory-mapped files under Peer.TCG.
 */
package projection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.control.Transmitter;

import host.Peer;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;
import org.junit.Test;

/** Screen projection on 12003, asked for by a PC played here. */
public class ProjectionTest {
    /**
     * These are the projection parameters sent with command 1053; ScreenEncoderTest also uses them
     * as its encoder params.
     */
    static final String START = "{\"encodeType\":1,\"resolution\":720,\"quality\":80,\"iFrameInter\":30,"
            + "\"qualityRate\":1,\"bitrateMode\":1,\"fps\":30,\"bitrate\":4000000}";

    /** The projection handshake: "EXRS SYN" at offset 4, answered with ACK at bytes 9-11. */
    static Socket handshake() throws Exception {
        Socket client = Peer.connect(12003);
        // allocate zero-fills all 20 bytes, and position(4) puts the 8 ASCII bytes at offsets
        // 4-11; array() returns the whole backing array whatever the position.
        byte[] syn = ByteBuffer.allocate(20).position(4).put("EXRS SYN".getBytes()).array();
        client.getOutputStream().write(syn);
        byte[] ack = new byte[20];
        new DataInputStream(client.getInputStream()).readFully(ack);
        assertEquals("EXRS ACK", new String(ack, 4, 8));
        // After the ACK the client sends 20 zero bytes of its own, and only then is the socket
        // handed to the caller.
        client.getOutputStream().write(new byte[20]);
        return client;
    }

    /** A shared file as the APK maps it: byte 0 the state (2: written), 5-8 the length, the data from 9. */
    static MappedByteBuffer map(String name) throws Exception {
        // The mapping stays valid after try-with-resources closes the channel, and mapping 4096
        // bytes READ_WRITE grows a shorter file to that size.
        try (FileChannel file = FileChannel.open(new File(Peer.TCG, name).toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            return file.map(FileChannel.MapMode.READ_WRITE, 0, 4096);
        }
    }

    @Test
    public void reflectProjectionSendsHeaderAndDropsBadHandshake() throws Exception {
        // The log length is taken before this server starts, so awaitLog only matches text written
        // by this run.
        int from = Peer.log().length();
        Process server = Peer.startServer();
        try (Socket pc = Peer.connect(12010)) {
            // the projection cases act once the server, on the PC's connection, has tested its encoders
            Peer.awaitLog(from, "# Projection reflect true");
            Peer.send(pc, 1053, 0, Peer.json(START));
            // await skips everything else until 1052, so 1025 goes out only after the server has
            // answered 1053.
            Peer.await(pc, 1052);
            Peer.send(pc, 1025, 0, Peer.json("{}"));
            assertTrue(Peer.json(Peer.await(pc, 1026)).getBoolean("supportProjection"));
            // isBound reads /proc/net, so this polling never occupies 12003 itself.
            while (!Peer.isBound(12003)) {
                Thread.sleep(100);
            }
            try (Socket bad = Peer.connect(12003)) {
                // Twenty zero bytes carry no SYN text, and a read of -1 shows the server closed
                // the connection without writing anything.
                bad.getOutputStream().write(new byte[20]);
                assertEquals(-1, bad.getInputStream().read());
            }
            // A fresh connection succeeding after the bad one shows the listener stayed open.
            try (Socket client = handshake()) {
                byte[] header = new byte[52];
                new DataInputStream(client.getInputStream()).readFully(header);
                assertEquals(7, header[0]);
                assertEquals(0, header[4]);
                assertEquals(6, header[5]);
                assertEquals(320, ByteBuffer.wrap(header).getInt(20));
                // The int at offset 44 is 0 here, while ScreenEncoderTest reads the same field as
                // the length of the data following a header.
                assertEquals(0, ByteBuffer.wrap(header).getInt(44));
            }
        } finally {
            Peer.stop(server);
        }
    }

    @Test
    public void sharedFilesOpenOnceTheyCan() throws Exception {
        File data2 = new File(Peer.TCG, "data_2");
        // With data_2 a directory, it cannot be mapped as a file, and dataBuffer2 is expected to
        // stay null.
        data2.delete();
        data2.mkdirs();
        try {
            assertNull(Transmitter.getInstance().dataBuffer2);
        } finally {
            // File.delete removes the directory only because it is empty; after that, the next
            // getInstance call must yield a buffer.
            data2.delete();
        }
        assertNotNull(Transmitter.getInstance().dataBuffer2);
    }

    @Test
    public void shareFileModeCarriesControlAndFrames() throws Exception {
        Peer.freshDevice();
        File build = new File(Peer.DEVICE, "build.prop");
        // Emptying media.encoders leaves the server with no video encoders; replace changes
        // nothing if that exact text is absent.
        Files.writeString(build.toPath(), Files.readString(build.toPath()).replace("media.encoders=video/avc video/hevc", "media.encoders="));
        Peer.TCG.mkdirs();
        // ma.conf is written before the process starts, so the server's first read of it already
        // sees share_file_mode.
        Files.writeString(new File(Peer.TCG, "ma.conf").toPath(), "share_file_mode=true\n");
        Process server = Peer.start("com.lornevan.tcg.mobileserver.Main");
        try {
            while (!Peer.isBound(12010)) {
                Thread.sleep(100);
            }
            try (Socket pc = Peer.connect(12010)) {
                Peer.send(pc, 1025, 0, Peer.json("{}"));
                while (!Peer.isBound(12003)) {
                    Thread.sleep(100);
                }
                MappedByteBuffer control1 = map("control_1");
                // The loop waits at most 50 × 100 ms for state 2. The command sits at data offset
                // 9 plus 12, because a frame holds total length, 0, value, command and payload
                // length, as in Peer.send.
                for (int i = 0; i < 50 && control1.get(0) != 2; i++) {
                    Thread.sleep(100);
                }
                assertEquals(1025, control1.getInt(9 + 12));
                MappedByteBuffer control2 = map("control_2");
                // The reply frame has total length 20 at offset 0, value 3 at 8, command 1333 at
                // 12, and payload length 0 at 16.
                byte[] reply = ByteBuffer.allocate(20).putInt(20).putInt(8, 3).putInt(12, 1333).array();
                control2.put(0, (byte) 1).putInt(1, 0).putInt(5, reply.length).position(9);
                // Byte 0 is set to 1 while writing and becomes 2 only after the length and data
                // are in place.
                control2.put(reply).put(0, (byte) 2);
                // The frame written to control_2 reaches the PC as command 1333 with its value 3.
                assertEquals(3, Peer.await(pc, 1333).value);
                try (Socket client = handshake()) {
                    Thread.sleep(500);
                    byte[] frame = "a frame written by the APK".getBytes();
                    MappedByteBuffer shared = map("data_2");
                    shared.put(0, (byte) 1).putInt(1, 0).putInt(5, frame.length).position(9);
                    shared.put(frame).put(0, (byte) 2);
                    byte[] received = new byte[frame.length];
                    new DataInputStream(client.getInputStream()).readFully(received);
                    // The bytes written to data_2 must arrive exactly, with no 52-byte header in
                    // front of them.
                    assertArrayEquals(frame, received);
                }
            }
        } finally {
            Peer.stop(server);
            // ma.conf is removed only after the server has stopped, so later servers do not start
            // in share-file mode.
            new File(Peer.TCG, "ma.conf").delete();
        }
    }
}
