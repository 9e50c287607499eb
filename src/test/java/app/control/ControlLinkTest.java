/*
 * Checks the PC's control link on 12010 against a running server, with the APK's link open
 * wherever a reply or forwarded message lands there. It covers the 1117/1118 heartbeat, a
 * two-pointer touch whose injected event appears in the server log, and requests answered on the
 * device, including a volume change that reaches the device's am.log. It also checks that
 * unhandled types pass through to the forward link and how a VIP claim in 320 turns into the
 * status the APK receives as 118. vip builds that 320 payload.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Peer;
import host.ServerTest;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;

/** The PC's control link on 12010, with the PC and the APK played here. */
public class ControlLinkTest extends ServerTest {
    @Test
    public void heartbeatRequestIsAnswered() throws Exception {
        try (Socket pc = Peer.connect(12010)) {
            Peer.send(pc, 1117, 0, null);
            assertEquals(0, Peer.await(pc, 1118).value);
        }
    }

    @Test
    public void multiTouchInjectsTwoPointers() throws Exception {
        try (Socket debug = Peer.connect(12022)) {
            // The socket is closed before the PC link opens, so the 125 is sent before any touch
            // arrives.
            Peer.send(debug, 125, 1, null);
        }
        try (Socket pc = Peer.pc()) {
            // Only log text written after this offset is searched, so events from earlier tests
            // cannot match.
            int from = Peer.log().length();
            // Two groups of four big-endian ints, 32 bytes; the second and third of each group
            // (40, 50 and 200, 300) are the coordinates the log must show, and value 2 matches the
            // two groups.
            byte[] points = ByteBuffer.allocate(32).putInt(0).putInt(40).putInt(50).putInt(1000)
                    .putInt(1).putInt(200).putInt(300).putInt(500).array();
            Peer.send(pc, 270, 2, points);
            // Waiting for the first pointer's text ensures the event is in the log before the
            // whole tail is read and checked.
            Peer.awaitLog(from, "x[0]=40.0, y[0]=50.0");
            String event = Peer.log().substring(from);
            assertTrue(event, event.contains("pointerCount=2") && event.contains("x[1]=200.0, y[1]=300.0"));
        }
    }

    @Test
    public void requestsAnsweredOnTheDevice() throws Exception {
        try (Socket apk = Peer.apk(); Socket pc = Peer.connect(12010)) {
            Peer.send(pc, 298, 0, null);
            assertEquals(0, Peer.await(pc, 299).value);
            Peer.send(pc, 1123, 0, Peer.json("{\"screen_mode\":0}"));
            assertTrue(Peer.json(Peer.await(pc, 1124)).getBoolean("result"));
            Peer.send(pc, 1037, 0, Peer.json("{\"volume\":5}"));
            assertEquals(5, Peer.json(Peer.await(pc, 1038)).getInt("volume"));
            // Besides the 1038 reply, the request reaches the device as an am command whose
            // arguments, recorded in state/am.log, carry the type and volume as int extras.
            assertTrue(Files.readString(new File(Peer.DEVICE, "state/am.log").toPath()).contains("--ei type 1037 --ei volume 5"));
            Peer.send(pc, 1061, 0, Peer.json("{\"connected_device_name\":\"PC-1\",\"connected_mode\":2}"));
            // 1061 has no reply to wait for, so this 1111/1112 round trip on the same link is
            // awaited instead, and the APK's 129 is sent only after it.
            Peer.send(pc, 1111, 0, null);
            Peer.await(pc, 1112);
            Peer.send(apk, 129, 0, null);
            JSONObject device = Peer.json(Peer.await(apk, 130));
            // 130 reports the name and mode sent by the PC in 1061.
            assertEquals("PC-1", device.getString("connected_device_name"));
            assertEquals(2, device.getInt("connected_mode"));
        }
    }

    @Test
    public void otherMessagesAreForwardedToApk() throws Exception {
        try (Socket forward = Peer.forward(); Socket pc = Peer.pc()) {
            Peer.send(pc, 1301, 9, new byte[]{4, 2});
            // 1301 is not handled by the control link, so it comes out on the forward link with
            // value 9 intact.
            assertEquals(9, Peer.await(forward, 1301).value);
        }
    }

    @Test
    public void vipClaimDeniedByLicenceEndsInIllegalAccount() throws Exception {
        try (Socket apk = Peer.apk(); Socket pc = Peer.connect(12010)) {
            // The claim's JSON says state true, yet the APK gets mobile_vip_status 1 and
            // pc_client_vip_status 2, and the PC gets 321 with value -1.
            Peer.send(pc, 320, 0, vip("{\"state\":true}"));
            JSONObject status = Peer.json(Peer.await(apk, 118));
            assertEquals(1, status.getInt("mobile_vip_status"));
            assertEquals(2, status.getInt("pc_client_vip_status"));
            assertEquals(-1, Peer.await(pc, 321).value);
        }
    }

    @Test
    public void malformedVipClaimStillSendsStatus() throws Exception {
        try (Socket apk = Peer.apk(); Socket pc = Peer.connect(12010)) {
            // An int 0, then an account length of 9 with no bytes behind it, so the account cannot
            // be read; a status of -1 still reaches the APK.
            Peer.send(pc, 320, 0, new byte[]{0, 0, 0, 0, 0, 0, 0, 9});
            JSONObject status = Peer.json(Peer.await(apk, 118));
            assertEquals(-1, status.getInt("pc_client_vip_status"));
        }
    }

    /** 320's payload: an int, then the account and the JSON, each behind its length. */
    private static byte[] vip(String json) {
        // 12 bytes for the three ints, 4 for the account, then the JSON; for {"state":true} that
        // is 12 + 4 + 14 = 30 bytes. json.length() counts chars, so sizes agree with getBytes()
        // only for single-byte text such as this ASCII.
        return ByteBuffer.allocate(12 + 4 + json.length()).putInt(0).putInt(4).put("user".getBytes())
                .putInt(json.length()).put(json.getBytes()).array();
    }
}
