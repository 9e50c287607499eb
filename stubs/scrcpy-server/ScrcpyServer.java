import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Stand-in for the scrcpy server that `SensorTest scrcpy` talks to (this machine has no phone).
 * Run with `java stubs/scrcpy-server/ScrcpyServer.java [port]` (default 27183, bound to 127.0.0.1).
 * It accepts connections one after another, reads 33-byte little-endian sensor messages (type byte,
 * int sensor type, 3 floats, long timestamp, int accuracy, int status) and prints one line for each.
 */
public class ScrcpyServer {

    private static final int MESSAGE_SIZE = 33;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27183;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("scrcpy server stand-in listening on 127.0.0.1:" + port);
            System.out.flush();
            while (true) {
                try (Socket socket = server.accept()) {
                    readMessages(new DataInputStream(socket.getInputStream()));
                } catch (IOException e) {
                    System.err.println("connection failed: " + e.getMessage());
                }
            }
        }
    }

    private static void readMessages(DataInputStream in) throws IOException {
        byte[] message = new byte[MESSAGE_SIZE];
        while (true) {
            try {
                in.readFully(message);
            } catch (EOFException e) {
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            buffer.get(); // message type
            int sensorType = buffer.getInt();
            float x = buffer.getFloat();
            float y = buffer.getFloat();
            float z = buffer.getFloat();
            buffer.getLong(); // timestamp
            int accuracy = buffer.getInt();
            int status = buffer.getInt();
            System.out.println(String.format(Locale.ROOT, "sensor type=%d x=%.3f y=%.3f z=%.3f accuracy=%d status=%d",
                    sensorType, x, y, z, accuracy, status));
            System.out.flush();
        }
    }
}
