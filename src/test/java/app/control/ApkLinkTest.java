/*
 * Plays the APK against a running server over sockets and checks how the server answers on the
 * command link and the forward link. Unverified clients are closed, 107 brings back 108 with the
 * link state, and 117, 111 and 123 get their matching replies. 127 is acknowledged with 131 while
 * the foreground package goes to the PC as 1068, and 119 install checks come back as 133. A
 * message on the forward link reaches the PC with its type, value and payload intact.
 */
package app.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Peer;
import host.ServerTest;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

import protocol.ControlMessage;

/** The APK's links: commands on 12022 and the forward link on 12024, the APK played here. */
public class ApkLinkTest extends ServerTest {
    @Test
    public void unverifiedClientsAreDropped() throws Exception {
        // Two clients on 12022: one never speaks, the other sends 101 with a product_id the server
        // does not accept.
        try (Socket silent = Peer.connect(12022); Socket wrong = Peer.connect(12022)) {
            // read() blocks until the server closes the stream and then returns -1, so reaching
            // this line means the silent client was dropped without any message.
            assertEquals(-1, silent.getInputStream().read());
            Peer.send(wrong, 101, 0, Peer.json("{\"product_id\":3}"));
            assertEquals(-1, wrong.getInputStream().read());
        }
    }

    @Test
    public void linkStateIsAnsweredWith108() throws Exception {
        try (Socket apk = Peer.apk(); Socket pc = Peer.connect(12010)) {
            Peer.send(apk, 107, 0, null);
            // With no PC heartbeat yet, the state value is 0.
            assertEquals(0, Peer.await(apk, 108).value);
            // A 1117 from the PC on 12010, awaited as 1118 so it has been handled, is what the
            // second 108 must reflect as 1.
            Peer.send(pc, 1117, 0, null);
            Peer.await(pc, 1118);
            Peer.send(apk, 107, 0, null);
            assertEquals(1, Peer.await(apk, 108).value);
        }
    }

    @Test
    public void commandsAreAnswered() throws Exception {
        try (Socket apk = Peer.apk()) {
            Peer.send(apk, 117, 0, null);
            // No VIP claim has been made on this server, so the PC status starts at 0.
            assertEquals(0, Peer.json(Peer.await(apk, 118)).getInt("pc_client_vip_status"));
            Peer.send(apk, 111, 0, Peer.json("{\"screen_mode\":0}"));
            assertTrue(Peer.json(Peer.await(apk, 112)).getBoolean("result"));
            // The command runs getprop on the device, so the expected result is the serial held in
            // the device's build.prop.
            Peer.send(apk, 123, 0, Peer.json("{\"cmd\":\"getprop ro.serialno\",\"sync\":true}"));
            assertEquals("HOST0123456789", Peer.json(Peer.await(apk, 124)).getString("result"));
        }
    }

    @Test
    public void foregroundPackageGoesToPc() throws Exception {
        try (Socket apk = Peer.apk(); Socket pc = Peer.pc()) {
            Peer.send(apk, 127, 0, null);
            // The APK's 131 and the PC's 1068 both follow the one 127; the foreground package on
            // this device is the settings app.
            Peer.await(apk, 131);
            assertEquals("com.android.settings", Peer.json(Peer.await(pc, 1068)).getString("package_name"));
        }
    }

    @Test
    public void installCheckComparesVersionCode() throws Exception {
        try (Socket apk = Peer.apk()) {
            // versionCode is left last and the brace open, so each send appends its own code and
            // closes the JSON.
            String request = "{\"filePath\":\"/sdcard/chrome.apk\",\"name\":\"Chrome\",\"versionName\":\"131\","
                    + "\"packageName\":\"com.android.chrome\",\"loop\":false,\"versionCode\":";
            // 672300 equals the versionCode the device lists for this package, so result is true
            // and apkFilePath echoes filePath.
            Peer.send(apk, 119, 0, Peer.json(request + "672300}"));
            JSONObject installed = Peer.json(Peer.await(apk, 133));
            assertTrue(installed.getBoolean("result"));
            assertEquals("/sdcard/chrome.apk", installed.getString("apkFilePath"));
            // One above the installed code (672301) gives result false.
            Peer.send(apk, 119, 0, Peer.json(request + "672301}"));
            assertFalse(Peer.json(Peer.await(apk, 133)).getBoolean("result"));
            // checked again and again (every 3 s after 5 s): the same answer
            Peer.send(apk, 119, 0, Peer.json(request.replace("false", "true") + "672300}"));
            // replace turns the request's only "false", the loop flag, into true; the matching
            // code still gets true in 133.
            assertTrue(Peer.json(Peer.await(apk, 133)).getBoolean("result"));
        }
    }

    @Test
    public void forwardLinkPassesMessagesToPc() throws Exception {
        try (Socket forward = Peer.forward(); Socket pc = Peer.pc()) {
            byte[] payload = {1, 2, 3, 4, 5};
            // Value 7 and five payload bytes go in on the forward link; the PC must see the same
            // type 1300, value and bytes.
            Peer.send(forward, 1300, 7, payload);
            ControlMessage message = Peer.await(pc, 1300);
            assertEquals(7, message.value);
            assertArrayEquals(payload, message.payload);
        }
    }
}
