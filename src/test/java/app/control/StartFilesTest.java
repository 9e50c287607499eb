/*
 * Starts the server as a separate process and checks the files it writes under Peer.TCG. These are
 * the app list, per-app information and icons under App, and ma.conf with a generated SN and the
 * device's serial. The test also checks that the device grants a usage-stats permission once a PC
 * link has been opened, and that SN survives a restart. A device whose build.prop lacks
 * ro.serialno must leave serial_number_of_adb out of ma.conf; load reads any of these files as
 * properties.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Peer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/** What the server writes at start: apps, identity, environment. */
public class StartFilesTest {

    /**
     * Resolves the name under Peer.TCG; a file not yet written makes the FileInputStream throw
     * FileNotFoundException.
     */
    static Properties load(String name) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Peer.TCG, name))) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    public void appsIdentityAndEnvironment() throws Exception {
        // Deleting ma.conf forces a new SN on this start, which the restart at the end must then
        // keep.
        new File(Peer.TCG, "ma.conf").delete();
        Process server = Peer.startServer();
        String sn;
        try {
            // The information file is the one polled for; the extra second gives the other files
            // time to be written before they are read.
            while (!new File(Peer.TCG, "App/appInformation.properties").exists()) {
                Thread.sleep(100);
            }
            Thread.sleep(1000);
            Properties apps = load("App/app.properties");
            assertEquals("Chrome", apps.getProperty("com.android.chrome"));
            assertEquals(3, apps.size());
            Properties information = load("App/appInformation.properties");
            // Colon-joined fields: versionCode, versionName, label, then user_apk or system_apk
            // and mobile_memory_apk, matching the device's package list.
            assertEquals("672300:131.0.6778.200:Chrome:user_apk:mobile_memory_apk", information.getProperty("com.android.chrome"));
            assertEquals("35:15:Settings:system_apk:mobile_memory_apk", information.getProperty("com.android.settings"));
            assertFalse(information.containsKey("com.lornevan.tcg"));
            assertTrue(new File(Peer.TCG, "App/icon/org.example.notes.png").length() > 0);
            sn = load("ma.conf").getProperty("SN");
            assertEquals("HOST0123456789", load("ma.conf").getProperty("serial_number_of_adb"));

            // Opening and closing a PC link is what leads to the grant; the loop below waits at
            // most 50 polls of 100 ms for it.
            Peer.pc().close();
            File granted = new File(Peer.DEVICE, "state/granted");
            for (int i = 0; i < 50 && !granted.exists(); i++) {
                Thread.sleep(100);
            }
            // Exactly one line naming package and permission, so a single grant is expected.
            assertEquals("com.lornevan.tcg android.permission.PACKAGE_USAGE_STATS\n", Files.readString(granted.toPath()));
        } finally {
            Peer.stop(server);
        }
        // A second start with ma.conf present must reuse the saved SN rather than generate
        // another.
        Peer.stop(Peer.startServer());
        assertEquals(sn, load("ma.conf").getProperty("SN"));
    }

    @Test
    public void deviceWithoutSerialSavesNone() throws Exception {
        new File(Peer.TCG, "ma.conf").delete();
        Peer.freshDevice();
        File build = new File(Peer.DEVICE, "build.prop");
        // Removing the serial line from the device's build.prop leaves getprop with no serial to
        // report.
        Files.writeString(build.toPath(), Files.readString(build.toPath()).replace("ro.serialno=HOST0123456789\n", ""));
        Process server = Peer.start("com.lornevan.tcg.mobileserver.Main");
        try {
            // SN appearing shows ma.conf has been written; the second that follows allows any
            // later write before the check.
            while (!new File(Peer.TCG, "ma.conf").exists() || load("ma.conf").getProperty("SN") == null) {
                Thread.sleep(100);
            }
            Thread.sleep(1000);
            assertNull(load("ma.conf").getProperty("serial_number_of_adb"));
        } finally {
            Peer.stop(server);
        }
    }
}
