/*
 * Sends two UDP datagrams to the server's discovery port over loopback and checks the answers. The
 * first is non-JSON and must get no reply within the 3-second timeout. The second is a JSON
 * request with product_id 17, and its reply is parsed as JSON. The reply's SN must match the SN
 * property in ma.conf under Peer.TCG. Its interfaces array must list exactly as many entries as
 * this host has non-loopback IPv4 addresses, each of which resolves to a local interface.
 */
package network.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import host.Peer;
import host.ServerTest;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Discovery on UDP 12025, asked over loopback. */
public class DiscoveryTest extends ServerTest {

    @Test
    public void answersDiscoveryWithThisDeviceAndIgnoresMalformed() throws Exception {
        // An unbound DatagramSocket takes an ephemeral port, so the server's answer comes back to
        // this socket.
        try (DatagramSocket pc = new DatagramSocket()) {
            // The timeout is how silence to the malformed datagram is detected, and it also bounds
            // the wait for the real answer.
            pc.setSoTimeout(3000);
            InetSocketAddress discovery = new InetSocketAddress("127.0.0.1", 12025);
            byte[] malformed = "hello".getBytes();
            pc.send(new DatagramPacket(malformed, malformed.length, discovery));
            // A SocketTimeoutException after 3 s is the passing path; any datagram arriving here
            // means "hello" was answered.
            try {
                pc.receive(new DatagramPacket(new byte[2048], 2048));
                fail("a malformed datagram was answered");
            } catch (SocketTimeoutException expected) {
            }
            // This is sent only after the silence window, so the next datagram received cannot be
            // a late reply to "hello".
            byte[] request = "{\"product_id\":17}".getBytes();
            pc.send(new DatagramPacket(request, request.length, discovery));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            pc.receive(answer);
            // Only getLength bytes are decoded, so the unused tail of the 2048-byte buffer never
            // reaches the JSON parser.
            JSONObject device = new JSONObject(new String(answer.getData(), 0, answer.getLength(), "UTF-8"));

            Properties conf = new Properties();
            try (FileInputStream in = new FileInputStream(new File(Peer.TCG, "ma.conf"))) {
                conf.load(in);
            }
            assertEquals(conf.getProperty("SN"), device.getString("SN"));
            JSONArray interfaces = device.getJSONArray("interfaces");
            int usable = 0;
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                usable += (int) nic.inetAddresses().filter(a -> a.getAddress().length == 4 && !a.isLoopbackAddress()).count();
            }
            assertEquals(usable, interfaces.length());
            for (int i = 0; i < interfaces.length(); i++) {
                // A dotted literal is parsed without a lookup, and getByInetAddress returns null
                // if no local interface holds the address.
                InetAddress address = InetAddress.getByName(interfaces.getJSONObject(i).getString("ip_address"));
                assertNotNull(NetworkInterface.getByInetAddress(address));
            }
        }
    }
}
