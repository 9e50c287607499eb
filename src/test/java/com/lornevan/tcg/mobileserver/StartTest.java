/*
 * Starts the server with no ma.conf and checks that it writes an SN of twelve lowercase hex digits
 * and logs its start. A second start must fail to bind 12022, log that and exit, while the first
 * keeps running and holding the port. Stopping the first must free 12022.
 */
package com.lornevan.tcg.mobileserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Peer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {

    @Test
    public void serverBindsItsPortsAndSecondStartExits() throws Exception {
        new File(Peer.TCG, "ma.conf").delete();
        int from = Peer.log().length();
        Process server = Peer.startServer();
        try {
            Properties conf = new Properties();
            try (FileInputStream in = new FileInputStream(new File(Peer.TCG, "ma.conf"))) {
                conf.load(in);
            }
            // The SN itself is the failure message, so a wrong format shows the value written.
            assertTrue(conf.getProperty("SN"), conf.getProperty("SN").matches("[0-9a-f]{12}"));
            assertTrue(Peer.log().substring(from).contains("Mobile Server start"));

            Process second = Peer.start("com.lornevan.tcg.mobileserver.Main");
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            // Searching from the same offset as the start message is enough, as the failure line
            // only appears after the second start.
            Peer.awaitLog(from, "### Failed start Mobile Server(12022)");
            assertTrue(server.isAlive());
            assertTrue(Peer.isBound(12022));
        } finally {
            Peer.stop(server);
        }
        assertFalse(Peer.isBound(12022));
    }
}
