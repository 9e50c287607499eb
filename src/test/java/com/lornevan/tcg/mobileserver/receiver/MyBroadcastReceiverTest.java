package com.lornevan.tcg.mobileserver.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import host.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The receiver as src/main/AndroidManifest.xml registers it. Robolectric registers a manifest
 * receiver with the actions of its filter but not its data scheme, so a package: broadcast does not
 * match it here; the broadcasts are handed to the registered receiver whose actions match.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {

    @Test
    public void packageBroadcastsAreLogged() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowApplication.Wrapper registered = shadowOf(context).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof MyBroadcastReceiver).findFirst().get();
        int from = Peer.log().length();
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_CHANGED}) {
            if (registered.intentFilter.matchAction(action)) {
                registered.broadcastReceiver.onReceive(context, new Intent(action, Uri.parse("package:org.example.app")));
            }
        }
        String log = Peer.log().substring(from);
        assertTrue(log, log.contains("android.intent.action.PACKAGE_ADDED, packageName org.example.app"));
        assertFalse(log, log.contains("PACKAGE_CHANGED"));
    }
}
