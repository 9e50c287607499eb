/*
 * Runs a program's main under Robolectric as if on a device. main passes the arguments through a
 * system property into a JUnit run of this class, and run boots the device, keeps Robolectric's
 * clock moving with wall time and invokes the named class's main. bootDevice sets build fields,
 * installs the listed packages with icons and launcher activities, and registers pass-through
 * encoders. Three shadows act as the device's hardware: DeviceCodec limits encoders to the listed
 * types and records their input surfaces, DeviceDisplay feeds the screen picture to a virtual
 * display's surface, and DeviceImageReader turns what is drawn into its surface into an Image.
 * Every screen pixel follows from its coordinates through colors.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's app_process: boots Robolectric (the Android device of this machine),
 * sets up the stand-in device described in stubs/device ($TCG_DEVICE_DIR) and runs the named
 * program's main(args) on the device's main thread. Usage: java host.AppProcess CLASS [ARGS...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppProcess.DeviceCodec.class, AppProcess.DeviceDisplay.class, AppProcess.DeviceImageReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppProcess {

    // A JUnit test takes no arguments, so they travel newline-joined in a system property; an
    // argument that itself contains a newline would come back as two. Each failure's stack trace
    // is printed, and the exit status is 0 only if run succeeded.
    public static void main(String[] args) {
        System.setProperty("app_process.args", String.join("\n", args));
        // JUnitCore honours the RunWith, Config and GraphicsMode annotations, so run executes
        // inside Robolectric with the three shadows installed.
        Result result = new JUnitCore().run(AppProcess.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        // args[0] names the class whose main is run; the rest are its arguments.
        String[] args = System.getProperty("app_process.args").split("\n");
        bootDevice();
        // The main looper runs on Robolectric's clock: move it with real time.
        Thread clock = new Thread(() -> {
            while (true) {
                // Each pass moves the clock 10 ms and sleeps 10 ms, keeping the two roughly in
                // step; an interrupt ends the loop, and as a daemon it never keeps the JVM alive.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.setDaemon(true);
        clock.start();
        try {
            // main is static, so the target is null; the copy drops the class name, and the cast
            // to Object passes the array as the single String[] argument instead of spreading it
            // as varargs.
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Rethrowing the cause makes the JUnit failure, and the trace main prints, show the
            // program's own exception rather than the reflection wrapper.
            throw e.getCause();
        }
    }

    /** The device described in $TCG_DEVICE_DIR (default stubs/device): build, apps, encoders (they pass their input through). */
    public static void bootDevice() throws Exception {
        // Made up front so programs that write under /data/local/tmp/tcg find the directory on
        // this machine.
        new File("/data/local/tmp/tcg").mkdirs();
        String dir = System.getenv().getOrDefault("TCG_DEVICE_DIR", "stubs/device");
        Properties build = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, "build.prop"))) {
            build.load(in);
        }
        // A key missing from build.prop sets the field to null, as getProperty returns null for
        // it.
        ShadowBuild.setBrand(build.getProperty("ro.product.brand"));
        ShadowBuild.setManufacturer(build.getProperty("ro.product.manufacturer"));
        ShadowBuild.setModel(build.getProperty("ro.product.model"));

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        int color = 0xff3366cc;
        // Fields are package, versionCode, versionName, system or not, launcher or not, then the
        // label; the split limit of 6 lets the label keep its spaces. Comment lines and lines with
        // fewer than six fields are skipped.
        for (String line : Files.readAllLines(new File(dir, "packages").toPath())) {
            String[] app = line.split(" ", 6);
            if (line.startsWith("#") || app.length < 6) {
                continue;
            }
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            // A non-numeric versionCode throws NumberFormatException and stops the boot.
            info.versionCode = Integer.parseInt(app[1]);
            info.versionName = app[2];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[5];
            // Only the word "system" gives FLAG_SYSTEM and a /system/app source; anything else is
            // a user app under /data/app.
            info.applicationInfo.flags = "system".equals(app[3]) ? ApplicationInfo.FLAG_SYSTEM : 0;
            info.applicationInfo.sourceDir = ("system".equals(app[3]) ? "/system/app/" : "/data/app/") + app[0] + "/base.apk";
            packages.installPackage(info);
            // color grows by 0x00402000 before each use, so icons differ: the first is 0xff7386cc,
            // the second 0xffb3a6cc.
            packages.setApplicationIcon(app[0], new ColorDrawable(color += 0x00402000));
            // Only launcher packages get an activity package + ".Main" with a MAIN/LAUNCHER
            // filter, so a query for launchable activities returns just these.
            if ("launcher".equals(app[4])) {
                ComponentName main = new ComponentName(app[0], app[0] + ".Main");
                ActivityInfo activity = packages.addActivityIfNotPresent(main);
                // The activity shares the package's ApplicationInfo, so its label and flags match
                // the package's.
                activity.applicationInfo = info.applicationInfo;
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                packages.addIntentFilterForActivity(main, filter);
            }
        }

        // media.encoders is a space-separated list of MIME types; DeviceCodec's constructor
        // rejects any encoder not in it.
        DeviceCodec.encoders = Arrays.asList(build.getProperty("media.encoders").split(" "));
        for (String type : DeviceCodec.encoders) {
            // Input and output buffers are 1 << 20 bytes each, and the lambda copies each input
            // buffer into the output.
            ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
            // Only video types go into the codec list, advertising surface input as their colour
            // format, so a lookup by format finds them; other types can still be created by type.
            if (!type.startsWith("video/")) {
                continue;
            }
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, type);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host." + type).setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .build()).build());
        }
    }

    /** The stand-in device's screen, one plain picture at display 0's size: pixel (x, y) is red x, green y, blue x + y, each & 0xff. */
    public static Bitmap screen() {
        // The size is read on each call, so after a rotation the picture is rebuilt at the swapped
        // width and height.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(0);
        return Bitmap.createBitmap(colors(info), info.logicalWidth, info.logicalHeight, Bitmap.Config.ARGB_8888);
    }

    /** The screen's pixels, ARGB, row by row. */
    static int[] colors(DisplayInfo info) {
        // Row-major: x = i % width and y = i / width. Each channel keeps its low 8 bits, so (8,
        // 10) is 0xff080a12 and (300, 5) has red 44, green 5, blue 305 & 0xff = 49.
        int[] colors = new int[info.logicalWidth * info.logicalHeight];
        for (int i = 0; i < colors.length; i++) {
            int x = i % info.logicalWidth;
            int y = i / info.logicalWidth;
            colors[i] = 0xff000000 | (x & 0xff) << 16 | (y & 0xff) << 8 | (x + y) & 0xff;
        }
        return colors;
    }

    /** The device's compositor: while a virtual display lives, the screen is drawn into its surface every 100 ms. */
    @Implements(VirtualDisplay.class)
    public static class DeviceDisplay {
        @RealObject
        VirtualDisplay display;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display shown, IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, display, ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, shown), ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            Thread compositor = new Thread(() -> {
                // release() drops the token
                while (display.getToken() != null) {
                    // The token is checked once per pass, so a released display's thread ends
                    // after at most one more wait.
                    try {
                        // The surface is read again each pass, so a surface set on the display
                        // after construction is picked up.
                        draw(display.getSurface());
                    } catch (RuntimeException e) {
                        // the surface's owner has not started it yet, or has released it
                    }
                    LockSupport.parkNanos(100_000_000);
                }
            }, "compositor");
            // Daemon, so a display never released does not keep the JVM alive.
            compositor.setDaemon(true);
            compositor.start();
        }

        /** An encoder's input surface gets the screen's RGBA bytes queued as input; any other surface gets it drawn to its size. */
        static void draw(Surface surface) {
            // Surfaces made by DeviceCodec.createInputSurface are looked up first; a hit means the
            // surface is an encoder's input.
            MediaCodec codec = DeviceCodec.inputs.get(surface);
            if (codec != null) {
                // Timeout 0 does not wait: with no free input buffer this frame is skipped and the
                // next pass tries again.
                int index = codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    // RGBA, put in Java: the native runtime's buffer access breaks when another thread uses it at once
                    ByteBuffer input = codec.getInputBuffer(index).order(ByteOrder.BIG_ENDIAN);
                    // Each ARGB int is rotated left 8 bits into RGBA and written big-endian, so
                    // 0xff080a12 becomes bytes 08 0a 12 ff. The buffer must hold width * height *
                    // 4 bytes: 320x470 needs 601600 of the 1 << 20 bootDevice gives.
                    for (int color : colors(DisplayManagerGlobal.getInstance().getDisplayInfo(0))) {
                        input.putInt(color << 8 | color >>> 24);
                    }
                    // The size is the bytes written; the presentation time is nanoTime in
                    // microseconds.
                    codec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000, 0);
                }
            } else if (surface != null) {
                // lockCanvas(null) asks for the whole surface, and the null source rectangle takes
                // the whole screen bitmap.
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(screen(), null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /** The device's image readers: what is drawn into the reader's surface comes out as its latest image, one RGBA plane. */
    @Implements(ImageReader.class)
    public static class DeviceImageReader extends ShadowImageReader {
        @RealObject
        ImageReader reader;
        /**
         * Latest drawn frame, set when the surface posts and taken by acquireLatestImage; an
         * unconsumed frame is replaced by the next one.
         */
        final AtomicReference<Bitmap> frame = new AtomicReference<>();

        @Implementation
        protected Surface nativeGetSurface() {
            // Each lockCanvas makes a new reader-sized bitmap, and the matching
            // unlockCanvasAndPost publishes it, so a post must follow its own lock.
            return new Surface() {
                Bitmap drawn;

                @Override
                public Canvas lockCanvas(Rect dirty) {
                    drawn = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
                    return new Canvas(drawn);
                }

                @Override
                public void unlockCanvasAndPost(Canvas canvas) {
                    frame.set(drawn);
                    // postEventFromNative is the framework's image-available callback, so the
                    // reader's listener runs as with a real reader; it takes the reader in a
                    // WeakReference.
                    ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                            ClassParameter.from(Object.class, new WeakReference<>(reader)));
                }
            };
        }

        @Implementation
        protected Image acquireLatestImage() {
            // getAndSet(null) hands each frame out once; a second call before the next post
            // returns null, as when no new image has come.
            Bitmap bitmap = frame.getAndSet(null);
            if (bitmap == null) {
                return null;
            }
            // Copied in the bitmap's own byte order, R, G, B, A for ARGB_8888, which is why the
            // plane's pixel stride is 4 and its row stride getRowBytes.
            ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(pixels);
            // Rewound so a reader of the plane starts at the first pixel.
            pixels.rewind();
            Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return bitmap.getRowBytes(); }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            };
            return new Image() {
                public int getFormat() { return reader.getImageFormat(); }
                public int getWidth() { return bitmap.getWidth(); }
                public int getHeight() { return bitmap.getHeight(); }
                // Taken at each call, not when the frame was drawn.
                public long getTimestamp() { return System.nanoTime(); }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return new Plane[]{plane}; }
                public void close() { }
            };
        }
    }

    /** The stand-in device's encoders: only those it has, taking their input from a surface (that the compositor draws into). */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        /**
         * Set by bootDevice from media.encoders; it must be set before any encoder is constructed.
         */
        static List<String> encoders;
        /**
         * Each input surface maps to its codec. Weak keys let a dropped surface's entry go, and
         * the synchronized wrapper serves compositor threads reading while codecs add entries.
         */
        static final Map<Surface, MediaCodec> inputs = Collections.synchronizedMap(new WeakHashMap<>());
        @RealObject
        MediaCodec codec;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // Only encoders are checked, against the name or type exactly as passed; decoders are
            // created as usual.
            if (encoder && !encoders.contains(name)) {
                throw new IllegalArgumentException("no encoder for " + name);
            }
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            // Nothing draws into this surface directly: DeviceDisplay.draw finds the codec here
            // and queues the screen bytes into it.
            Surface surface = new Surface();
            inputs.put(surface, codec);
            return surface;
        }
    }
}
