/*
 * Listens for package broadcasts and, for two specific package names, passes true or false to the
 * ApplicationMain instance depending on whether that package was added or removed.
 */
package com.cyveza.android.vellavia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyveza.android.vellavia.ApplicationMain;

public class XtraChangeManager extends BroadcastReceiver {
    static {
        XtraChangeManager.class.getSimpleName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For package broadcasts the data URI has the form package:name, so this yields the bare
        // package name compared below.
        String schemeSpecificPart = data.getSchemeSpecificPart();
        ApplicationMain main = ApplicationMain.j();
        String action = intent.getAction();
        if ("com.cyveza.bsnapxtra".equals(schemeSpecificPart)) {
            // Added, replaced and restarted are handled alike: each passes true and then also
            // hands ApplicationMain.t() to main.a.
            if ("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_REPLACED".equals(action) || "android.intent.action.PACKAGE_RESTARTED".equals(action)) {
                main.a(true);
                main.a(ApplicationMain.t());
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                main.a(false);
            }
        } else if ("com.mideren.batterysnap.location".equals(schemeSpecificPart)) {
            // For this package only add and remove matter; a replace or restart broadcast makes no
            // call.
            if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
                main.b(true);
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                main.b(false);
            }
        }
    }
}
