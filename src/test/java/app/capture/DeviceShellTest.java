/*
 * Runs the shell-reading helpers against a host-side device setup. It covers CommandRunner's
 * output lines and timeout, DeviceHelper's tablet and package checks driven by a rewritten
 * build.prop, and IpAddressUtils on two styles of ifconfig output.
 */
package app.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Peer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the jobs read off the device's shell: command output, tablet or not, installed packages, interfaces. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShellTest {

    @Test
    public void commandOutputAndTimeout() {
        // Output splits into lines with no trailing empty line; a command with no output gives
        // null lines, not an empty array.
        assertArrayEquals(new String[]{"a", "b"}, CommandRunner.runShell("printf 'a\\nb\\n'", 5000L).lines);
        assertEquals(null, CommandRunner.runShell("true", 5000L).lines);
        long start = System.currentTimeMillis();
        try {
            // A 300 ms limit on a 5 s sleep must throw TimeoutException.
            CommandRunner.runShell("sleep 5", 300L);
            throw new AssertionError("no timeout");
        } catch (Exception e) {
            assertTrue(e instanceof TimeoutException);
        }
        // The 3000 ms bound shows the runner gives up near its limit instead of waiting for the
        // sleep.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void tabletFromCharacteristicsOrSmallestWidth() throws Exception {
        Peer.freshDevice();
        // The unchanged device is a phone.
        assertFalse(DeviceHelper.isTablet());
        File build = new File(Peer.DEVICE, "build.prop");
        String phone = Files.readString(build.toPath());
        // A characteristics value of tablet alone is enough.
        Files.writeString(build.toPath(), phone.replace("characteristics=phone", "characteristics=tablet"));
        assertTrue(DeviceHelper.isTablet());
        // With characteristics empty the smallest width decides: 320 px at density 160 is 320 dp,
        // while 1600 px at density 320 is 800 dp.
        Files.writeString(build.toPath(), phone.replace("characteristics=phone", "characteristics=").replace("320x470", "1600x2560")
                .replace("density=160", "density=320"));
        assertTrue(DeviceHelper.isTablet());
    }

    @Test
    public void packageInstalledByItsWholeName() throws Exception {
        Peer.freshDevice();
        // Only the whole package name matches; a prefix of an installed name does not.
        assertTrue(DeviceHelper.isPackageInstalled("com.lornevan.tcg", 5000L));
        assertFalse(DeviceHelper.isPackageInstalled("com.lornevan", 5000L));
    }

    @Test
    public void interfacesOfToyboxAndNetToolsIfconfig() {
        LinkedHashMap addresses = new LinkedHashMap();
        // Three formats: the "inet addr:" form, a bare name line followed by "inet", and the
        // "name: flags=" form, whose key eth2 shows the colon is dropped.
        IpAddressUtils.parseIfconfig("lo        Link encap:Local Loopback\n          inet addr:127.0.0.1  Mask:255.0.0.0\n"
                + "wlan0     Link encap:Ethernet\n          inet addr:192.168.1.7  Bcast:192.168.1.255\n"
                + "eth1\n        inet 10.0.0.5  netmask 255.255.255.0\n"
                + "eth2: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500\n        inet 10.0.1.5  netmask 255.255.255.0\n", addresses);
        // All four are kept, loopback included; collectInterfaces is where addresses are filtered.
        assertEquals(4, addresses.size());
        assertArrayEquals(new Object[]{"10.0.1.5"}, ((LinkedHashSet) addresses.get("eth2")).toArray());
        String[] wlan = (String[]) ((LinkedHashSet) addresses.get("wlan0")).toArray(new String[0]);
        assertArrayEquals(new String[]{"192.168.1.7"}, wlan);
        assertEquals(1, IpAddressUtils.collectInterfaces("wlan0:", wlan).size());
        assertEquals("10.0.0.255", NetworkUtils.getBroadcastAddress("10.0.0.5"));
        // Loopback, all-zero and out-of-range addresses give no entry.
        assertEquals(0, IpAddressUtils.collectInterfaces("lo:", new String[]{"127.0.0.1", "0.0.0.0", "300.1.1.1"}).size());
    }
}
