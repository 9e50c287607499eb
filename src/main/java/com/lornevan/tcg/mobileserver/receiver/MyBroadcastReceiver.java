/*
 * Logs the package name for package added, removed and replaced broadcasts and ignores every other
 * action; nothing else is done with the intent.
 */
package com.lornevan.tcg.mobileserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.capture.Log4jLogger;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String actionStr = intent.getAction();
        Log4jLogger log = new Log4jLogger("MyBroadcastReceiver");
        String packageName;
        if (Intent.ACTION_PACKAGE_ADDED.equals(actionStr)) {
            // The data URI has the form package:name, so the scheme-specific part is the bare
            // package name, e.g. package:com.example.app gives com.example.app.
            packageName = intent.getData().getSchemeSpecificPart();
            log.info(actionStr + ", packageName " + packageName + "");
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(actionStr)) {
            packageName = intent.getData().getSchemeSpecificPart();
            log.info(actionStr + ", packageName " + packageName + "");
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(actionStr)) {
            packageName = intent.getData().getSchemeSpecificPart();
            log.info(actionStr + ", packageName " + packageName + "");
        }
    }
}
