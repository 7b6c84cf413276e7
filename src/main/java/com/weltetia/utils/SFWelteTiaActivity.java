/*
 * A Unity player activity that keeps three package-name lists in private shared preferences:
 * monitored, installed and opened. It exposes them to the game through static entry points that
 * forward to the current activity. MonitorPackage feeds the monitored list; the install receiver
 * and the process monitor service advance packages along the later lists. GetPackageList returns a
 * list joined by ';' and can clear it. Pausing starts the process monitor service, and resuming
 * stops it and asks OfferManager to check for installed offers.
 */
package com.weltetia.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class SFWelteTiaActivity extends UnityPlayerActivity {
	private Intent _serviceIntent = null;
	/**
	 * Stays true until the first onResume, so the launch resume does not send the check message.
	 */
	private boolean first = true;
	
	public static String GetPrefsName(){
		return "TheBaitPrefs";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static String GetPackageListStatic(String listType,boolean clear) { 
		// invoke member function
		SFWelteTiaActivity welteTiaActivity = (SFWelteTiaActivity) UnityPlayer.currentActivity;
		return welteTiaActivity.GetPackageList(listType,clear);
	}
	
	public String GetPackageList(String listType,boolean clear) {
		// get list from shared prefs and return it joined by ';'
		List<String> packages = ReadStringList(getSharedPreferences(GetPrefsName(), Context.MODE_PRIVATE), listType);
		String res = "";
		// For example, the list [a, b, c] yields "a;b;c".
		for(int i=0; i<packages.size(); i++){
			if(i>0) res += ";";
			res += packages.get(i);
		}
		
		if(clear){
			packages.clear();
			// Clearing stores a count of 0. The old indexed entries stay in the file but are no
			// longer read.
			WriteStringList(getSharedPreferences(GetPrefsName(), Context.MODE_PRIVATE), listType, packages);
		}
		return res;
	}

	public static void MonitorPackageStatic(String packageName) { 
		// invoke member function
		SFWelteTiaActivity welteTiaActivity = (SFWelteTiaActivity) UnityPlayer.currentActivity;
		welteTiaActivity.MonitorPackage(packageName);
	}
	
	public  void MonitorPackage(String packageName) {
		List<String> installedPackages = ReadStringList(getSharedPreferences(GetPrefsName(), Context.MODE_PRIVATE), "InstalledPackage");
		List<String> monitoredPackages = ReadStringList(getSharedPreferences(GetPrefsName(), Context.MODE_PRIVATE), "MonitoredPackage");
		// A package already monitored or installed is not added again. The opened list is not
		// checked, so an opened package can be monitored anew.
		if(!monitoredPackages.contains(packageName) && !installedPackages.contains(packageName)){
			monitoredPackages.add(packageName);
			WriteStringList(getSharedPreferences(GetPrefsName(), Context.MODE_PRIVATE), "MonitoredPackage", monitoredPackages);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.d("UnityWelteTia","starting process monitor service");
		// The null check stops repeated pauses from starting the service again before a resume has
		// stopped it.
		if(_serviceIntent == null)
		{
			_serviceIntent = new Intent(this, SFProcessMonitorService.class);
			startService(_serviceIntent);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Skipped on the first resume, which follows onCreate rather than a return to the app.
		if(!first)
			UnityPlayer.UnitySendMessage("OfferManager","CheckForInstalledOffers","");
		first = false;
		
		//stop the monitor service
		if(_serviceIntent != null){
			stopService(_serviceIntent);
			_serviceIntent = null;
		}
	}

	public static List<String> ReadStringList(SharedPreferences settings,
			String listType) {
		List<String> res = new ArrayList<String>();
		// A list is stored as a count under listType+"Count" and items under listType+index, for
		// example InstalledPackageCount=2, InstalledPackage0 and InstalledPackage1. A missing
		// count reads as an empty list.
		int packageCount = settings.getInt(listType+"Count", 0);
		for(int i=0; i<packageCount; i++){
			res.add(settings.getString(listType+i, ""));
		}
		
		return res;			
	}

	public static void WriteStringList(SharedPreferences settings,
			String listType,List<String> list) {
		 //Lets record the current state and store it in settings
	      SharedPreferences.Editor editor = settings.edit();

	      // Entries beyond the new size are left in place. ReadStringList ignores them because it
	      // stops at the count.
	      editor.putInt(listType+"Count", list.size());
	      for(int i=0; i<list.size(); i++)
	    	  editor.putString(listType+i,list.get(i));
	     	  
			editor.commit();
	}

	public static void ShowNotification(Context context,String message) {
		String title = "The Bait";
		// Looks the icon up by name in a fixed package; getIdentifier returns 0 if it is not
		// found.
		int icon = context.getResources().getIdentifier("@drawable/notification_icon","drawable","com.ElroTia.TheBait");
		Notification n  = new Notification.Builder(context)
	        .setSmallIcon(icon)
	        .setContentTitle(title)
	        .setContentText(message)
	        .setPriority(Notification.PRIORITY_HIGH)
	        .setVibrate(new long[] {1000,1000,1000})
	        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
	        .setAutoCancel(true).build();

		NotificationManager notificationManager = 
			  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		

		// The notification ID is always 0, so each new notification replaces the previous one.
		notificationManager.notify(0, n);
		// The message is also shown as a long toast, so callers must be on a thread with a looper.
		Toast.makeText(context, "\t"+title+"\r\n"+message, Toast.LENGTH_LONG).show();
	}
}
