/*
 * A sticky background service that registers receivers for connectivity, phone state and external
 * storage, and starts the native automatic login from stored credentials. Login runs once in
 * onCreate when the boot receiver has set NativeLib.isStartFromBoot, and again whenever
 * connectivity comes up while no logon is in progress. Storage state is kept in two volatile
 * flags: startApp requires the first, and storage that is both available and writable triggers
 * NativeLib.makeFileStruct. As the VPHONative callback target, NotifyRoutine wakes the screen,
 * disables the keyguard and, for an incoming call, opens the Boot activity with the call details.
 * Bound clients reach this instance through LocalBinder.
 */
package com.altetia.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.altetia.ActiveFrame;
import com.altetia.Boot;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.VPHONative;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.Log;

public class VPHOService extends Service implements VPHONative {
	private static final String LOG_TAG = "VPHO:Service";
	/**
	 * onBind returns this, so clients in the same process can call getService and use the instance
	 * directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	public volatile boolean mExternalStorageAvailable = false;
	public volatile boolean mExternalStorageWriteable = false;
	/**
	 * These static fields are created lazily by unLockKeyguard and reused across calls;
	 * manageKeyGuard records that the keyguard has been disabled.
	 */
	public static KeyguardManager keyguardManager = null;
	public static KeyguardManager.KeyguardLock keyguardLock = null;
	public static boolean manageKeyGuard = false;
	public static PowerManager powerManager;
	public static PowerManager.WakeLock wakeLock;
	public static int currentProgress = 0;
	/**
	 * Static so that the value written by the inner NetworkStateReceiver is shared; it is read
	 * through isInternetAvailable.
	 */
	private static volatile boolean isInternetAvailable = false;
	private static int downloadNotifId = 0;
	private BroadcastReceiver mNetworkStateReceiver;
	private BroadcastReceiver mPhoneStateReceiver;
	@Override
	public void onCreate() {
		super.onCreate();
		
		registerReceiver(mNetworkStateReceiver = new NetworkStateReceiver(), 
	            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(mPhoneStateReceiver = new PhoneStateChangedReceiver(),
				new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		
		// Storage watching must start before startApp, because startApp logs in only when
		// mExternalStorageAvailable is true, and the first state read here sets it.
		startWatchingExternalStorage();
		if(NativeLib.isStartFromBoot){
			startApp();
			NativeLib.isStartFromBoot = false; // set false to prevent this function will be invoked in every startService()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent and
		// the ids are not used.
		return Service.START_STICKY;
	}
		
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		// Releases every receiver registered in onCreate and startWatchingExternalStorage before
		// the base class tears down.
		unregisterReceiver(mNetworkStateReceiver);
		unregisterReceiver(mPhoneStateReceiver);
		stopWatchingExternalStorage();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class LocalBinder extends Binder{
		public VPHOService getService(){
			return VPHOService.this;
		}
	}

	@Override
	public void NotifyRoutine(int uparam, int msg, int pcall, int param) {
		// The screen is woken and the keyguard disabled for every native message, whatever its
		// number; only a ringing call also opens the UI.
		unLockKeyguard();
		// 18: incoming call ringing
		if(msg == 18){
			Intent intent = new Intent(VPHOService.this, Boot.class);				
			intent.putExtra("EXTRA_CALLID", pcall);
    		intent.putExtra("EXTRA_CALL_TYPE", NativeLib.svpGetCallBearer(pcall));
    		intent.putExtra("EXTRA_VNAME", NativeLib.svpGetCallRemoteName(pcall));
    		// NEW_TASK is required when starting an activity from a service context, and
    		// REORDER_TO_FRONT brings an existing Boot instance forward.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		startActivity(intent);
		}
	}
	
	public class NetworkStateReceiver extends BroadcastReceiver { 
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {  
	            ConnectivityManager netManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	            NetworkInfo NetInfo = netManager.getActiveNetworkInfo();
	            // With no active network, or before the native library is ready, the connection is
	            // treated as lost.
	            if(NetInfo != null && NativeLib.isLibraryReady){
	            	NetInfo.getType();
	            	String type_name  = NetInfo.getTypeName();
	            	if(NetInfo.isConnected()){
	            		VPHOService.isInternetAvailable = true;
	            		if(NativeLib.sActiveFrame != null){
	            			// The type name "mobile" gets its own message; any other type, such as
	            			// WIFI, is shown by name after the generic text.
	            			if(type_name.equalsIgnoreCase("mobile"))
			            		Toast.makeText(NativeLib.sActiveFrame, ActiveFrame.getTabContext().getResources().getString(R.string.connection_mobiledata), Toast.LENGTH_SHORT).show();
			            	else
			            		Toast.makeText(NativeLib.sActiveFrame, ActiveFrame.getTabContext().getResources().getString(R.string.connection_other) + " " + type_name, Toast.LENGTH_SHORT).show();
	            		}
	            		
	            		// Reconnecting restarts login unless a logon is already in progress or
	            		// NativeLib.isLoginFromBoot is set; startApp still checks the credentials
	            		// and storage.
	            		if(!NativeLib.svpIsTryingLogon() && !NativeLib.isLoginFromBoot){
	    	            	startApp();
	    	            }
	            		if(NativeLib.sSettingWindow != null)
	                    	NativeLib.sSettingWindow.onCallBack();
	            		// Returning here stops the settings callback from running a second time at
	            		// the end.
	            		return;
	            	}else{
	            		VPHOService.isInternetAvailable = false;
	            		if(NativeLib.sActiveFrame != null){
	            			Toast.makeText(NativeLib.sActiveFrame, ActiveFrame.getTabContext().getResources().getString(R.string.connection_none), Toast.LENGTH_SHORT).show();
	            		}
	            	}
	            }else{
	            	VPHOService.isInternetAvailable = false;
	            	if(NativeLib.sActiveFrame != null){
	            		Toast.makeText(NativeLib.sActiveFrame, ActiveFrame.getTabContext().getResources().getString(R.string.connection_none), Toast.LENGTH_SHORT).show();
	            	}
	            }
	            // Both disconnected paths refresh the settings window, so it reflects the cleared
	            // flag.
	            if(NativeLib.sSettingWindow != null)
                	NativeLib.sSettingWindow.onCallBack();
	        }  
	    }  
	}
	
	public boolean isInternetAvailable(){
		return isInternetAvailable;
	}
	
	public void unLockKeyguard(){
		if(powerManager == null){
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);			
		}
		if(wakeLock == null){
			// ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired.
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					"VPHO:Service wakelock");			
		}
		// Wake locks are reference-counted by default, so checking isHeld keeps repeated
		// notifications from stacking acquisitions.
		if(!wakeLock.isHeld()){
			wakeLock.acquire();
		}
		// The manager and the lock are recreated together if either is missing, so keyguardLock
		// always comes from the current manager.
		if(keyguardManager == null || keyguardLock == null){
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("VPHO:Service inCallKeyguard");
		}
		keyguardLock.disableKeyguard();
		Log.d(LOG_TAG, "VPHOService DEBUG ... unLockKeyguard");
		manageKeyGuard = true;
	}

