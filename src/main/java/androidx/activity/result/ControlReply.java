package androidx.activity.result;

import app.capture.DeviceHelper;
import protocol.ControlMessage;

import java.net.Socket;
import java.nio.ByteBuffer;

/** Answers the PC's 1111 with 1112 on the control socket, before any session setup. */
public final class ControlReply {
    public final Socket socket;

    public ControlReply(Socket socket) {
        this.socket = socket;
    }

    public void send() {
        ByteBuffer buffer = new ControlMessage(null, 1112, 0).toBuffer();
        try {
            DeviceHelper.writeFully(socket.getChannel(), buffer);
        } finally {
            ControlMessage.release(buffer);
        }
    }
}
