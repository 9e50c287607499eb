package protocol;

import app.control.BufferPool;

import java.nio.ByteBuffer;

/**
 * A message of the control protocol. On the wire (big-endian): bytes 0-3 the whole length
 * (20 + payload), 4-7 zero, 8-11 the value, 12-15 the command, 16-19 the payload length, then
 * the payload.
 */
public final class ControlMessage {
    public static final int HEADER_LENGTH = 20;

    public byte[] payload;
    public int command;
    public int value;

    public ControlMessage(byte[] payload, int command, int value) {
        this.payload = payload;
        this.command = command;
        this.value = value;
    }

    /** The message as a buffer ready to write; buffers of up to 1024 bytes come from BufferPool. */
    public ByteBuffer toBuffer() {
        int payloadLength = payload == null ? 0 : payload.length;
        int length = HEADER_LENGTH + payloadLength;
        ByteBuffer buffer = length <= 1024 ? BufferPool.getInstance().acquire() : ByteBuffer.allocate(length);
        buffer.putInt(length).putInt(0).putInt(value).putInt(command).putInt(payloadLength);
        if (payloadLength > 0) {
            buffer.put(payload);
        }
        buffer.flip();
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        BufferPool.getInstance().release(buffer);
    }

    @Override
    public String toString() {
        return "ControlMessage{command=" + command + ", value=" + value + ", payload="
                + (payload == null ? 0 : payload.length) + " bytes}";
    }
}