	@Override
	public void onCallBack() {
	}

	private void updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    // Mounted means readable and writable, and a read-only mount keeps availability but not
	    // writing; any other state clears both flags.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    handleExternalStorageState(mExternalStorageAvailable, mExternalStorageWriteable);
	}
	
	private BroadcastReceiver mExternalStorageReceiver;
	
	private void startWatchingExternalStorage() {
	    mExternalStorageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            updateExternalStorageState();
	        }
	    };
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    // Media broadcasts carry a file URI, so without this data scheme the filter would match
	    // none of them.
	    filter.addDataScheme("file");
	    registerReceiver(mExternalStorageReceiver, filter);
	    // The initial read sets the flags right away, because storage that is already mounted
	    // sends no broadcast.
	    updateExternalStorageState();
	}

	private void stopWatchingExternalStorage() {
	    unregisterReceiver(mExternalStorageReceiver);
	}
	
	private void handleExternalStorageState(boolean bAvailable, boolean bWriteable){
		// The directory structure is created only when storage is writable; read-only or missing
		// storage does nothing.
		if(bAvailable && bWriteable){
			NativeLib.makeFileStruct(VPHOConstant.VPHOHomeDir);			
		}
	}
	
	private void startApp(){
		Log.d(LOG_TAG, "VPHOService DEBUG startapp");
		SharedPreferences settings = getSharedPreferences(VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String VphoLogin = settings.getString(VPHOConstant.VPHO_LOGIN_USER_NAME, "");
		String VphoPassword = settings.getString(VPHOConstant.VPHO_LOGIN_PASSWORD, "");
		// Either credential empty, or storage unavailable, makes startApp do nothing.
		if(!VphoLogin.equals("") && 
				!VphoPassword.equals("") && 
				mExternalStorageAvailable)
		{
			// The async login is requested first, and the user environment and database are set up
			// right after, without waiting for it to finish.
			NativeLib.svpAutomaticAsyncLogin(VphoLogin, VphoPassword);
			NativeLib.svpInitUserEnv();
			((VPHOData)getApplication()).initDatabase();
			
			if(VPHOContactManager.getInstance().getContactListSize(null) < 1){// no stored contacts yet: load them from files
	    		VPHOContactManager.getInstance().getContactsFromFiles("", true);
			}
		}
	}

	public void displayCallNotification(String remoteUser, String msg, int call) {
	}

	@Override
	public Context getContext() {
		// The service itself serves as the Context for VPHONative callers.
		return this;
	}
}
