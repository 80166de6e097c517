/*
 * Keeps a minute-aligned alarm running that restarts this service, and on each periodic tick
 * refreshes background data, queues pending snapshot uploads and broadcasts a stats update. The
 * registration flag and the last scheduled alarm time are static, so scheduleAlarm can be called
 * without a service instance and shares that state with the lifecycle methods. onStart re-arms the
 * alarm on every call, so each tick schedules the next one.
 */
package com.cyveza.android.vellavia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.cyveza.android.vellavia.ApplicationMain;

import com.cyveza.android.vellavia.activities.BatteryStatusActivity.ServiceStarterReceiver;

import app.core.BroadcastActions;
import app.core.BackgroundUpdateManager;
import app.norlario.WidgetPingSender;
import snapshot.report.SnapshotReporter;

public class BatteryChangeService extends Service 
{
	private static final String TAG = BatteryChangeService.class.getSimpleName();
	/**
	 * Guards against registering the shared receiver twice; onDestroy clears it.
	 */
	private static boolean registered;
	/**
	 * Wall-clock time of the alarm already set, used to avoid rescheduling the same minute.
	 */
	private static long nextAlarmTime;
	private static ServiceStarterReceiver receiver = new ServiceStarterReceiver();

	public static void scheduleAlarm() 
	{
		ApplicationMain appCtx = ApplicationMain.getInstance();
		if(!registered)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				appCtx.registerReceiver(receiver, new IntentFilter(BroadcastActions.snapshotInsertedAction), Context.RECEIVER_EXPORTED);
			} else {
				appCtx.registerReceiver(receiver, new IntentFilter(BroadcastActions.snapshotInsertedAction));
			}
			registered = true;
		}
		long curTime = System.currentTimeMillis();
		// Rounds up to the next whole minute: at 125,000 ms, 125,000 % 60,000 is 5,000, giving
		// 180,000.
		long nextUpdate = 60000 + curTime - (curTime % 60000);
		if(nextUpdate > nextAlarmTime)
		{
			Intent intent = new Intent(appCtx, BatteryChangeService.class);
			intent.setAction(BroadcastActions.activityTickAction);
			intent.putExtra("EXTRA_PERIODIC_WIDGET_UPDATE", true);
			// Request code 0 with FLAG_UPDATE_CURRENT means a new alarm replaces the pending one
			// rather than adding another.
			PendingIntent pendingIntent = PendingIntent.getService(appCtx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			AlarmManager alarmMgr = (AlarmManager)appCtx.getSystemService(Context.ALARM_SERVICE);
			// RTC alarms do not wake the device; a due alarm fires once the device is awake.
			alarmMgr.set(AlarmManager.RTC, nextUpdate, pendingIntent);
			nextAlarmTime = nextUpdate;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	@Override
	public void onCreate()
	{
		scheduleAlarm();
		if(!registered)
		{
			registerReceiver(receiver, new IntentFilter(BroadcastActions.snapshotInsertedAction));
			registered = true;
		}
	}
	
	@Override
	public void onDestroy()
	{
		try
		{
			if(registered)
			{
				unregisterReceiver(receiver);
				registered = false;
			}
		}
		catch (Throwable t) 
		{
			// Reset even on failure, so the next scheduleAlarm registers the receiver again.
			registered = false;
			Log.w(TAG, "Exception while unregistering receiver", t);
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(BroadcastActions.activityDbAction.equals(action) || 
				BroadcastActions.activityTickAction.equals(action))
			{
				// Only alarm-driven ticks carry this extra; database actions just lead to the
				// stats broadcast below.
				if(BroadcastActions.activityTickAction.equals(action) && 
					intent.hasExtra("EXTRA_PERIODIC_WIDGET_UPDATE"))
				{
					BackgroundUpdateManager.getInstance().scheduleRefresh();
					// Uploads wait for their own rules (allowed, network up, spacing) off the main thread.
					WidgetPingSender.getExecutor().execute(new Runnable() {
						public void run() { SnapshotReporter.sendPendingSnapshots(); }
					});
				}
				sendBroadcast(new Intent(BroadcastActions.activityStatsAction));
			}
		}
		scheduleAlarm();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		onStart(intent, startId);
		// A restarted sticky service may receive a null intent, which onStart skips apart from
		// rescheduling the alarm.
		return START_STICKY;
	}

}
