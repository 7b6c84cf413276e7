/*
 * Every 5 s after a 3 s start delay, moves packages from the persisted installed list to the
 * opened list once a process with the same name is running. A reward notification follows 10 s
 * later on the main thread. The activity starts this service when it pauses and stops it when it
 * resumes. Only the first start creates the timer, so repeated starts do not add more checks.
 */
package com.weltetia.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SFProcessMonitorService extends Service {
	
	private Timer _timer = null;
	
	/**
	 * Runs on the timer thread. remove both tests for the package and consumes it, so a package
	 * moves at most once per call even if several processes share its name.
	 */
	void CheckProcesses(){
		final List<String> installedPackages = SFWelteTiaActivity.ReadStringList(getSharedPreferences(SFWelteTiaActivity.GetPrefsName(), Context.MODE_PRIVATE),"InstalledPackage");
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
		
		final List<String> extraOpened = new ArrayList<String>();
		
		for(int i=0; i<list.size(); i++){
			ActivityManager.RunningAppProcessInfo info = list.get(i);
			if( installedPackages.remove(info.processName)){
				//found a process that exists in both list
				extraOpened.add(info.processName);
			}
		}
		
		// Nothing is written and no notification is shown when no installed package is running.
		if(extraOpened.size() > 0){
			List<String> openedPackages = SFWelteTiaActivity.ReadStringList(getSharedPreferences(SFWelteTiaActivity.GetPrefsName(), Context.MODE_PRIVATE), "OpenedPackage");
			// Packages are appended with no duplicate check against entries already on the opened
			// list.
			openedPackages.addAll(extraOpened);
			SFWelteTiaActivity.WriteStringList(getSharedPreferences(SFWelteTiaActivity.GetPrefsName(), Context.MODE_PRIVATE), "OpenedPackage", openedPackages);
			SFWelteTiaActivity.WriteStringList(getSharedPreferences(SFWelteTiaActivity.GetPrefsName(), Context.MODE_PRIVATE),"InstalledPackage", installedPackages);
			
			// Posted to the main looper because the toast shown by ShowNotification needs a looper
			// thread, and the timer thread has none.
			final Handler handler = new Handler(Looper.getMainLooper());
			final Service service = this;
			Runnable runnable = new Runnable(){
				@Override
				public void run() {
					String message = "Congratulations! The free coins have been added to your balance!";
					SFWelteTiaActivity.ShowNotification(service, message);
				}	
			};
			// One notification is scheduled per tick, however many packages that tick moved.
			handler.postDelayed(runnable,10000);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid){
		Log.d("UnityWelteTia","staring process service");
		// Only the first start creates the timer and asks for redelivery. Later starts while it
		// runs return START_NOT_STICKY.
		if(_timer == null)
		{
			_timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					CheckProcesses();
				}
			};
			_timer.scheduleAtFixedRate(timerTask, 3000, 5000);
			return Service.START_REDELIVER_INTENT;
		}
		
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d("UnityWelteTia","destroying service");
		if(_timer != null)
		{
			_timer.cancel();
			// Clearing the field lets a later start create a new timer, since a cancelled Timer
			// cannot be reused.
			_timer = null;
		}
	}
}
