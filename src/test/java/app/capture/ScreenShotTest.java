package app.capture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;

import app.control.ControlReadThread;
import app.control.ControlServer;

import host.Peer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import protocol.ControlMessage;

/** Screenshots of display 0 (320x470) as Main takes them; the display's frame is handed in here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenShotTest.Display.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotTest {

    /** The display: the image it gives the reader has pixel (x, y) = R x, G y, B x + y, in the device's pixel layout. */
    @Implements(ImageReader.class)
    public static class Display extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            int[] colors = new int[320 * 470];
            for (int i = 0; i < colors.length; i++) {
                int x = i % 320;
                int y = i / 320;
                colors[i] = 0xff000000 | x << 16 | y << 8 | (x + y) & 0xff;
            }
            ByteBuffer pixels = ByteBuffer.allocate(colors.length * 4);
            Bitmap.createBitmap(colors, 320, 470, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(pixels);
            pixels.rewind();
            Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return 320 * 4; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            };
            return new Image() {
                public int getFormat() { return 1; }
                public int getWidth() { return 320; }
                public int getHeight() { return 470; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return new Plane[]{plane}; }
                public void close() { }
            };
        }
    }

    private static File shoot(int type, String name) throws Exception {
        File file = new File("target/" + name);
        file.delete();
        ScreenShot shot = new ScreenShot(type, 100, 8, 10, 108, 60, file.getPath());
        shot.start();
        shot.surface.unlockCanvasAndPost(shot.surface.lockCanvas(null));
        for (int i = 0; i < 100 && shot.runningFlag[0] != 0; i++) {
            Thread.sleep(50);
        }
        return file;
    }

    @Test
    public void bmpOfRegionHasHeaderAndPixels() throws Exception {
        ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(shoot(1, "shot.bmp").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(54 + 100 * 50 * 3, bmp.capacity());
        assertEquals('B', bmp.get(0));
        assertEquals('M', bmp.get(1));
        assertEquals(54 + 100 * 50 * 3, bmp.getInt(2));
        assertEquals(54, bmp.getInt(10));
        assertEquals(40, bmp.getInt(14));
        assertEquals(100, bmp.getInt(18));
        assertEquals(50, bmp.getInt(22));
        assertEquals(24, bmp.getShort(28));
        // rows go bottom up: the first pixel is (8, 59), written B, G, R
        assertEquals(8 + 59, bmp.get(54));
        assertEquals(59, bmp.get(55));
        assertEquals(8, bmp.get(56));
    }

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
            shot.surface.unlockCanvasAndPost(shot.surface.lockCanvas(null));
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
        ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(shoot(2, "shot.png").toPath()));
        assertEquals(0x89504e47, png.getInt(0));
        assertEquals(100, png.getInt(16));
        assertEquals(50, png.getInt(20));
    }
}
