package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's app_process: boots Robolectric (the Android device of this machine),
 * sets up the stand-in device described in stubs/device ($TCG_DEVICE_DIR) and runs the named
 * program's main(args) on the device's main thread. Usage: java host.AppProcess CLASS [ARGS...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppProcess.DeviceCodec.class)
public class AppProcess {

    public static void main(String[] args) {
        System.setProperty("app_process.args", String.join("\n", args));
        Result result = new JUnitCore().run(AppProcess.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        String[] args = System.getProperty("app_process.args").split("\n");
        bootDevice();
        // The main looper runs on Robolectric's clock: move it with real time.
        Thread clock = new Thread(() -> {
            while (true) {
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
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The device described in $TCG_DEVICE_DIR (default stubs/device): build, apps, encoders (they pass their input through). */
    public static void bootDevice() throws Exception {
        new File("/data/local/tmp/tcg").mkdirs();
        String dir = System.getenv().getOrDefault("TCG_DEVICE_DIR", "stubs/device");
        Properties build = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, "build.prop"))) {
            build.load(in);
        }
        ShadowBuild.setBrand(build.getProperty("ro.product.brand"));
        ShadowBuild.setManufacturer(build.getProperty("ro.product.manufacturer"));
        ShadowBuild.setModel(build.getProperty("ro.product.model"));

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        int color = 0xff3366cc;
        for (String line : Files.readAllLines(new File(dir, "packages").toPath())) {
            String[] app = line.split(" ", 6);
            if (line.startsWith("#") || app.length < 6) {
                continue;
            }
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.versionCode = Integer.parseInt(app[1]);
            info.versionName = app[2];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[5];
            info.applicationInfo.flags = "system".equals(app[3]) ? ApplicationInfo.FLAG_SYSTEM : 0;
            info.applicationInfo.sourceDir = ("system".equals(app[3]) ? "/system/app/" : "/data/app/") + app[0] + "/base.apk";
            packages.installPackage(info);
            packages.setApplicationIcon(app[0], new ColorDrawable(color += 0x00402000));
            if ("launcher".equals(app[4])) {
                ComponentName main = new ComponentName(app[0], app[0] + ".Main");
                ActivityInfo activity = packages.addActivityIfNotPresent(main);
                activity.applicationInfo = info.applicationInfo;
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                packages.addIntentFilterForActivity(main, filter);
            }
        }

        DeviceCodec.encoders = Arrays.asList(build.getProperty("media.encoders").split(" "));
        for (String type : DeviceCodec.encoders) {
            ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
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

    /** The stand-in device's encoders: only those it has, taking their input from a surface (that nothing draws into here). */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        static List<String> encoders;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            if (encoder && !encoders.contains(name)) {
                throw new IllegalArgumentException("no encoder for " + name);
            }
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            return new Surface();
        }
    }
}
