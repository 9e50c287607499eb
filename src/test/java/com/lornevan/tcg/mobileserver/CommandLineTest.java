/*
 * Drives Main's command line as separate processes and checks the effects. "-d true" and "-d
 * false" change Main.DEBUG in a running server, seen in its log, and "exit" makes the running
 * server end. "screenshot" with a region and a path writes a 24-bit BMP of that part of the
 * screen; with arguments missing it prints an ArrayIndexOutOfBoundsException and still exits with
 * 0.
 */
package com.lornevan.tcg.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Peer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommandLineTest {

    @Test
    public void debugFlagFlipsInRunningServer() throws Exception {
        Process server = Peer.startServer();
        try {
            // Taking the log length before each command keeps the first change's message from
            // satisfying the second wait.
            int from = Peer.log().length();
            // The command process must end by itself within 60 s; the change is looked for in the
            // running server's log.
            assertTrue(Peer.start("com.lornevan.tcg.mobileserver.Main", "-d", "true").waitFor(60, TimeUnit.SECONDS));
            Peer.awaitLog(from, "Main.DEBUG = true");
            from = Peer.log().length();
            assertTrue(Peer.start("com.lornevan.tcg.mobileserver.Main", "-d", "false").waitFor(60, TimeUnit.SECONDS));
            Peer.awaitLog(from, "Main.DEBUG = false");
        } finally {
            Peer.stop(server);
        }
    }

    @Test
    public void exitStopsRunningServer() throws Exception {
        Process server = Peer.startServer();
        try {
            assertTrue(Peer.start("com.lornevan.tcg.mobileserver.Main", "exit").waitFor(60, TimeUnit.SECONDS));
            // The server must end within 30 s of the exit command; Peer.stop in finally still runs
            // if it does not.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        } finally {
            Peer.stop(server);
        }
    }

    @Test
    public void screenshotWithMissingArgumentIsReportedAndEnds() throws Exception {
        File out = new File("target/app_process.out");
        // The processes' output is appended to this file, so only what follows its old length
        // belongs to this run.
        long from = out.length();
        // The region and path that follow "1" and "100" in the full form are missing, so reading
        // them overruns the arguments.
        Process shot = Peer.start("com.lornevan.tcg.mobileserver.Main", "screenshot", "1", "100");
        assertTrue(shot.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, shot.exitValue());
        String printed = new String(Files.readAllBytes(out.toPath())).substring((int) from);
        assertTrue(printed, printed.contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void screenshotWritesBmpOfTheScreenRegion() throws Exception {
        Peer.freshDevice();
        File file = new File(Peer.TCG, "shot.bmp");
        file.delete();
        // Region from (8, 10) to (108, 60), that is 100 wide and 50 high, as the header checks
        // below expect.
        Process shot = Peer.start("com.lornevan.tcg.mobileserver.Main", "screenshot", "1", "100", "8", "10", "108", "60", file.getPath());
        assertTrue(shot.waitFor(60, TimeUnit.SECONDS));
        ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 54 header bytes plus 3 per pixel; a row is 300 bytes, a multiple of 4, so there is no
        // padding: 54 + 15000 = 15054.
        assertEquals(54 + 100 * 50 * 3, bmp.capacity());
        assertEquals('B', bmp.get(0));
        assertEquals('M', bmp.get(1));
        assertEquals(54 + 100 * 50 * 3, bmp.getInt(2));
        // 14-byte file header plus the 40-byte info header put pixel data at 54; the depth at
        // offset 28 is 24 bits.
        assertEquals(54, bmp.getInt(10));
        assertEquals(40, bmp.getInt(14));
        assertEquals(100, bmp.getInt(18));
        assertEquals(50, bmp.getInt(22));
        assertEquals(24, bmp.getShort(28));
        // rows go bottom up, pixels B, G, R: the last row starts with the screen's (8, 10)
        int topLeft = 54 + 49 * 100 * 3;
        // Screen pixel (8, 10) has red 8, green 10, blue 8 + 10 = 18, stored as 18, 10, 8.
        assertEquals(18, bmp.get(topLeft));
        assertEquals(10, bmp.get(topLeft + 1));
        assertEquals(8, bmp.get(topLeft + 2));
    }
}
