/*
 * Holds process-wide Android power, Wi-Fi and proximity-sensor locks for calls in static fields
 * that every caller shares. ProximityInit alone builds the proximity lock, and only when the
 * device reports support for the proximity screen-off flag, so it must run before ProximityLock
 * does anything. Lock takes a Wi-Fi lock, a CPU lock and, for video calls or when the config flag
 * is set, a screen lock, and records the context. UnLock releases and clears these only when it is
 * given that same context. WifiLock and WifiUnLock manage a second, separate Wi-Fi lock, while
 * LockScreen shares the screen lock with Lock.
 */
package com.altetia.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.altetia.NativeLib;
import com.altetia.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VPHOLockManager {

	private static final String LOG_TAG = "VPHO:VPHOLockManager";
	
	public static final int VOICE_CALL = 0;
	public static final int VIDEO_CALL = 1;
	public static final int PROXIMITY = 2;
	
	/**
	 * Whichever of LockScreen or Lock creates this lock first sets its flags, which stay until
	 * UnLock clears the field.
	 */
	private static WakeLock wl = null;
	private static WakeLock cpuLock = null;
	private static WifiLock wifiLock = null;
	private static WifiLock VPHOwifiLock = null;
	/**
	 * Set to the context last passed to Lock, or by LockScreen when empty; UnLock compares against
	 * it.
	 */
	private static Context LockContext = null;
	
	private static SensorManager sensorManager = null;
	private static Sensor proximitySensor = null;
	private static PowerManager powerManager = null;
	private static WakeLock proximityWakeLock;
	
	


	public static void ProximityInit(Context context) {
		if (powerManager == null)
			powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
		
		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		if (proximitySensor == null) {
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		Log.d(LOG_TAG, "Proximty sensor : "+proximitySensor);
		
	    try {
	    	if (proximitySensor != null && powerManager != null ) {
				
	    		// Hidden API, looked up by reflection
	    		Method method = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");

	    		// The result is a bit mask of supported flags, tested against the single flag read
	    		// from the field below.
	    		int supportedFlags = (Integer) method.invoke(powerManager);
				Log.d(LOG_TAG, ">>> Flags supported : "+supportedFlags);


	    		Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");

	    		int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) field.get(null);


	    		// The AND is nonzero only when the flag's bit is set in the mask, so an
	    		// unsupported flag leaves proximityWakeLock null.
	    		if( (supportedFlags & PROXIMITY_SCREEN_OFF_WAKE_LOCK) != 0x0)
	    		{
	    			Log.d(LOG_TAG, ">>> We can use native screen locker !!");

	    			proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "VPHO:Proximity WakeLock");
	    			// Without reference counting, one release in ProximityUnlock drops the lock
	    			// however many times it was acquired.
	    			proximityWakeLock.setReferenceCounted(false);
	    		}
	    		
	    	}
	    
	    } catch (Exception e) {
	    	// Any reflection failure, such as a missing method or field, lands here and leaves
	    	// proximityWakeLock unset, so later ProximityLock calls only log.
	    	Log.d(LOG_TAG, "Impossible to get power manager supported wake lock flags");
	    }
		
	}
	
	public static void ProximityLock(Context context) {
		
		if (proximityWakeLock != null) {
			
			if (!proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
			
		} else {
			Log.d(LOG_TAG, "ProximityWakeLock == null");
		}
		
	}
	
	public static void ProximityUnlock() {
		
		// The isHeld check keeps a release from running on a lock that was never acquired or was
		// already released.
		if (proximityWakeLock != null && proximityWakeLock.isHeld())
			proximityWakeLock.release();

	}
	
	public static void WifiLock(Context context) {
		WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if(VPHOwifiLock == null)
			VPHOwifiLock = wman.createWifiLock(WifiManager.WIFI_MODE_FULL, "VPHO_FULLWIFILOCK");

		// The isHeld guard stops repeated WifiLock calls from acquiring the same lock more than
		// once.
		if(!VPHOwifiLock.isHeld())
			VPHOwifiLock.acquire();
	}

	public static void WifiUnLock(Context context) {

		if(VPHOwifiLock != null)
			VPHOwifiLock.release();

		// Dropping the reference makes the next WifiLock create a new lock.
		VPHOwifiLock = null;
	}

	public static void LockScreen(Context context)
	{
		if(LockContext == null)
			LockContext = context;
		if(wl == null)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "VPHO_SCREENLOCK");
		}

		if(!wl.isHeld())
			wl.acquire();
	}

	public static void Lock(Context context, int calltype) {
		Log.i(LOG_TAG, "Lock");
		LockContext = context;
		WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		// SDK 12 and later get the high-performance Wi-Fi mode; older versions fall back to full
		// mode.
		if(wifiLock == null)
			wifiLock = wman.createWifiLock(NativeLib.getSDKNumber() >= 12? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "VPHO_WIFILOCK");
		
		if(!wifiLock.isHeld())
			wifiLock.acquire();

		// The non-short-circuit OR reads the config flag even for video calls, and either
		// condition alone enables the screen lock.
		if((calltype == VIDEO_CALL) | VPHOConfigManager.getConfigBoolean(context, "awake_in_call_hack", false))
		{
			if(wl == null)
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

				// Useful in video call mode
				if(calltype == VIDEO_CALL)
					wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "VPHO_SCREENLOCK");
				else // else, a dim screen is enough
					wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "VPHO_SCREENLOCK");

				wl.setReferenceCounted(false);
			}

			if(!wl.isHeld())
				wl.acquire();
		}

		if(cpuLock == null)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VPHO_CPULOCK");
			// One release in UnLock then frees the CPU lock no matter how often Lock ran.
			cpuLock.setReferenceCounted(false);
		}

		if(!cpuLock.isHeld())
			cpuLock.acquire();

	}
	
	
	public static void UnLock(Context context) {
		Log.i(LOG_TAG, "Trying UnLock");
		// This is a reference comparison, so an UnLock with any other context leaves every lock
		// held and every field set.
		if(LockContext == context) {
			Log.i(LOG_TAG, "UnLock");
			if(wl != null)
				wl.release();
			
			if(cpuLock != null)
				cpuLock.release();
			
			if(wifiLock != null)
				wifiLock.release();

			// Clearing the fields makes the next Lock build fresh locks, so a different call type
			// gets its own screen flags, and the next LockScreen takes the context.
			wl = null;
			cpuLock = null;
			wifiLock = null;
			LockContext = null;
		}
	}

}
