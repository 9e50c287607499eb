package app.capture;

import static org.junit.Assert.assertEquals;

import app.control.ControlReadThread;
import app.control.ControlServer;

import host.AppProcess;
import host.Peer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import protocol.ControlMessage;

/** Screenshots of display 0 (320x470) as Main takes them, of the host's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppProcess.DeviceDisplay.class, AppProcess.DeviceImageReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotTest {

    @Test
    public void pcRequestIsAnsweredWithTheImage() throws Exception {
        ControlServer server = new ControlServer();
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel pc = SocketChannel.open(listener.getLocalAddress()); SocketChannel served = listener.accept()) {
            pc.socket().setSoTimeout(15000);
            server.setMainSocket(served);
            byte[] region = ByteBuffer.allocate(20).putInt(100).putInt(8).putInt(10).putInt(108).putInt(60).array();
            ScreenShot shot = new ScreenShot(new ControlMessage(region, 1149, 2), new ControlReadThread(server, served));
            shot.start();
            ControlMessage answer = Peer.read(pc.socket());
            assertEquals(1150, answer.command);
            assertEquals(0, answer.value);
            ByteBuffer png = ByteBuffer.wrap(answer.payload);
            assertEquals(answer.payload.length - 4, png.getInt(0));
            assertEquals(0x89504e47, png.getInt(4));
            assertEquals(100, png.getInt(4 + 16));
        }
    }

    @Test
    public void pngOfRegionHasItsSize() throws Exception {
        File file = new File("target/shot.png");
        file.delete();
        ScreenShot shot = new ScreenShot(2, 100, 8, 10, 108, 60, file.getPath());
        shot.start();
        for (int i = 0; i < 100 && shot.runningFlag[0] != 0; i++) {
            Thread.sleep(50);
        }
        ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        assertEquals(0x89504e47, png.getInt(0));
        assertEquals(100, png.getInt(16));
        assertEquals(50, png.getInt(20));
    }
}
