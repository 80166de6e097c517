/*
 * Reacts to package install, replace, restart and removal broadcasts by matching the package name
 * from the intent's data URI against three companion packages and this app's own package. For the
 * first companion it records whether the package is present, and whenever the package becomes
 * available it pushes the current level to it. The other two companions only toggle an installed
 * flag. For its own package it asks the widget registry to schedule an update. Broadcasts for any
 * other package are ignored.
 */
package com.cyveza.android.vellavia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyveza.android.vellavia.ApplicationMain;

import app.norlario.WidgetRegistry;

public class PackageInstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		// For a package URI the scheme-specific part is the bare package name.
		String pkg = data.getSchemeSpecificPart();
		ApplicationMain app = ApplicationMain.getInstance();
		String action = intent.getAction();
		if("com.cyveza.bsnapxtra".equals(pkg))
		{
			if(Intent.ACTION_PACKAGE_ADDED.equals(action))
			{
				app.setXtraInstalled(true);
				app.sendLevelToXtra(ApplicationMain.getCurrentLevel());
			}
			else if(Intent.ACTION_PACKAGE_REPLACED.equals(action))
			{
				app.setXtraInstalled(true);
				app.sendLevelToXtra(ApplicationMain.getCurrentLevel());
			}
			else if(Intent.ACTION_PACKAGE_RESTARTED.equals(action))
			{
				app.setXtraInstalled(true);
				app.sendLevelToXtra(ApplicationMain.getCurrentLevel());
			}
			else if(Intent.ACTION_PACKAGE_REMOVED.equals(action))
			{
				app.setXtraInstalled(false);
			}
		}
		else if("com.mideren.batterysnap.location".equals(pkg))
		{
			if(Intent.ACTION_PACKAGE_ADDED.equals(action))
			{
				app.setLocationInstalled(true);
			}
			else if(Intent.ACTION_PACKAGE_REMOVED.equals(action))
			{
				app.setLocationInstalled(false);
			}
		}
		else if("com.mideren.batterysnap.alerts".equals(pkg))
		{
			if(Intent.ACTION_PACKAGE_ADDED.equals(action))
			{
				app.setAlertsInstalled(true);
			}
			else if(Intent.ACTION_PACKAGE_REMOVED.equals(action))
			{
				app.setAlertsInstalled(false);
			}
		}
		else if ("com.cyveza.android.vellavia".equals(pkg))
		{
			if(Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)
			|| Intent.ACTION_PACKAGE_RESTARTED.equals(action))
			{
				WidgetRegistry.getInstance().scheduleWidgetUpdate();
			}
		}
	}
}
