/*
 * Runs SensorTest.main in this JVM in three forms. "event" with three values leaves them
 * colon-joined in the device's state/sensors/gyroscope file. "scrcpy" connects to a listener on
 * local port 27183 and sends ten 33-byte messages, then closes. An unknown form prints usage to
 * standard output, which the last test captures and then restores.
 */
package com.ixdelin.scrcpy.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Peer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/** SensorTest with the stand-in device's adb (stubs/bin first on PATH) and a scrcpy server played here. */
public class SensorToolTest {

    @Test
    public void eventValueReachesAdb() throws Exception {
        Peer.freshDevice();
        SensorTest.main(new String[]{"event", "0.1", "0.2", "0.3"});
        assertEquals("0.1:0.2:0.3", Files.readString(new File(Peer.DEVICE, "state/sensors/gyroscope").toPath()).trim());
    }

    @Test
    public void scrcpySendsTenGyroscopeMessages() throws Exception {
        // The listener is bound on loopback, backlog 1, before the tool starts, so its connect
        // finds it.
        try (ServerSocket scrcpy = new ServerSocket(27183, 1, InetAddress.getLoopbackAddress())) {
            // main runs on another thread because it connects and writes while this thread accepts
            // and reads.
            CompletableFuture<Void> tool = CompletableFuture.runAsync(() -> SensorTest.main(new String[]{"scrcpy"}));
            try (Socket connection = scrcpy.accept()) {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                for (int i = 0; i < 10; i++) {
                    // Each message is 33 bytes read little-endian; every one must start with byte
                    // 10 and then an int 4 at offset 1.
                    ByteBuffer message = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN);
                    in.readFully(message.array());
                    assertEquals(10, message.get(0));
                    assertEquals(4, message.getInt(1));
                }
                // get() rethrows any failure of main; once it returns, read() giving -1 shows no
                // eleventh message followed.
                tool.get();
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void unknownFormPrintsUsage() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            SensorTest.main(new String[]{"wobble"});
        } finally {
            // Restored in finally so a throwing main cannot leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("java SensorTest orientation <x> <y> <z>"));
    }
}
