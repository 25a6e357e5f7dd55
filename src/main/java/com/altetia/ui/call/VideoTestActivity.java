/*
 * Runs a camera loopback test screen. It opens the camera through VPHOCamera at 176x144 NV21 and
 * shows the preview on a SurfaceView. Each accepted preview frame goes to the native SendVideo,
 * and the returned bytes are drawn into an ImageView through VPHOVideo.getRawBitmap. Frames
 * arriving within frameperiod milliseconds of the last accepted one are dropped. A rotation index
 * from 0 to 3 is stored per camera in shared preferences: it is loaded in onCreate, changed from
 * the popup, and pushed to native code from the frame callback. Ending or switching the camera
 * cancels the timer and stops the camera; switching relaunches this activity with the elapsed call
 * time in its extras.
 */
package com.altetia.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.api.VPHOAudio;
import com.altetia.api.VPHOCamera;
import com.altetia.api.VPHOVideo;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.util.Log;
import com.altetia.util.VPHOUtil;
import com.altetia.widget.VideoTestPopupWindow;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoTestActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, VPHONative{

	TextView tvTitle = null;
	TextView tvComent = null;
	Button btnMute = null;
	Button btnEndcall = null;
	Button btnSwitch = null;
	PowerManager.WakeLock wl;
	
	ImageView videoContact1 = null;
	VideoView videoOwn = null;
	
	private static final String LOG_TAG = "VPHO:VideoTest";
	
	private int vpcall = 0;
	private int vpcall2 = 0;
	private int contactId2 = -1;
	private String vnumber2 = "";
	private Contact curContact = null;
	private int skipcounter = 0;
	private int videobuffer = -1;
	private int framerate = 1;
	private int videofps = 1;
	private int skipframes= 0;
	private int framecounter=0;
	private String callnumber="";
	private int rotation = 0;  
	private int newrotation = 0;  
	
	public Timer callTimer = null;
	volatile int calltime = 0;
	private int frameperiod = 0;
	private long lastframetime = 0;
	private long thisframetime = 0;
	private long thisframeperiod = 0;
	
	
	private static final String PREFS_NAME = "CAMERAROTATION";
	
	public SurfaceView preview = null;
	public SurfaceHolder surfaceHolder;
	
	private static final int RC_TO_ADDCONTACT = 1;
	private static final int RC_TO_CONFERENCE = 2;
	public static final String EXTRA_CALLID = "CALLID";
	public static final String EXTRA_CALLNUMBER = "CALLNUMBER";
	public static final String EXTRA_USERNAME = "CORRESPONDENT";
	public static final String EXTRA_USERID = "CORRESPONDENTID";
	public static final String EXTRA_CALLTIME = "CALLTIME";
	
	byte[] loopback;

	StringBuilder m_contact = new StringBuilder();
    /**
     * Returns the shared title builder and recreates it if the field was nulled; updateDisplay
     * hands it straight to tvTitle.setText.
     */
    public StringBuilder getContactBuilder()
    {
        if (m_contact == null)
        {
        	m_contact = new StringBuilder();
        }
        return m_contact;
    }
	StringBuilder m_duration = new StringBuilder();
    public StringBuilder getDurationBuilder()
    {
        if (m_duration == null)
        {
            m_duration = new StringBuilder();
        }
        return m_duration;
    }
    
    private boolean flg_mute = false;
    
    /**
     * Acts only when the value changes. Besides swapping the button drawable, flg_mute decides how
     * onPreviewFrame draws the looped-back frame: directly on the callback thread when true,
     * posted to the UI thread when false.
     */
    private void setMute(boolean value)
    {
        if (value != flg_mute) {
            flg_mute = value;
            if (btnMute != null) {
                if (flg_mute) {
                    btnMute.setBackgroundResource(R.drawable.icon_square_mute);
                } else {
                	btnMute.setBackgroundResource(R.drawable.icon_square_mute2);
                }
                Log.d(LOG_TAG, "Set MUTE:" + flg_mute);
            }
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate()");
		
        // Kept in the field so doVolumeChange can adjust the same stream that
        // setVolumeControlStream selects below.
        am = (AudioManager)this.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        VPHOAudio.mutespeaker(false);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        callTimer = new Timer();
        
        Log.d(LOG_TAG, "isSpeakerphoneOn() :" + am.isSpeakerphoneOn());
		Log.d(LOG_TAG, "isBluetoothScoOn() :" + am.isBluetoothScoOn());
		Log.d(LOG_TAG, "isWiredHeadsetOn() :" + am.isWiredHeadsetOn());
		Log.d(LOG_TAG, "isMicrophoneMute() :" + am.isMicrophoneMute());
		Log.d(LOG_TAG, "isMusicActive()    :" + am.isMusicActive());
	
		if (!am.isWiredHeadsetOn()){
			if (!am.isBluetoothScoOn()){
			}
		}
		
		// Restores the elapsed seconds that doSwithCam puts into the relaunch intent; it is 0 when
		// the key is absent.
		calltime = getIntent().getExtras().getInt(EXTRA_CALLTIME, 0);
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_test);
		
		tvTitle = (TextView)findViewById(R.id.titleName);
		tvComent = (TextView)findViewById(R.id.titleComent);
		videoContact1 = (ImageView)findViewById(R.id.video_contact);
		preview= (SurfaceView) findViewById(R.id.video_own);
		
		VPHOVideo.setWaitBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.waiting_black));
		videoContact1.setImageBitmap(VPHOVideo.getWaitBitmap());
		
		
		// Uses the same 176x144 size that is requested from the camera further down.
		VPHOVideo.initVideo(176,144,0);
		surfaceHolder= preview.getHolder();
	
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		VPHOCamera.selectCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		VPHOCamera.setDisplayOrientation(90);
        
        // Must run before VPHOCamera.camera is read for its parameters on the next lines.
        VPHOCamera.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT,this);
		
		Camera.Parameters parameters=VPHOCamera.camera.getParameters();
		Log.d(LOG_TAG,parameters.flatten());
		
		Log.i(LOG_TAG,"Trying to set parameters.setPreviewSize(176,144);");
		parameters.setPreviewSize(176,144);
		
		parameters.set("orientation", "portrait");
		Log.i(LOG_TAG,"Supported preview formats = "+ parameters.getSupportedPreviewFormats());
		Log.i(LOG_TAG,"Default preview format: "+parameters.getPreviewFormat());
		
		parameters.setPreviewFormat(ImageFormat.NV21);
		Log.i(LOG_TAG,"Current preview format: "+parameters.getPreviewFormat());
		
		// Reads fresh parameters from the camera rather than the edited local copy, so this logs
		// the size in effect before setParameters.
		Camera.Size parsize=VPHOCamera.camera.getParameters().getPreviewSize();
		Log.i(LOG_TAG,"PreviewSize : "+parsize.width+"x"+parsize.height+" Available");
		
		framerate=parameters.getPreviewFrameRate();
		
		// videofps is 1, so skipframes equals the frame rate; for example, 15 / 1 gives 15. It is
		// recomputed after the nearest supported rate is chosen.
		skipframes=framerate/videofps;
		Log.i(LOG_TAG,"Framerate : "+framerate+" Available");
		
		Log.i(LOG_TAG,"Framerates : "+parameters.getSupportedPreviewFrameRates());
		
		// A rate is applied only when getNearestFPS returns a positive value; otherwise the
		// camera's default rate stays in framerate.
		framerate = VPHOUtil.getNearestFPS(VPHOConstant.DEFAULT_FRAMERATE, parameters.getSupportedPreviewFrameRates());

		if (framerate>0)
		{
			Log.i(LOG_TAG,"FOUND Framerate : "+framerate+" Available");
			
			parameters.setPreviewFrameRate(framerate);
		}
		
		// onPreviewFrame uses this as the minimum gap in milliseconds between accepted frames.
		frameperiod = VPHOConstant.DEFAULT_FRAMEPERIOD;

        VPHOCamera.camera.setParameters(parameters);
        Log.i(LOG_TAG,"Checking parameters");
        Log.d(LOG_TAG,VPHOCamera.camera.getParameters().flatten());
        
        skipframes=framerate/videofps;
        Log.i(LOG_TAG,"Skipframes = "+skipframes);
   
        videobuffer=0;
			
		Log.i(LOG_TAG,"CALL=  "+vpcall+"  BUFFER="+videobuffer);

		videoContact1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The popup opens only on the press. Returning false leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showPopupWindow(v);
					
				}
				return false;
			}
		});

		// Shown in tvComent by updateDisplay until the timer task overwrites it with mm:ss.
		getDurationBuilder().append("Connecting...");
		applyButtons();
		updateDisplay();
		// Native video setup runs before RotateVideo and before startCamera begins delivering
		// frames to SendVideo.
		InitVideo();
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);

		// Camera id 0 reads the "back" key and id 1 reads "front". Any other id leaves rotation at
		// 0.
		switch (VPHOCamera.getCameraId())
		{
		case 0: rotation=settings.getInt("back", 0); break;
		case 1: rotation=settings.getInt("front", 0); break;
		}
		
		// Matching newrotation keeps onPreviewFrame from calling RotateVideo again for the same
		// value.
		newrotation=rotation;
		RotateVideo(rotation);
		
		VPHOCamera.startCamera();
	}      
	
	 public void doUpdatecallTime(){
			// Ticks every 1000 ms after a 1000 ms delay on the Timer thread, and only the label
			// update is posted to the UI thread. For example, calltime 125 gives minutes 2 and
			// seconds 5, shown as "02:05".
			callTimer.scheduleAtFixedRate(new TimerTask(){

				@Override
				public void run() {
					calltime++;		
					seconds = calltime;
					minutes = seconds/60;
					seconds = seconds%60;
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							tvComent.setText(""+String.format("%02d:%02d",minutes,seconds));
							
						}});
					Log.d(LOG_TAG,"Call time = " + calltime);
				}}, 1000,1000);
		}
		
		@Override
		public void onResume() {
		    Log.i(LOG_TAG,"onResume");
		    super.onResume();
		    PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		    // Releases any lock held from an earlier onResume before creating a new one, so locks
		    // do not pile up; onStop releases the current one.
		    if (wl != null && wl.isHeld()) wl.release();
		    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VPHOVideo");
		    wl.acquire();
		}
		
		@Override
		public void onStop() {
			Log.i(LOG_TAG,"onStop");
			
			wl.release();    
			super.onStop();
		}
	
		
	
	private void showPopupWindow(View v) {
		VideoTestPopupWindow popup = new VideoTestPopupWindow(v);
		popup.setOnMenuItemClickListener(miOnClickListener);
		// Places the popup 30% of the view's height down; a 400 px view gives an offset of 120.
		int h = v.getHeight()*30/100;

		popup.showLikeCenterPopDownMenu(0, h);
	}
	
	private VideoTestPopupWindow.OnMenuItemClickListener miOnClickListener = new VideoTestPopupWindow.OnMenuItemClickListener(){

		@Override
		public void onClick(View v, int itemId) {
			switch(itemId) {
			// The add-contacts item cycles the video rotation here.
			case VideoTestPopupWindow.MI_ADDCONTACTS: doRotateVideo(); break;
			default: break;
			}
		}
		
		
	};
	
	
	private void doDefault(View v){
		
	}
	
	private View.OnClickListener btnOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Dispatches on the view id. Ids not listed here go to the empty doDefault.
			switch(v.getId()) {
			case R.id.btnMute: doMute(); break;
			case R.id.btnEndcall: doEndcall(); break;
			case R.id.btnSwith: doSwithCam(); break;
			default: doDefault(v);break;
			}
		}
		
		
	};
	
	private void applyButtons(){
		btnMute = (Button)findViewById(R.id.btnMute);
		btnEndcall = (Button)findViewById(R.id.btnEndcall);
		btnSwitch=(Button)findViewById(R.id.btnSwith);
		
		btnMute.setOnClickListener(btnOnClickListener);
		btnEndcall.setOnClickListener(btnOnClickListener);
		btnSwitch.setOnClickListener(btnOnClickListener);
		
		// Starts with the icon that setMute uses for the unmuted state, matching flg_mute being
		// false.
		btnMute.setBackgroundResource(R.drawable.icon_square_mute2);
	}
	
	private void updateDisplay(){	
		tvTitle.setText(getContactBuilder());
		tvComent.setText(getDurationBuilder());
	}
	
	private void doMute(){
		setMute(!flg_mute);
	}

	private void doEndcall(){
		// Stops the timer and the camera first so no further frames reach SendVideo, then shuts
		// down native video before closing.
		callTimer.cancel();
		VPHOCamera.stopCamera();
		StopVideo();
		finish();
	}

	
	private void doSwithCam(){
		Log.d(LOG_TAG,"doSwithCam()");
		// After switching and stopping the camera, it relaunches the same intent with calltime
		// added. The new instance runs onCreate again, reopens the camera and reloads that
		// camera's stored rotation.
		VPHOCamera.switchCamera();
		VPHOCamera.stopCamera();
		callTimer.cancel();
		
		Intent intent=getIntent();
        Bundle b = new Bundle();
        b.putInt(EXTRA_CALLTIME, calltime);
        intent.putExtras(b);
        finish();
        startActivity(intent);	
        
    }
	

	
	// Cycles the video rotation (0..3) and stores it for the current camera
	private void doRotateVideo(){
		
		// Wraps from 3 back to 0. The value is only stored here; onPreviewFrame applies it on the
		// next accepted frame.
		newrotation++;
		if(newrotation>3) newrotation=0;
		
		Log.d(LOG_TAG,"Set Rotation to(" + newrotation + ")");
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
		SharedPreferences.Editor editor = settings.edit();
		
		switch (VPHOCamera.getCameraId())
		{
		case 0: editor.putInt("back", newrotation); break;
		case 1: editor.putInt("front", newrotation); break;
		}
		
		// commit writes synchronously, so a later onCreate, for example after a camera switch,
		// reads the new value.
		editor.commit();
		
		Log.d(LOG_TAG,"Preferences commited for camera" + VPHOCamera.getCameraId()+ " ,CAMERAROTATION : " + newrotation);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void doAddPaticipant(String vnumber){
	}

	private void doShowConference(){
		
	}
	
	
	private AudioManager am = null;
	
	int minutes;
	int seconds;
	
	
 
    private native void InitVideo();
    private native void StopVideo();
    /**
     * Takes the raw NV21 preview bytes and returns the buffer that becomes loopback.
     */
    private native byte[] SendVideo(byte[] rawframe,int framesize,int mode);
    private native void RotateVideo(int rotation);
	
	@Override
	public void onCallBack(){
		
		Log.d(LOG_TAG,"Call end from remote side");
		
		runOnUiThread(new Runnable (){
			
			@Override
			public void run() {
				
				Log.d(LOG_TAG,"CLosing Call Window");
				doEndcall();
				
			}
			
		});
		
	}
	
	@Override
	public Context getContext(){
		return this;
	}
	
	@Override
	public void NotifyRoutine(int uparam,int msg,int pcall,int param){
		
		Log.d(LOG_TAG,"NotifyRoutine:End");
		
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder,int format, int width,int height){
	
		Log.i(LOG_TAG,"surface Changed");
		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder){
		
		Log.i(LOG_TAG,"surface CREATED");
		try {
			if(VPHOCamera.camera != null)
			{
				Log.i(LOG_TAG,"preview inited");
				VPHOCamera.camera.setPreviewDisplay(holder);
				VPHOCamera.camera.setPreviewCallback(this);
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		Log.i(LOG_TAG,"surface DESTROYED");
	}
	
	
	
	/**
	 * Both modes decode the current loopback buffer with getRawBitmap(loopback, 0). synchronized
	 * serialises the direct call and the posted call.
	 */
	public synchronized void updatebitmap(int mode){
		
		if (mode==0)
		{
			
			
			videoContact1.setImageBitmap(VPHOVideo.getRawBitmap(loopback, 0));
			videoContact1.invalidate();
			
			
		}
		else
		{
			
			
			videoContact1.setImageBitmap(VPHOVideo.getRawBitmap(loopback, 0));
			videoContact1.invalidate();
			
			

		}
		
		
	}
	
	/**
	 * Cleared before a draw and set again once it finishes, so a frame is not queued for drawing
	 * while the previous draw is still pending.
	 */
	volatile boolean VideoOutReady=true;
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera){
			
		
		thisframetime=new Date().getTime();
		// Measured from the last accepted frame, not the last received one. The first frame sees
		// lastframetime 0 and is always accepted. With frameperiod 100, frames at 1000, 1050 and
		// 1120 ms are accepted, skipped (50 ≤ 100) and accepted (120 > 100).
		thisframeperiod = (thisframetime - lastframetime);
		
		if (thisframeperiod > frameperiod )   
		{
			Log.i(LOG_TAG,"Current Frame Period :" +  thisframeperiod);
			
			// Applies a rotation chosen in the popup on the camera thread, before the frame is
			// sent, so the native side rotates this frame too.
			if (newrotation!=rotation)
				{
				rotation=newrotation;
				Log.i(LOG_TAG,"Rotate from preview :" + rotation);
				RotateVideo(rotation);
				}
			
			// The counter is reset right away, so every frame that passes the period check is
			// sent.
			framecounter++;
			
			{
				framecounter=0;
				
				loopback=SendVideo(data,data.length,0);
				
				if (flg_mute)
				{
					
					
					if(VideoOutReady)
					{
						VideoOutReady=false;
						updatebitmap(0);
						VideoOutReady=true;
					}
					
				}
				else
				{	
					if(VideoOutReady)
					{
						VideoOutReady=false;
						
						runOnUiThread(new Runnable (){
							
							@Override
							public void run() {
								updatebitmap(1);
								VideoOutReady=true;	
							}
							
						});		
					}			
					
				}
			}
			
			lastframetime = thisframetime;
		}
		else 
		{
			Log.i(LOG_TAG,"Frame Period :" +  thisframeperiod + " Skipped"); 
		}
						
	}
	
	@Override
	public void onBackPressed(){
		//disable back button
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a volume key changes the volume, yet repeats still return true,
        // so holding the key does not keep adjusting it.
        boolean used = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getRepeatCount() == 0) doVolumeChange(AudioManager.ADJUST_RAISE);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getRepeatCount() == 0) doVolumeChange(AudioManager.ADJUST_LOWER);
        } else {
            used = super.onKeyDown(keyCode, event);
        }
        return used;
    }
	
	private int volume = 0;
	private void doVolumeChange(int vol) {
        if (am != null) {
            int mode = am.getMode();
            Log.d(LOG_TAG, "VOICE MODE:" + mode);
            // Adjusts STREAM_MUSIC and shows the system volume UI; the audio mode is only logged.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
        }
    }
	
}
