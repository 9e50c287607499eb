/*
 * Static helpers that inspect and control an Android device, mostly by running shell commands
 * through CommandRunner and parsing the text they return, plus a 24-bit BMP encoder for Bitmaps,
 * an HEVC encoder check and a one-shot control message sent over a socket channel. Shell results
 * come back as ShellOutput lines or output. logCommandOutput echoes them only when Main.DEBUG is
 * set. restartApk relies on isApkRunning, which in turn relies on getRunningProcesses.
 * launchEmptyActivity and restartApk hold the shared lock, so neither runs while the other is
 * inside its block.
 */
package app.capture;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.ShellOutput;

import protocol.ControlMessage;

import com.lornevan.tcg.mobileserver.Main;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DeviceHelper {
    /**
     * One-element array used only as a monitor. launchEmptyActivity and restartApk synchronize on
     * it. writeFully is synchronized on the class object, which is a different monitor.
     */
    public static final byte[] lock = {0};
    /**
     * Read by getStatus. No method here assigns it, so it keeps the int default 0 until written.
     */
    public static int status;

    /**
     * Puts a space before every element, so the result starts with a space: {"a","b"} gives " a
     * b". An empty array gives an empty string and null gives null.
     */
    public static String joinWithSpaces(String[] strings) {
        if (strings == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            result.append(" ");
            result.append(strings[i]);
        }
        return result.toString();
    }

    /**
     * Little-endian order, least significant byte first: 0x12345678 becomes 78 56 34 12, as the
     * BMP header fields below expect.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) (value >> 8 & 0xff),
                (byte) (value >> 16 & 0xff),
                (byte) (value >> 24 & 0xff)
        };
    }

    /**
     * Only the low byte of value is encoded; the second byte is always 0. The calls here pass 0, 1
     * and 24, which fit in that byte.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) 0
        };
    }

    public static void launchEmptyActivity() {
        // The am command runs while holding lock, so it cannot overlap a restartApk sequence. The
        // command has a 5000 timeout.
        synchronized (DeviceHelper.lock) {
            String command = "am start -n com.lornevan.tcg/com.lornevan.tcg.activity.ActivityEmptyForSkip --ei action 1";
            String[] cmds = new String[]{command};
            CommandRunner.runShellCommands(cmds, false, false, 5000L);
        }
    }

    /**
     * Looks for an exact "package:<name>" line in the pm list packages output. If that fails and
     * the list looks incomplete (null, or five lines or fewer), it asks dumpsys for the package's
     * versionName instead. The fallback uses toybox grep above Android 5.1 and plain grep
     * otherwise. A null packageName skips the first check, and shellQuote turns it into 'null' for
     * the fallback.
     */
    public static boolean isPackageInstalled(String packageName, long timeOut) {
        Log4jLogger logger = new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp");

        boolean isPackageExist = false;
        String[] ret = null;
        ShellOutput shellOutput = CommandRunner.runShell("pm list packages", timeOut);
        ret = shellOutput.lines;
        logCommandOutput("pm list packages", ret);
        if (ret != null && packageName != null) {
            // List.contains needs whole-line equality, so a line with trailing spaces or extra
            // text does not count as a match.
            isPackageExist = Arrays.asList(ret).contains("package:" + packageName);
        }
        if (!isPackageExist && (ret == null || !joinWithSpaces(ret).contains("") || ret.length <= 5)) {
            if (Main.DEBUG) {
                logger.error("return message is not right by command 'pm list packages'.");
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                shellOutput = CommandRunner.runShell("dumpsys package " + shellQuote(packageName) + " | toybox grep versionName", timeOut);
            } else {
                shellOutput = CommandRunner.runShell("dumpsys package " + shellQuote(packageName) + " | grep versionName", timeOut);
            }
            ret = shellOutput.lines;
            logCommandOutput("dumpsys package", ret);
            // Arrays.toString(null) yields "null", so a null fallback output results in false
            // rather than an exception.
            isPackageExist = (Arrays.toString(ret)).contains("versionName=");
        }
        return isPackageExist;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so O'Brien becomes 'O'\''Brien'. String.valueOf makes null into the text
     * null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Any failure to list processes is logged and rethrown, and a null list becomes an Exception.
     * Callers therefore either get a real scan result or an exception, never a silent false from
     * missing data. The scan returns true at the first process line that passes the contains test.
     */
    public static boolean isApkRunning() throws Exception {
        Log4jLogger logger = new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp");

        if (Main.DEBUG) logger.info("----------------------------checkApkRun----------------------------");
        String[] running = null;
        try {
            running = getRunningProcesses();
        } catch (Exception e) {
            logger.error("get running process:", e);
            throw e;
        }
        if (running == null) {
            logger.error("get running process return null!");
            throw new Exception("Not get running process");
        }
        boolean found = false;
        for (String proc : running) {
            if (proc.contains("") || proc.contains("")) {
                found = true;
                break;
            }
        }
        if (Main.DEBUG) logger.info("-------------------------------------------------------------------");
        return found;
    }

    public static boolean supportsHevcEncoder() {
        String MIME_TYPE = "video/hevc";
        // ALL_CODECS lists every codec on the device, including ones not meant for regular
        // playback. Only encoders are considered, and their MIME types are compared without regard
        // to case.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        // Find an encoder for the specified format
        for (int i = 0; i < mediaCodecInfos.length; i++) {
            MediaCodecInfo mediaCodecInfo = mediaCodecInfos[i];
            if (mediaCodecInfo.isEncoder()) {
                String[] types = mediaCodecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(MIME_TYPE)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds an uncompressed 24-bit BMP in memory. It writes a 14-byte file header and a 40-byte
     * info header (54 bytes, hence pixOffset), then the pixel rows. The buffer is sized exactly,
     * so every put below must match the size arithmetic or ByteBuffer throws
     * BufferOverflowException.
     */
    public static byte[] encodeBmp(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //字节填充
        boolean isPaddingNeeded = width % 4 > 0;
        //存储填充字节
        byte[] paddingBytes = null;
        //存储填充字节的数量
        byte numOfPadBytes = 0;
        if (isPaddingNeeded) {
            // Each row gets width % 4 bytes of 0xFF after its pixels. For example, width 10 gives
            // 2 extra bytes per row.
            numOfPadBytes = (byte) (width % 4);
            int size = numOfPadBytes;
            paddingBytes = new byte[size];
            for (int i = 0; i < size; i++) {
                paddingBytes[i] = (byte) 0xFF;
            }
        }
        //一张图片有3种颜色
        int colours = 3;
        int pixOffset = 54;
        //存储像素字节
        int size = (width * height * colours) + (height * numOfPadBytes);
        int sizeWithHeader = size + pixOffset;
        int[] pixels = new int[width * height];
        //获取每个像素的颜色
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buff = ByteBuffer.allocate(sizeWithHeader);
        //BMP 由 字符“BM”和 内容大小开始依次写入头文件
        buff.put((byte) 'B');
        buff.put((byte) 'M');
        // The file-size field counts the headers as well as the pixel bytes.
        buff.put(intToBytes(sizeWithHeader));
        //int的最后2个字节是 0 0  所以2个short来处理
        buff.put(shortToBytes((short) 0));
        buff.put(shortToBytes((short) 0));
        //内容前面的 失败和所有头文件部分字节长度
        buff.put(intToBytes(pixOffset));
        // 40 is the info-header size field, which marks the header as the standard
        // BITMAPINFOHEADER layout.
        buff.put(intToBytes(40));
        //表示图像的宽
        buff.put(intToBytes(width));
        //表示图像的高
        buff.put(intToBytes(height));
        //颜色平面数目
        buff.put(shortToBytes((short) 1));
        //每个像素用多少位进行标示
        buff.put(shortToBytes((short) 24));
        //表示固定值
        buff.put(intToBytes(0));
        //像素数据部分有多大
        buff.put(intToBytes(size));
        //颜色分辨率
        buff.put(intToBytes(0));
        // Together with the zero written just above, these fill the last four info-header fields:
        // horizontal and vertical resolution, palette colour count and important colour count.
        buff.put(intToBytes(0));
        buff.put(intToBytes(0));
        buff.put(intToBytes(0));
        // A positive height in the header means rows are stored bottom-up, so the last bitmap row
        // is written first.
        for (int row = height; row > 0; row--) {
            int offset = (row - 1) * width;
            for (int col = 0; col < width; col++) {
                int pix = pixels[offset + col];
                // An ARGB int is written as blue, green, red, matching BMP byte order. The alpha
                // byte is dropped.
                buff.put(new byte[]{(byte) (pix & 0xff), (byte) (pix >> 8 & 0xff), (byte) (pix >> 16 & 0xff)});
                if (isPaddingNeeded) {
                    if (col == width - 1) {
                        buff.put(paddingBytes);
                    }
                }
            }
        }
        // array() returns the whole backing array, which allocate sized to exactly sizeWithHeader
        // bytes.
        return buff.array();
    }

    /**
     * Picks the dumpsys query by API level. Above Android 9 it searches dumpsys activity for
     * top-activity; otherwise it searches the window dump for mCurrentFocus. isSubProcess switches
     * grep to toybox grep, except at Android 5.1 and below. Returns null when no token matches,
     * after logging the command and its raw output.
     */
    public static String getForegroundPackage(int timeout, boolean isSubProcess) {
        String pkgName = null;
        String command = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && isSubProcess) {
            command = "dumpsys activity | toybox grep top-activity";
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            command = "dumpsys activity | grep top-activity";
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && isSubProcess) {
            command = "dumpsys window windows | toybox grep mCurrentFocus";
        } else {
            command = "dumpsys window windows | grep mCurrentFocus";
        }
        ShellOutput shellOutput = CommandRunner.runShell(command, timeout);
        Log4jLogger logger = new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp");
        String value = shellOutput.output;
        if (value != null) {
            try {
                // The loop never breaks, so the last matching token wins. For
                // "mCurrentFocus=Window{abc u0 com.example.app/com.example.app.Main}", the first
                // token is skipped and "u0" matches nothing. The last token's text before "/"
                // gives com.example.app.
                String[] windows = value.split(" ");
                for (String win : windows) {
                    if (win.contains("Window{")) {
                        // Window{ tokens without a slash are skipped. Those with one fall through
                        // to the slash rule below.
                        if (!win.contains("/")) continue;
                    }
                    if (win.contains("/")) {
                        pkgName = win.split("/")[0];
                    } else if (win.contains(".")) {
                        pkgName = win.replace("}", "");
                    } else if (win.contains(":") && win.contains("/")) {
                        pkgName = win.split(":")[1].split("/")[0];
                    }
                }
            } catch (Exception e) {
                logger.error("find packageName:", e);
            }
            if (pkgName != null) {
                // A colon-joined result is split. The first part that passes the contains test is
                // taken, and if the value still holds a colon, the second part is used when there
                // is one.
                if (pkgName.contains(":")) {
                    String[] pkgs = pkgName.split(":");
                    for (String it : pkgs) {
                        if (it.contains("")) {
                            pkgName = it;
                            break;
                        }
                    }
                    if (pkgName.contains(":")) {
                        if (pkgs.length > 1) {
                            pkgName = pkgs[1];
                        }
                    }
                }
            }
        }
        if (pkgName == null) {
            logger.error("#not get foreground app package name from cmd(" + command + "):\n" + value);
        }
        return pkgName;
    }

    /**
     * Reads only the first line of /proc/version and requires a full match of the pattern with at
     * least four groups, returning group 1. A missing file, a null first line (matcher(null)
     * throws) or any other exception yields "Unavailable".
     */
    public static String getKernelVersion() {
        String procVersionStr;

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            final String PROC_VERSION_REGEX = "";

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                Log.e("MobileAgent", "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                Log.e("MobileAgent", "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "Unavailable";
            } else {
                return (new StringBuilder(m.group(1)).toString());
            }
        } catch (Exception e) {
            return "Unavailable";
        }
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        String magic = "";

        // [0-9]* also matches an empty string, so an empty MODEL passes this check.
        boolean isDigit = Pattern.compile("[0-9]*").matcher(model).matches();

        if (isDigit && Build.DEVICE.startsWith(magic)) {
            model = magic;
        }

        // Example: brand "google" and model "pixel 7" give "GOOGLE-PIXEL 7". toUpperCase uses the
        // default locale.
        return  Build.BRAND.toUpperCase() + "-" + model.toUpperCase();
    }

    /**
     * Tries a chain of process-listing commands, each with timeout 10000, and keeps the first
     * result with at least len (5) lines. top output must reach len*2+2 = 12 lines to be accepted.
     * Android 8.0 and later use one chain; older versions start with toolbox ps. If the joined
     * result then fails a content check, one more runShellCommands attempt may replace it.
     */
    public static String[] getRunningProcesses() {
        Log4jLogger logger = new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp");

        String[] ret = null;
        int len = 5;
        int timeout = 10000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ShellOutput shellOutput = CommandRunner.runShell("", timeout);
                ret = shellOutput.lines;
                logCommandOutput("", ret);
            } catch (Exception e) {
                logger.error("", e);
            }
            if (ret == null || ret.length < len) {
                ShellOutput shellOutput = CommandRunner.runShell("top -n 1", timeout);
                String[] tmp = shellOutput.lines;
                logCommandOutput("top -n 1", tmp);
                if (tmp != null && tmp.length >= len * 2 + 2) {
                    ret = tmp;
                }
            }
            if (ret == null || ret.length < len) {
                ShellOutput shellOutput = CommandRunner.runShellCommands(new String[]{""}, true, true, timeout);
                String[] tmp = shellOutput.lines;
                logCommandOutput("", tmp);
                if (tmp != null && tmp.length >= len) {
                    ret = tmp;
                }
            }
        } else {
            ShellOutput shellOutput = CommandRunner.runShell("toolbox ps", timeout);
            ret = shellOutput.lines;
            logCommandOutput("toolbox ps", ret);
            if (ret == null || ret.length < len) {
                shellOutput = CommandRunner.runShell("", timeout);
                String[] tmp = shellOutput.lines;
                logCommandOutput("", tmp);
                if (tmp != null && tmp.length >= len) {
                    ret = tmp;
                }
            }
            if (ret == null || ret.length < len) {
                shellOutput = CommandRunner.runShell("top -n 1", timeout);
                String[] tmp = shellOutput.lines;
                logCommandOutput("top -n 1", tmp);
                if (tmp != null && tmp.length >= len * 2 + 2) {
                    ret = tmp;
                }
            }
            if (ret == null || ret.length < len) {
                shellOutput = CommandRunner.runShellCommands(new String[]{"toolbox ps"}, true, true, timeout);
                String[] tmp = shellOutput.lines;
                logCommandOutput("su [toolbox ps]", tmp);
                if (tmp != null && tmp.length >= len) {
                    ret = tmp;
                }
            }
        }
        if (ret != null && !joinWithSpaces(ret).contains("")) {
            logger.info("get running process on mobile does not find 'com.' string!");
            ShellOutput shellOutput = null;
            String[] tmp = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                shellOutput = CommandRunner.runShellCommands(new String[]{""}, true, true, timeout);
                tmp = shellOutput.lines;
                logCommandOutput("", tmp);
                if (tmp != null && tmp.length >= len) {
                    ret = tmp;
                }
            } else {
                shellOutput = CommandRunner.runShellCommands(new String[]{""}, true, true, timeout);
                tmp = shellOutput.lines;
                logCommandOutput("", tmp);
                if (tmp != null && tmp.length >= len) {
                    ret = tmp;
                }
            }
        }
        // Anything of five lines or fewer becomes null, so callers get either null or an array of
        // at least six lines. A candidate accepted above with exactly five lines still ends up
        // null here.
        return ret != null && ret.length <= len ? null : ret;
    }

    public static int getStatus() {
        return status;
    }

    /**
     * Trusts ro.build.characteristics first: "tablet" returns true and "phone" returns false, with
     * tablet checked first. Any other value, or a failure, falls through to the screen-size test.
     * An exception in that second stage is rethrown as a RuntimeException.
     */
    public static boolean isTablet() {
        try {
            ShellOutput shellOutput = CommandRunner.runShell("getprop ro.build.characteristics", 5000);
            String characteristics = shellOutput.output;
            if (characteristics != null) {
                characteristics = characteristics.trim().toLowerCase();
                if (characteristics.contains("tablet")) return true;
                if (characteristics.contains("phone")) return false;
            }
        } catch (Exception ignore) {
        }
        try {
            ShellOutput shellOutput = CommandRunner.runShell("wm size", 5000);
            String sizeOutput = shellOutput.output;
            shellOutput = CommandRunner.runShell("wm density", 5000);
            String densityOutput = shellOutput.output;
            int[] size = parseScreenSize(sizeOutput);
            int density = parseDensity(densityOutput);
            // Output that cannot be parsed counts as "not a tablet" rather than as an error.
            if (size == null || density <= 0) return false;

            // Converts pixels to dp as px*160/dpi and tests the smaller side against 600 dp. For
            // example, 1200x1920 at 240 dpi gives 800 dp, so true; 1080x2400 at 420 dpi gives
            // about 411 dp, so false.
            float wDp = (float) size[0] * 160f / (float) density;
            float hDp = (float) size[1] * 160f / (float) density;
            float dpSmall = Math.min(wDp, hDp);
            return dpSmall >= 600.0F;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Sends control command 125 with the given on/off flag to the remote server.
    public static void sendCommandToServer(boolean isOpen) {
        SocketChannel sc = null;
        ByteBuffer sendBuff = null;
        ControlMessage writeMsg = null;

        try {
            SocketAddress sad = new InetSocketAddress("", 12022);
            // open(SocketAddress) connects before returning, and in blocking mode a single write
            // call sends every remaining byte of the buffer.
            sc = SocketChannel.open(sad);
            sc.configureBlocking(true);

            byte command = 125;
            int value = isOpen ? 1 : 0;

            writeMsg = new ControlMessage(null, command, value);
            sendBuff = writeMsg.toBuffer();
            sc.write(sendBuff);

            // Pauses half a second after writing, before the finally block closes the channel.
            Thread.sleep(500L);

        } catch (Exception e) {
            new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp").error("send Cmd to remote Server[125]:", e);
        } finally {
            // release runs only when toBuffer produced a buffer, whether or not the write
            // succeeded.
            if (sendBuff != null) {
                ControlMessage.release(sendBuff);
            }

            try {
                if (sc != null) sc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the first density found, or -1 for null or unmatched text. The first pattern matches
     * lines such as "Physical density: 420" or "Override density: [480]". Because find stops at
     * the first hit, output listing physical 420 before override 480 returns 420. Two more
     * patterns follow; the last accepts only the first captured number from 120 to 1000 inclusive.
     */
    public static int parseDensity(String wmOutput) {
        if (wmOutput == null) return -1;
        Matcher m1 = Pattern.compile("(?:Physical|Override)?\\s*density\\s*:\\s*\\[?(\\d+)\\]?", Pattern.CASE_INSENSITIVE).matcher(wmOutput);
        if (m1.find()) return Integer.parseInt(m1.group(1));
        Matcher m2 = Pattern.compile("", Pattern.CASE_INSENSITIVE).matcher(wmOutput);
        if (m2.find()) return Integer.parseInt(m2.group(1));
        Matcher m3 = Pattern.compile("").matcher(wmOutput);
        while (m3.find()) {
            int d = Integer.parseInt(m3.group(1));
            if(d>=120 && d<=1000){
                return d;
            }
        }
        return -1;
    }

    /**
     * Returns {width, height} from the first match, or null. For output "Physical size: 1080x2400"
     * followed by "Override size: 720x1600", the result is {1080, 2400}.
     */
    public static int[] parseScreenSize(String wmOutput) {
        if (wmOutput == null) return null;
        Matcher m1 = Pattern.compile("(?:Physical|Override)?\\s*size\\s*:\\s*\\[?(\\d+)x(\\d+)\\]?", Pattern.CASE_INSENSITIVE).matcher(wmOutput);
        if (m1.find()) {
            return new int[]{Integer.parseInt(m1.group(1)), Integer.parseInt(m1.group(2))};
        }
        Matcher m2 = Pattern.compile("").matcher(wmOutput);
        if (m2.find()) {
            return new int[]{Integer.parseInt(m2.group(1)), Integer.parseInt(m2.group(2))};
        }
        return null;
    }

    /**
     * Does nothing for null output or when Main.DEBUG is off. Otherwise it logs a header with the
     * line count, each line, then a closing line.
     */
    public static void logCommandOutput(String cmd, String[] result) {
        if (result == null) return;
        if (Main.DEBUG) {
            Log4jLogger logger = new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp");
            logger.info(cmd + "[length*" + result.length + "]: ");
            for (String s1 : result) {
                logger.info(s1);
            }
            logger.info(cmd + "[length*" + result.length + "");
        }
    }

    /**
     * The whole sequence holds lock and returns at once if the app is already running. It starts
     * the daemon service with startservice below Android 8.0 and start-foreground-service from 8.0
     * on. Android 8.0 restricts background service starts, which is why the newer command is used
     * there. After each attempt it waits 5 seconds and checks again. When allowed, it next
     * launches the main activity, then retries without the reorder flag, which adds up to about 15
     * seconds of sleeping under the lock. Exceptions from isApkRunning propagate to the caller.
     */
    public static void restartApk(boolean autoStartActivity, boolean hide) throws Exception {
        synchronized (DeviceHelper.lock) {
            if (isApkRunning()) return;
            Log4jLogger logger = new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp");
            logger.info("*restart apk: allowStartActivity " + autoStartActivity
                    + ", allowStartActivity " + autoStartActivity);
            String startCommand = "";
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
                startCommand = "am startservice -n com.lornevan.tcg/com.lornevan.tcg.ap.service.DaemonService";
            }else{
                startCommand ="am start-foreground-service -n com.lornevan.tcg/com.lornevan.tcg.ap.service.DaemonService";
            }
            CommandRunner.runShellAsync(startCommand, false);
            Thread.sleep(5000L);
            boolean success = isApkRunning();
            boolean useActivity = false;
            if (autoStartActivity && !success) {
                useActivity = true;
                String command = "am start -W -n com.lornevan.tcg/com.lornevan.tcg.activity.ActivityMain --activity-reorder-to-front --ez hide " + hide;
                CommandRunner.runShellAsync(command, true);
                Thread.sleep(5000L);
                success = isApkRunning();
                if (!success) {
                    command = "am start -W -n" +
                            " com.lornevan.tcg/com.lornevan.tcg.activity.ActivityMain --ez hide " + hide;
                    CommandRunner.runShellAsync(
                               command, true);
                   Thread.sleep(5000L);
                   success = isApkRunning();
                }
            }
            if (success) {
                logger.info("*restart apk success. useActivity " + useActivity);
            } else {
                logger.error("*Failed run apk server!");
            }
        }
    }

    /**
     * Encodes exactly as encodeBmp does, then writes the bytes to filePath. Any IOException is
     * rethrown as an UncheckedIOException.
     */
    public static void saveBitmap(Bitmap bmp, String filePath) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        //字节填充
        boolean isPaddingNeeded = width % 4 > 0;
        //存储填充字节
        byte[] paddingBytes = null;
        //存储填充字节的数量
        byte numOfPadBytes = 0;
        if (isPaddingNeeded) {
            numOfPadBytes = (byte) (width % 4);
            int size = numOfPadBytes;
            paddingBytes = new byte[size];
            for (int i = 0; i < size; i++) {
                paddingBytes[i] = (byte) 0xFF;
            }
        }
        //一张图片有3种颜色
        int colours = 3;
        int pixOffset = 54;
        //存储像素字节
        int size = (width * height * colours) + (height * numOfPadBytes);
        int sizeWithHeader = size + pixOffset;
        int[] pixels = new int[width * height];
        //获取每个像素的颜色
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buff = null;
        buff = ByteBuffer.allocate(sizeWithHeader);
        try {
            //BMP 由 字符“BM”和 内容大小开始依次写入头文件
            buff.put((byte) 'B');
            buff.put((byte) 'M');
            buff.put(intToBytes(sizeWithHeader));
            //int的最后2个字节是 0 0  所以2个short来处理
            buff.put(shortToBytes((short) 0));
            buff.put(shortToBytes((short) 0));
            //内容前面的 失败和所有头文件部分字节长度
            buff.put(intToBytes(pixOffset));
            buff.put(intToBytes(40));
            //表示图像的宽
            buff.put(intToBytes(width));
            //表示图像的高
            buff.put(intToBytes(height));
            //颜色平面数目
            buff.put(shortToBytes((short) 1));
            //每个像素用多少位进行标示
            buff.put(shortToBytes((short) 24));
            //表示固定值
            buff.put(intToBytes(0));
            //像素数据部分有多大
            buff.put(intToBytes(size));
            //颜色分辨率
            buff.put(intToBytes(0));
            buff.put(intToBytes(0));
            buff.put(intToBytes(0));
            buff.put(intToBytes(0));
            for (int row = height; row > 0; row--) {
                int offset = (row - 1) * width;
                for (int col = 0; col < width; col++) {
                    int pix = pixels[offset + col];
                    buff.put(new byte[]{(byte) (pix & 0xff), (byte) (pix >> 8 & 0xff), (byte) (pix >> 16 & 0xff)});
                    if (isPaddingNeeded) {
                        if (col == width - 1) {
                            buff.put(paddingBytes);
                        }
                    }
                }
            }

            byte[] resBytes = buff.array();
            //获取到图片的字节数组和用于存储图片的地址 写入图片
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(resBytes);
            fos.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the command built from cond with a 5000 timeout. Any Throwable, including the
     * NullPointerException from a null cond, is logged and not rethrown.
     */
    public static void sendBroadcast(String cond) {
        String cmd = "";
        try {
            cmd = cond.concat(cmd);
            CommandRunner.runShell(cmd, 5000L);
        } catch (Throwable e) {
            new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp").error("sendBroadcastToApk", e);
        }
    }

    // Writes the whole buffer; when the channel is not writable, waits on a selector and gives up after three idle waits.
    @SneakyThrows
    public static synchronized void writeFully(SocketChannel socketChannel, ByteBuffer buffer) {
        Selector selector = null;
        SelectionKey key = null;
        try {
            int retryCount = 0;
            while (buffer.hasRemaining()) {
                try {
                    int count = socketChannel.write(buffer);
                    if (count < 0) {
                        throw new EOFException();
                    } else if (count == 0) {
                        if (selector == null) {
                            // The selector is opened lazily, only on the first zero-byte write.
                            selector = Selector.open();
                        }
                        key = socketChannel.register(selector, SelectionKey.OP_WRITE);
                        int action = selector.select(2000L);
                        if (action == 0) {
                            // retryCount resets after any write that makes progress, so only three
                            // idle 2000 ms waits in a row, about six seconds, abort the call.
                            if (++retryCount > 2) {
                                throw new IOException("Client disconnected");
                            }
                        }
                    } else {
                        retryCount = 0;
                    }
                } catch (Exception exceptionHandler) {
                    throw exceptionHandler;
                }
            }
        } finally {
            if (key != null) key.cancel();
            if (selector != null) {
                // A cancelled key is removed only at the next selection. selectNow deregisters the
                // channel before the selector closes, so the channel can later be switched back to
                // blocking mode.
                selector.selectNow();
                selector.close();
            }
        }
    }

    public static void setVolume(int type, int volume) {
        // Fire-and-forget: unlike launchEmptyActivity, this does not take lock.
        String command = "am start -n com.lornevan.tcg/com.lornevan.tcg.activity.ActivityEmptyForSkip --ei action 3 --ei type " +
                type + " --ei volume " + volume;
        String[] cmds = new String[]{command};
        CommandRunner.runShellCommands(cmds, false, false, 5000L);
    }
}
