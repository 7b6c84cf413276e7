/*
 * Watches a set of package names and broadcasts each package's progress from requested, to
 * installed, to running. Intents that arrive through onHandleIntent or the registered receiver
 * either pause or unpause the watch, or add a package with state 0. Every 1.5 s a timer task moves
 * state-0 entries to 1 once the package is installed. It removes state-1 entries once a process
 * with the same name runs, and schedules a broadcast carrying the new state. The paused flag, the
 * synchronized map and the timer are shared by the intent thread, the receiver and the timer
 * thread.
 */
package com.weltetia.utils;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SFCheckInstallsService extends IntentService {
	public static String CheckInstallsServiceReceiver = "ChekInstallsServiceReceiver";
	private Timer _runningTimer;
	/**
	 * Maps each package name to its state: 0 means added but not yet installed, 1 means installed.
	 * An entry is removed when its package is reported running (state 2).
	 */
	private Map<String,Integer> _monitoredPackages; 
	/**
	 * While this is true the timer keeps firing, but each tick skips all checks.
	 */
	private boolean _paused;
	private Context _context;
	
	public SFCheckInstallsService() {
		super("CheckInstallsService");
		_runningTimer = new Timer();
		_monitoredPackages = Collections.synchronizedMap(new HashMap<String, Integer>());
		_paused = false;
	}
	/**
	 * An action extra of "pause" or "unpause" only changes the flag and returns. Any other action,
	 * or none, treats the intent as a request to watch its package extra. A package that is
	 * already watched keeps its current state.
	 */
	public  void HandleIntent(Intent intent)
	{
		_context = this;
		String command = intent.getStringExtra("action");
		if(command != null){
			if(command.equals("pause")){
				Log.d("UnityWelteTia","pausing monitoring service");
				_paused = true;
				return;
			}else
			if(command.equals("unpause")){
				Log.d("UnityWelteTia","unpausing monitoring service");
				_paused = false;
				return;
			}
		}
		String packageName = intent.getStringExtra("package");
		Log.d("UnityWelteTia", "service received message from activity packagename="+packageName);
		if(!_monitoredPackages.containsKey(packageName)){
			_monitoredPackages.put(packageName,0);
		}
	}
	
	/**
	 * Because onHandleIntent never returns, later intents for the running service can only reach
	 * HandleIntent through this receiver.
	 */
	private BroadcastReceiver _serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HandleIntent(intent);
		}
	};
	
	private TimerTask _timerTask = new TimerTask(){
		@Override
		public void run() {
			// The size check skips querying the package and activity managers when nothing is
			// watched. Holding the map's own lock is required to iterate a synchronized map, and
			// it also keeps HandleIntent's put from happening mid-iteration.
			if(!_paused && _monitoredPackages.size() != 0) synchronized(_monitoredPackages){
					Log.d("UnityWelteTia","monitoring applications size="+_monitoredPackages.size());
					List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(0);
					ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
					
					Iterator<Map.Entry<String, Integer>> iter = _monitoredPackages.entrySet().iterator();
					while(iter.hasNext())
					{
						final Map.Entry<String,Integer> entry = iter.next();
						// -1 means nothing changed for this entry on this tick, so no broadcast is
						// sent.
						int tempState = -1;
						// An entry advances at most one step per tick. A package found installed
						// on one tick is checked against running processes no earlier than the
						// next tick.
						if(entry.getValue() == 0){
							for(ApplicationInfo appInfo:apps){
								if(appInfo.packageName.equals(entry.getKey())){
									tempState = 1;
									entry.setValue(1);
								}
							}
						}else if (entry.getValue() == 1){
							// A process whose name equals the package counts as running. The entry
							// is dropped, so state 2 is reported once and the package is no longer
							// watched.
							for(ActivityManager.RunningAppProcessInfo procInfo:procInfos){
								if(procInfo.processName.equals(entry.getKey())){
									tempState = 2;
									iter.remove();
								}
							}
						}
						// Copied into final locals so the delayed task can use them after the loop
						// has moved on.
						final String finalPackageName = entry.getKey();
						final int finalState = tempState;
						if(tempState != -1){//send message indicating state change
							TimerTask broadcastTask = new TimerTask() {
								@Override
								public void run() {
									Intent msgIntent = new Intent();
									msgIntent.putExtra("package", finalPackageName);
									msgIntent.putExtra("state", finalState);
									SFCheckInstallsService.this.sendBroadcast(msgIntent);
								}
							};
							// State 1 is broadcast after 100 ms and state 2 after 10 s. For
							// example, a package installed at tick t and running one tick later is
							// announced at about t+0.1 s and t+1.5+10 s.
							_runningTimer.schedule(broadcastTask, tempState==1?100:10000);
						}
					}
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		//Register broadcast receiver
		IntentFilter intentFilter = new IntentFilter(SFCheckInstallsService.CheckInstallsServiceReceiver);
		registerReceiver(_serviceReceiver, intentFilter);
		// The first check runs immediately, then every 1500 ms at a fixed rate.
		_runningTimer.scheduleAtFixedRate(_timerTask, 0 /*delay*/, 1500 /*period*/);
		HandleIntent(intent);
		
		//Block the current thread to keep service running
		while(true);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer also discards any broadcast tasks still waiting to run.
		unregisterReceiver(_serviceReceiver);
		Log.d("UnityWelteTia","service destroyed!");
		_runningTimer.cancel();
	}
}
