package app.capture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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

    /** The PC's request 1149 (value: scale << 16 | type) for a region, answered with 1150. */
    static ControlMessage request(int value, int left, int top, int right, int bottom) throws Exception {
        ControlServer server = new ControlServer();
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel pc = SocketChannel.open(listener.getLocalAddress()); SocketChannel served = listener.accept()) {
            pc.socket().setSoTimeout(15000);
            server.setMainSocket(served);
            byte[] region = ByteBuffer.allocate(20).putInt(100).putInt(left).putInt(top).putInt(right).putInt(bottom).array();
            ScreenShot shot = new ScreenShot(new ControlMessage(region, 1149, value), new ControlReadThread(server, served));
            shot.start();
            ControlMessage answer = Peer.read(pc.socket());
            assertEquals(1150, answer.command);
            assertEquals(0, answer.value);
            return answer;
        }
    }

    /** A screenshot of this type saved to the file, as the command line takes it; the file's bytes. */
    static byte[] shoot(int type, int left, int top, int right, int bottom, String name) throws Exception {
        File file = new File(name);
        file.delete();
        ScreenShot shot = new ScreenShot(type, 100, left, top, right, bottom, file.getPath());
        shot.start();
        for (int i = 0; i < 100 && shot.runningFlag[0] != 0; i++) {
            Thread.sleep(50);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** The image is the screen's region from (left, top): pixel (x, y) red x, green y, blue x + y. */
    static void assertScreen(Bitmap image, int left, int top, int width, int height) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        for (int[] p : new int[][]{{0, 0}, {width - 1, 0}, {0, height - 1}, {width - 1, height - 1}, {width / 2, height / 2}}) {
            int x = left + p[0];
            int y = top + p[1];
            assertEquals(0xff000000 | (x & 0xff) << 16 | (y & 0xff) << 8 | (x + y) & 0xff, image.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void pcRequestIsAnsweredWithTheImage() throws Exception {
        ControlMessage answer = request(2, 8, 10, 108, 60);
        ByteBuffer png = ByteBuffer.wrap(answer.payload);
        assertEquals(answer.payload.length - 4, png.getInt(0));
        assertEquals(0x89504e47, png.getInt(4));
        assertEquals(100, png.getInt(4 + 16));
    }

    /** BMP rows of a width that is not a multiple of 4 are padded at their end; a scaled region keeps x to the width, y to the height. */
    @Test
    public void bmpOfOddWidthAsSavedAndAsSent() throws Exception {
        byte[] bmp = shoot(1, 8, 10, 109, 60, "target/shot.bmp");
        assertScreen(BitmapFactory.decodeByteArray(bmp, 0, bmp.length), 8, 10, 101, 50);

        ControlMessage answer = request(1 << 16 | 1, 8, 400, 110, 450);
        assertScreen(BitmapFactory.decodeByteArray(answer.payload, 4, answer.payload.length - 4), 8, 400, 102, 50);
    }

    @Test
    public void pngOfRegionHasItsSize() throws Exception {
        ByteBuffer png = ByteBuffer.wrap(shoot(2, 8, 10, 108, 60, "target/shot.png"));
        assertEquals(0x89504e47, png.getInt(0));
        assertEquals(100, png.getInt(16));
        assertEquals(50, png.getInt(20));
    }
}
