package com.lornevan.tcg.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Peer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommandLineTest {

    @Test
    public void debugFlagFlipsInRunningServer() throws Exception {
        Process server = Peer.startServer();
        try {
            int from = Peer.log().length();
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
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        } finally {
            Peer.stop(server);
        }
    }

    @Test
    public void screenshotWithMissingArgumentIsReportedAndEnds() throws Exception {
        File out = new File("target/app_process.out");
        long from = out.length();
        Process shot = Peer.start("com.lornevan.tcg.mobileserver.Main", "screenshot", "1", "100");
        assertTrue(shot.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, shot.exitValue());
        String printed = new String(Files.readAllBytes(out.toPath())).substring((int) from);
        assertTrue(printed, printed.contains("ArrayIndexOutOfBoundsException"));
    }
}
