package sharefile;

import app.capture.DataUtil;
import app.capture.Log4jLogger;
import app.control.Transmitter;
import protocol.ControlMessage;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Reads control messages from a socket, and tells whether the APK and this server talk through
 * the shared files under /data/local/tmp/tcg ("share_file_mode=true" in ma.conf) instead.
 */
public final class FrameIO {
    /** The largest payload a message may carry: what fits into one shared file. */
    public static final int MAX_PAYLOAD = 10485760 - 9 - ControlMessage.HEADER_LENGTH;

    public static ControlMessage readMessage(Log4jLogger log, SocketChannel channel) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(ControlMessage.HEADER_LENGTH);
        readFully(channel, header);
        int length = header.getInt(0);
        int payloadLength = header.getInt(16);
        if (payloadLength < 0 || payloadLength > MAX_PAYLOAD || length != ControlMessage.HEADER_LENGTH + payloadLength) {
            log.error("malformed message: length " + length + ", payload length " + payloadLength);
            throw new IOException("malformed message header");
        }
        byte[] payload = null;
        if (payloadLength > 0) {
            ByteBuffer body = ByteBuffer.allocate(payloadLength);
            readFully(channel, body);
            payload = body.array();
        }
        return new ControlMessage(payload, header.getInt(12), header.getInt(8));
    }

    private static void readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException("socket closed");
            }
        }
    }

    public static boolean isShareFileMode() {
        return "true".equals(DataUtil.readPropertyFile("FrameIO", "/data/local/tmp/tcg/ma.conf", "share_file_mode").trim());
    }

    /** Marks every shared buffer empty, so that nothing left from an earlier run is read. */
    public static void initShareFileMode() {
        Transmitter transmitter = Transmitter.getInstance();
        transmitter.controlBuffer1.put(0, (byte) 0);
        transmitter.controlBuffer2.put(0, (byte) 0);
        transmitter.dataBuffer1.put(0, (byte) 0);
        transmitter.dataBuffer2.put(0, (byte) 0);
    }
}
