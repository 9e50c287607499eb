package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import protocol.ControlMessage;

/**
 * The peers of the tests: starts programs as stubs/app_process does, in JVMs of their own, on a
 * fresh copy of the stand-in device ($TCG_DEVICE_DIR), and speaks the control protocol as the
 * README lays it out.
 */
public final class Peer {
    public static final File TCG = new File("/data/local/tmp/tcg");
    public static final File DEVICE = new File(System.getenv("TCG_DEVICE_DIR"));

    /** A fresh copy of stubs/device, without state, as $TCG_DEVICE_DIR. */
    public static void freshDevice() throws Exception {
        DEVICE.mkdirs();
        Files.walk(DEVICE.toPath()).sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(DEVICE.toPath()))
                .forEach(p -> p.toFile().delete());
        for (String name : new String[]{"build.prop", "packages"}) {
            Files.copy(Path.of("stubs/device", name), new File(DEVICE, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static Process start(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"), "host.AppProcess"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/app_process.out"))).start();
    }

    /** A server on a fresh device, once all its ports are bound. */
    public static Process startServer() throws Exception {
        freshDevice();
        Process server = start("com.lornevan.tcg.mobileserver.Main");
        for (int port : new int[]{12022, 12023, 12010, 12024, 12012, 12025}) {
            long end = System.currentTimeMillis() + 60000;
            while (!isBound(port)) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new AssertionError("port " + port + " not bound");
                }
                Thread.sleep(100);
            }
        }
        return server;
    }

    /** Whether a socket listens on the TCP port (or, for 12025, is bound to the UDP port): read from /proc/net, so the probe takes no port. */
    public static boolean isBound(int port) throws Exception {
        String local = String.format(":%04X", port);
        for (String table : new String[]{"tcp", "tcp6", "udp", "udp6"}) {
            for (String line : Files.readAllLines(Path.of("/proc/net", table))) {
                String[] fields = line.trim().split("\\s+");
                if (fields[1].endsWith(local) && (table.startsWith("tcp") ? "0A".equals(fields[3]) : port == 12025)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void stop(Process process) throws Exception {
        process.destroy();
        process.waitFor();
    }

    public static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(15000);
        return socket;
    }

    /** The APK's link on 12022, verified with product_id 17. */
    public static Socket apk() throws Exception {
        Socket apk = connect(12022);
        send(apk, 101, 0, json("{\"product_id\":17}"));
        return apk;
    }

    /** The PC's control link on 12010, once the server has answered its first message (1117). */
    public static Socket pc() throws Exception {
        Socket pc = connect(12010);
        send(pc, 1117, 0, null);
        await(pc, 1118);
        return pc;
    }

    /** The APK's forward link on 12024, verified with product_id 17. */
    public static Socket forward() throws Exception {
        Socket forward = connect(12024);
        send(forward, 101, 0, json("{\"product_id\":17}"));
        return forward;
    }

    public static void send(Socket socket, int command, int value, byte[] payload) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        int length = payload == null ? 0 : payload.length;
        out.writeInt(20 + length);
        out.writeInt(0);
        out.writeInt(value);
        out.writeInt(command);
        out.writeInt(length);
        if (payload != null) {
            out.write(payload);
        }
        out.flush();
    }

    public static ControlMessage read(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[20];
        in.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header);
        byte[] payload = new byte[fields.getInt(16)];
        in.readFully(payload);
        return new ControlMessage(payload, fields.getInt(12), fields.getInt(8));
    }

    /** The next message of this command, skipping the others (heartbeats, statuses). */
    public static ControlMessage await(Socket socket, int command) throws Exception {
        for (ControlMessage message; ; ) {
            if ((message = read(socket)).command == command) {
                return message;
            }
        }
    }

    public static byte[] json(String text) throws Exception {
        byte[] encoded = URLEncoder.encode(text, "UTF-8").getBytes();
        return ByteBuffer.allocate(4 + encoded.length).putInt(encoded.length).put(encoded).array();
    }

    public static JSONObject json(ControlMessage message) throws Exception {
        return new JSONObject(URLDecoder.decode(new String(message.payload, 4, message.payload.length - 4), "UTF-8"));
    }

    public static String log() throws Exception {
        File log = new File(TCG, "mobile_server.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    /** Waits until the log holds the text, written after the log had `from` characters. */
    public static void awaitLog(int from, String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (String log; !(log = log()).substring(log.length() >= from ? from : 0).contains(text); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not logged: " + text);
            }
            Thread.sleep(100);
        }
    }
}
