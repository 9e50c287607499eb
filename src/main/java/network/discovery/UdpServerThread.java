/*
 * Runs a daemon thread that keeps a UDP socket bound to port 12025 and answers each valid
 * discovery datagram with a JSON description built from ma.conf, the device model and parsed
 * ifconfig output. run() loops over bind, serve and close until stopped is set. serve() returns
 * when a receive fails, which a closeSocket() call from another thread causes, and the outer loop
 * then binds again. Between failed binds the thread sleeps on the shared waiter monitor, which
 * wakeWaiter() cuts short.
 */
package network.discovery;

import app.capture.CommandRunner;
import app.capture.DataUtil;
import app.capture.DeviceHelper;
import app.capture.IpAddressUtils;
import app.capture.Log4jLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the PC's discovery on UDP 12025. A request is the JSON {"product_id":17}; the answer,
 * sent back to the asker only, names this device: SN and serial_number_of_adb from ma.conf, the
 * model, and its IPv4 interfaces. While another program holds the port the thread waits until
 * wakeWaiter() (the APK's link closed) or 5 s have passed, then binds again.
 */
public final class UdpServerThread extends Thread {
    /**
     * A one-element array used only as a monitor shared by every instance, which is why the static
     * wakeWaiter() can reach a thread waiting in run().
     */
    public static final byte[] waiter = {0};
    public final Log4jLogger log = new Log4jLogger("ThreadUdpServer");
    public DatagramSocket socket;
    /**
     * Checked before each bind and each receive, so setting it takes effect only once a blocked
     * receive or wait has returned.
     */
    public boolean stopped = false;

    public UdpServerThread() {
        setName("udp_12025_server");
        setDaemon(true);
    }

    public static void wakeWaiter() {
        synchronized (waiter) {
            waiter.notifyAll();
        }
    }

    /**
     * Closing the socket from another thread makes a blocked receive in serve() throw, which
     * returns to run(); run() then binds a new socket unless stopped is set.
     */
    public void closeSocket() {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        log.info("run.");
        while (!stopped) {
            try {
                // Created unbound so that SO_REUSEADDR can be set first; the option only has
                // effect when set before binding.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(12025));
            } catch (Exception e) {
                log.warn("bind udp 12025:", e);
                // Closes the socket that failed to bind so the next attempt starts with a new one.
                closeSocket();
                synchronized (waiter) {
                    try {
                        // Waits at most 5000 ms; an interrupt ends the thread instead of retrying.
                        waiter.wait(5000L);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
                continue;
            }
            serve();
            closeSocket();
        }
        log.info("exit.");
    }

    private void serve() {
        // One 1024-byte buffer serves every request, so a longer datagram is truncated to 1024
        // bytes.
        byte[] buffer = new byte[1024];
        while (!stopped) {
            // A new packet each time resets its length to the whole buffer, since receive shrinks
            // it to the last datagram's length.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
            } catch (Exception e) {
                log.info("udp 12025 receive:", e);
                return;
            }
            try {
                // Only the received length is decoded; text that is not JSON or lacks product_id
                // throws, is logged below, and the loop goes on to the next datagram.
                JSONObject json = new JSONObject(new String(request.getData(), 0, request.getLength(), "UTF-8"));
                if (json.getInt("product_id") != 17) {
                    log.error("illegal discovery from " + request.getSocketAddress());
                    continue;
                }
                byte[] answer = describeDevice().toString().getBytes("UTF-8");
                // The answer goes to the sender's own address and port.
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (Exception e) {
                log.error("discovery from " + request.getSocketAddress() + ":", e);
            }
        }
    }

    private static JSONObject describeDevice() throws Exception {
        JSONObject device = new JSONObject();
        device.put("SN", DataUtil.readPropertyFile("ThreadUdpServer", "/data/local/tmp/tcg/ma.conf", "SN"));
        device.put("serial_number_of_adb", DataUtil.readPropertyFile("ThreadUdpServer", "/data/local/tmp/tcg/ma.conf", "serial_number_of_adb"));
        device.put("model", DeviceHelper.getDeviceModel());
        LinkedHashMap addresses = new LinkedHashMap();
        // A timeout of runShell throws, as the shell test shows, so serve() logs it and sends no
        // answer; a null output is parsed as empty and gives no interfaces.
        String ifconfig = CommandRunner.runShell("ifconfig", 5000L).output;
        IpAddressUtils.parseIfconfig(ifconfig == null ? "" : ifconfig, addresses);
        JSONArray interfaces = new JSONArray();
        for (Object name : addresses.keySet()) {
            LinkedHashSet set = (LinkedHashSet) addresses.get(name);
            for (Object entry : IpAddressUtils.collectInterfaces(name + ":", (String[]) set.toArray(new String[0]))) {
                interfaces.put(new JSONObject((java.util.Map) entry));
            }
        }
        device.put("interfaces", interfaces);
        return device;
    }
}
