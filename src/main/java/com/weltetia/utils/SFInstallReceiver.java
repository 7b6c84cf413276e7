/*
 * Handles a broadcast whose data URI carries a package name as its scheme-specific part. If that
 * package is on the persisted monitored list, it moves to the installed list without creating a
 * duplicate, and a notification asks the user to open the app. Packages that are not monitored are
 * ignored. Both lists live in shared preferences and are accessed through SFWelteTiaActivity's
 * helpers.
 */
package com.weltetia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

public class SFInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getData().getSchemeSpecificPart();
		SharedPreferences settings = context.getSharedPreferences(SFWelteTiaActivity.GetPrefsName(),Context.MODE_PRIVATE);
		
		List<String> monitoredPackages = SFWelteTiaActivity.ReadStringList(settings, "MonitoredPackage");
		
		if(monitoredPackages.contains(packageName)){
			monitoredPackages.remove(packageName);
			List<String> installedPackages = SFWelteTiaActivity.ReadStringList(settings, "InstalledPackage");
			if(!installedPackages.contains(packageName)){
				installedPackages.add(packageName);
			}
			// Each list is rewritten in full, count first, through WriteStringList.
			SFWelteTiaActivity.WriteStringList(settings, "InstalledPackage", installedPackages);
			SFWelteTiaActivity.WriteStringList(settings, "MonitoredPackage", monitoredPackages);
	
			String message = "Well done. You are almost there. Now open the application to receive your free coins!!!";
			SFWelteTiaActivity.ShowNotification(context,message);
		}
	}
}
