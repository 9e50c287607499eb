/*
 * Checks that audio read from a shadowed AudioRecord reaches a loopback client unchanged and in
 * order when AudioRecordTask runs with recorder model 2. The test reads 100 length-prefixed frames
 * and expects frame i to be filled with byte i.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;

import host.AppProcess;
import host.Peer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** A recording as AudioServer starts it, through the device's AAC encoder (it passes its input through). */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTaskTest {

    @Test
    public void eachReadReachesTheClientAsRead() throws Exception {
        // Device state is reset and booted before the recording starts.
        Peer.freshDevice();
        AppProcess.bootDevice();
        // the n-th read is all n, and comes at once: the capture loop runs ahead of the encoder
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A byte, so counts above 127 would wrap; 100 reads stay in range.
            byte reads;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, reads++);
                return size;
            }
        });
        AudioServer server = new AudioServer();
        server.recorderModel = 2;
        // Port 0 gives a free loopback port; the accepted channel is the one the task writes to.
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.socket().getLocalPort());
             SocketChannel served = listener.accept()) {
            // A stalled task fails the test after 15 s instead of hanging it.
            client.setSoTimeout(15000);
            new Thread(new AudioRecordTask(server, served)).start();
            DataInputStream in = new DataInputStream(client.getInputStream());
            for (int i = 0; i < 100; i++) {
                // Each frame is a 4-byte big-endian length followed by that many bytes.
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                byte[] read = new byte[frame.length];
                Arrays.fill(read, (byte) i);
                assertArrayEquals(read, frame);
            }
        } finally {
            // In finally, so it is set whether the reads passed or failed.
            server.exiting = true;
        }
    }
}
