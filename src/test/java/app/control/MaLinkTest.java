/*
 * Runs MaServerThread in this JVM under Robolectric and checks the display messages it sends on
 * 12023. A client that opens with 384 is closed. One that sends 105 first gets 385 with value 0
 * and size 320x470, and after display 0 turns to landscape, another 385 with value 1 and width
 * 470. The finally block stops the thread, closes its socket and unregisters the rotation watcher
 * so the port and listener do not outlive the test.
 */
package app.control;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import host.Peer;

import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import protocol.ControlMessage;

/** The MA link on 12023, set up as Main does; the host display (320x470) is turned here. */
@RunWith(RobolectricTestRunner.class)
public class MaLinkTest {

    @Test
    public void sendsDisplaySizeAndEachRotation() throws Exception {
        MaServerThread ma = new MaServerThread();
        ma.timeoutHandler = new androidx.appcompat.app.ServerHandler(ma, Looper.getMainLooper(), 6);
        ma.start();
        try {
            // start() returns before the thread has bound the port, so the test polls until 12023
            // is bound.
            while (!Peer.isBound(12023)) {
                Thread.sleep(50);
            }
            try (Socket other = Peer.connect(12023)) {
                Peer.send(other, 384, 0, null);
                // Without 105 first, 384 gets no answer and the server ends the connection.
                assertEquals(-1, other.getInputStream().read());
            }
            try (Socket client = Peer.connect(12023)) {
                Peer.send(client, 105, 0, null);
                Peer.send(client, 384, 0, null);
                ControlMessage info = Peer.await(client, 385);
                assertEquals(0, info.value);
                assertEquals(320, ByteBuffer.wrap(info.payload).getInt(0));
                assertEquals(470, ByteBuffer.wrap(info.payload).getInt(4));
                // The display is turned only after the thread has set displayListener, since the
                // second 385 is awaited after that change.
                while (ma.displayListener == null) {
                    Thread.sleep(10);
                }
                // "+land" turns display 0 to landscape, swapping width and height, so the first
                // int of the payload becomes 470.
                ShadowDisplayManager.changeDisplay(0, "+land");
                info = Peer.await(client, 385);
                assertEquals(1, info.value);
                assertEquals(470, ByteBuffer.wrap(info.payload).getInt(0));
            }
        } finally {
            ma.stopped = true;
            ma.serverSocket.close();
            ma.unregisterRotationWatcher();
        }
    }
}
