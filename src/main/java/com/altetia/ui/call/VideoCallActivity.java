/*
 * Runs one side of a video call. onCreate reads the call extras, resolves the peer to a contact
 * and builds the call participant. onResume then places or answers the call through NativeLib and
 * opens the camera. Each preview frame is throttled by elapsed time, passed with the call's video
 * buffer to the native SendVideo, and the returned bytes are drawn into the contact image view.
 * Call events arrive in NotifyRoutine, which starts the call clock, hands off to the conference
 * screen, or tears down audio, camera and the activity. Most exit paths clear NativeLib's
 * reference to this window before finishing.
 */
package com.altetia.ui.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.VPHONative;
import com.altetia.api.VPHOAudio;
import com.altetia.api.VPHOCamera;
import com.altetia.api.VPHOVideo;
import com.altetia.bean.CallParticipant;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOLockManager;
import com.altetia.service.VPHOService;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.util.AnimationUtil;
import com.altetia.util.BitmapUtil;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;
import com.altetia.util.VPHOUtil;
import com.altetia.widget.VideoCallPopupWindow;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The surface callback attaches the camera preview, the preview callback receives frames, and
 * VPHONative lets NativeLib deliver call events through NotifyRoutine and ask for a Context.
 */
public class VideoCallActivity extends Activity implements	SurfaceHolder.Callback, 
															Camera.PreviewCallback,
															VPHONative {
	/** Phan xu ly logic */
	private static final String LOG_TAG = "VPHO:VideoCall";
	/**
	 * Request code used by doMenuAddContacts and matched in onActivityResult.
	 */
	private static final int RC_TO_ADDCONTACT = 1;
	private static final int RC_TO_CONFERENCE = 2;
	private static final boolean CONFERENCE_MASTER = true;
	private static final boolean CONFERENCE_SLAVE = false;
	/**
	 * Holds the call id reported with the conference request event handled in NotifyRoutine case
	 * 27.
	 */
	private int mConferenceMasterCall = 0;
	
	/** Phan xu ly GUI */
	private ImageView ivContactVideo = null;
	private VideoView vvOwnVideo = null;
	private TextView tvTitle = null;
	private TextView tvComent = null;
	private Button btnMute = null;
	private LinearLayout btnEndcall = null;
	private LinearLayout llTitle = null;
	private Button btnSwitch = null;
	private TimerTask buttonTimerTask;
	private TimerTask loadingTimerTask;
	public AlertDialog adAlert = null;
	private LinearLayout rrLowQuality = null;
	private ImageView ivNetworkQuality = null;
	private ImageView ivPreviewBorder = null;
	private LinearLayout llBottomLayout;
	private CountDownTimer  titleTimer;
	private VPHOProgressDialog pdLoading = null;
	private boolean hasNetBeenAnimated = false;
	
	/**
	 * Stays true until the first onResume has placed or answered the call, so later resumes only
	 * reopen the camera.
	 */
	private boolean isInitVideo = true;
	/**
	 * Read from the extras; when true, initVideoCall answers the existing call before starting the
	 * clock.
	 */
	private boolean isNeedToAcceptCall = false;
	private boolean isMuted = false;
	/**
	 * When set, initVideoCall skips the ringer and the 40-second timeout and turns the speaker on
	 * at once, and case 10 of NotifyRoutine skips its speaker and volume setup.
	 */
	private boolean isFromVoiceToVideo = false;
	/**
	 * Native call handle. Zero means no call yet, so initVideoCall places one; only positive
	 * values are passed to svpDisconnectCall.
	 */
	private int mVpCall = 0;
	/**
	 * Id of the second call placed from the add-participant menu; when case 10 reports this id,
	 * the screen hands off to the conference as master.
	 */
	private int mVpCall2 = 0;
	private int mContactId2 = -1;
	private int mSkipCounter = 0;
	/**
	 * Native video buffer index for the call; a negative value makes initVideoCall disconnect and
	 * close.
	 */
	private int mVideoBuffer = -1;
	private int mFrameRate = 1;
	private int mVideoFps = 1;
	private int mSkipFrames = 0;
	private int mFrameCounter = 0;
	/**
	 * Minimum number of milliseconds between frames passed to SendVideo; onPreviewFrame drops
	 * frames that arrive sooner.
	 */
	private int mFramePeriod = 0;
	private int mVolume = 0;
	private int mVpCallNew = 0;
	private int mMinutes;	
	private int mSeconds;
	private AudioManager mAudioManager;
	
	private long mLastFrameTime = 0;
	private long mThisFrameTime = 0;
	private long mThisFramePeriod = 0;
	/**
	 * Call start time passed in the extras; a positive value lets a restarted instance keep the
	 * running clock.
	 */
	private volatile long mCallTime = 0;
	
	private String mVname = "";
	private String mCallNumber = "";
	private String mVNumber2 = "";
	
	private Contact mCurContact = null;
	private VPHOData mVphoData = null;
	private String mExtraFullName = null;
	public Timer callTimer = new Timer();
	public CallParticipant videoParticipant = null;
	
	/* Variables for timer */
	private TimerTask dismissTimerTask;
	private TimerTask dismissTimeoutTask;
	/**
	 * Set by initVideoCall for a new outgoing call and consumed once in onPostResume to start the
	 * dial tone.
	 */
	private boolean isInitRinger = false;
	/**
	 * Set in onPostResume; remote hang-up handling in NotifyRoutine waits until it is true before
	 * tearing down.
	 */
	private boolean isFinishedLoadingWindow = false;
	private final long DISMISS_VIEW_TIMEOUT = 1000L;
	private boolean isShowDialog = false;
	/**
	 * Set just before the camera-switch restart so onDestroy does not clear the mute state that
	 * the new instance inherits.
	 */
	private boolean isSwitchingCamera = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_caller);
        

        NativeLib.svpSetAcousticEchoCancellation(250);
        mAudioManager = VPHOAudio.getAudioManager();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Clears any system microphone mute; the call's own mute is applied separately through
        // setMute and svpMute.
        if (mAudioManager.isMicrophoneMute()) {
        	mAudioManager.setMicrophoneMute(false);
        }
        // Must run before the contact lookup because it fills mVname and mCallNumber.
        applyBundle(getIntent().getExtras());
        // Looks the contact up by name first, then by number; a number match replaces mVname with
        // the contact's name, and no match creates an unknown contact from mVname, so mCurContact
        // is never null afterwards.
        mCurContact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(mVname);
    	if(mCurContact==null) {
    		mCurContact = VPHOContactManager.getInstance().getContactByVNameOrVnumber(mCallNumber);
    		if(mCurContact!=null) {
    			mVname = mCurContact.getVname();
    		}
        	if(mCurContact==null) {
        		mCurContact = new Contact();
        		mCurContact.unknownContact(mVname);
        	}
    	}
    	videoParticipant = new CallParticipant(mCurContact);
    	videoParticipant.setStatusCall(getResources().getString(R.string.connecting));
    	
        // A five-second countdown with one-second ticks that hides the title bar and quality icon
        // when it finishes; touches on the video restart it, so the overlay stays up for five
        // seconds after the last touch.
        titleTimer = new CountDownTimer (5000, 1000){

			@Override
			public void onFinish() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							llTitle.setVisibility(View.GONE);
							ivNetworkQuality.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {

				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				Log.d(LOG_TAG,LOG_TAG+"|| Ticking: "+millisUntilFinished);
			}
        };
		
		applyWidgets();
		
	}
	
	/*
	 * Play a ringer tone
	 */
    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	
    	// The ringer is deferred until the window has resumed; the flag passed is false with a
    	// wired headset plugged in and true otherwise.
    	if (isInitRinger) {
	    	if (mAudioManager.isWiredHeadsetOn()) {
	    		VPHOAudio.dialPlayerStart(this, false);
	    	} else {
	    		VPHOAudio.dialPlayerStart(this, true);
	    	}
	    	
	    	isInitRinger = false;
    	}
    	
    	isFinishedLoadingWindow = true;
    }
    
    private void initVideoCall() {
    	
    	// A zero id means a new outgoing call; a nonzero id from the extras means an existing call
    	// is being taken over, including a restart after a camera switch.
    	if (mVpCall == 0) {
			mVpCall = VPHOCallManager.getMe().makeNewVideoCall(mCallNumber, mVname);
			if (mVpCall > 0) {
				if (!isFromVoiceToVideo) {
					isInitRinger = true;
					// If no event cancels dismissTimeoutTask within 40000 ms, doEndcall runs; case
					// 10 of NotifyRoutine cancels it.
					closeActivityWhenTimeout(getResources().getString(R.string.callfail), 40000);
				} else {
					Log.d(LOG_TAG, "isWiredHeadsedOn = " + mAudioManager.isWiredHeadsetOn());
		    		NativeLib.svpSpeaker(1);
				}
			} else {
				// makeNewVideoCall returned zero or less, so the camera is released and the
				// failure message shown before closing; the return skips the buffer setup below.
				VPHOCamera.stopCamera();
				closeActivityWithTimer(getResources().getString(R.string.callfail));
				return;
			}
    	} else {
	    	if (isNeedToAcceptCall) {
	    		// Any nonzero answer status counts as failure; on success the voice call window,
	    		// if one is registered, is told through onCallBack.
	    		int callstatus = NativeLib.svpAnswerCall(mVpCall);
    			// Answering failed, give up the call
    			if (callstatus != 0 ) {
    				VPHOCamera.stopCamera();
    				closeActivityWithTimer(getResources().getString(R.string.callfail));
    				return;
    			} else if (NativeLib.sVoiceCallWindow != null)
	    			NativeLib.sVoiceCallWindow.onCallBack();
    		}
	    	
	    	// A positive time carried over from a restart keeps the clock running from the
	    	// original start; otherwise the clock starts from zero.
	    	if (mCallTime > 0) {
	    		videoParticipant.setCallStart(mCallTime);
	    	} else {
	    		videoParticipant.setCallStart(0);
	    	}

    		Log.d(LOG_TAG, "isWiredHeadsedOn = " + mAudioManager.isWiredHeadsetOn());
    		NativeLib.svpSpeaker(1);
	    	// Starts the clock unless the passed time is negative; with the default 0, mCallTime
	    	// >= 0 is true, so the clock starts.
	    	doUpdatecallTime(mCallTime >= 0);
	    	ivNetworkQuality.setVisibility(View.VISIBLE);
	    	resizePreview();
			if (titleTimer != null) {
				titleTimer.start();
			}
    	}
    	
    	videoParticipant.setCall(mVpCall);
    	// Reached by both the new-call and existing-call branches. On a negative buffer the call
    	// is disconnected only if it has a valid handle, then the buffers are freed and the screen
    	// closes.
    	mVideoBuffer = NativeLib.svpgetVideoBuffer(mVpCall);
    	if (mVideoBuffer < 0) {
			if (mVpCall > 0 ) {
				NativeLib.svpDisconnectCall(mVpCall, mVname);
			}
			NativeLib.svpfreeVideoBuffers(0);
			closeActivityWithTimer(getResources().getString(R.string.callfail));
		}
    }
    
    /**
     * Always records the state, but the button image and native mute are applied only once btnMute
     * exists; applyWidgets calls this after finding the button, so a mute flag from the extras
     * reaches the native layer there.
     */
    private void setMute(final boolean value) {
		isMuted = value;
		if (btnMute != null)
		{
			if(value) {
				btnMute.setBackgroundResource(R.drawable.mute_active);
			} else {
				btnMute.setBackgroundResource(R.drawable.mute_inactive);
			}
			NativeLib.svpMute(isMuted);
		}
	}
    
    private void applyBundle(Bundle bundle) {
    	// Absent extras give call id 0 (place a new call), call time 0 and false flags; missing
    	// strings come back null.
    	mVpCall = bundle.getInt("EXTRA_CALLID",0);
    	mCallNumber =  bundle.getString("EXTRA_VNUMBER");
    	mCallTime = bundle.getLong("EXTRA_CALL_TIME", 0);
    	mVname = bundle.getString("EXTRA_VNAME");
    	isNeedToAcceptCall = bundle.getBoolean("EXTRA_NEED_TO_ACCEPT_CALL", false);
    	isFromVoiceToVideo = bundle.getBoolean("EXTRA_VOICE_TO_VIDEO", false);
    	isMuted = bundle.getBoolean("EXTRA_CALL_IS_MUTED", false);
    }
    
    /**
     * Shrinks the own-camera preview to a 100 dp square inside a 120 dp border image. The
     * preview's left and bottom margins are 18 and 21 dp against the border's 10 and 10, so the
     * preview sits 8 dp in from the border's left edge and 11 dp up from its bottom.
     */
    private void resizePreview() {
    	ViewGroup.LayoutParams lp = svPreviewFull.getLayoutParams();
    	ViewGroup.LayoutParams lpContainer = ivPreviewBorder.getLayoutParams();
    	ivPreviewBorder.setVisibility(View.VISIBLE);
    	// Resize width and height
		lp.width = BitmapUtil.dpToPixels(this, 100);
		lp.height = BitmapUtil.dpToPixels(this, 100);
		lpContainer.width = BitmapUtil.dpToPixels(this, 120);
		lpContainer.height = BitmapUtil.dpToPixels(this, 120);
		// Set size to video
		svPreviewFull.setLayoutParams(lp);
		((FrameLayout.LayoutParams) svPreviewFull.getLayoutParams())
		.setMargins(BitmapUtil.dpToPixels(this, 18), 0, 0, BitmapUtil.dpToPixels(this, 21));
		// Set size to Container
		ivPreviewBorder.setLayoutParams(lpContainer);
		((FrameLayout.LayoutParams) ivPreviewBorder.getLayoutParams())
		.setMargins(BitmapUtil.dpToPixels(this, 10), 0, 0, BitmapUtil.dpToPixels(this, 10));
    }
    
    /**
     * Releases any open camera before selecting and opening camera 1 with a 90-degree display
     * orientation.
     */
    private boolean initCamera() {
    	// Init properly camera
		VPHOCamera.stopCamera();
		VPHOCamera.selectCamera(1);
		VPHOCamera.setDisplayOrientation(90);
		VPHOCamera.openCamera(1 , this);
		try { 
			final Camera.Parameters parameters = VPHOCamera.camera.getParameters();
			// These preview sizes must match the width and height onPreviewFrame passes to
			// SendVideo, so the two places must change together.
			if (DeviceCompatibility.useVideoSmallerResolution()) {
				parameters.setPreviewSize(320, 240);
		    } else {
		    	parameters.setPreviewSize(176, 144);
		    }
			
			// Device-specific parameters chosen by Build.PRODUCT.
			if (!Build.PRODUCT.equalsIgnoreCase("XT910")) {
				parameters.set("orientation", "portrait");
			}
			if (Build.PRODUCT.equalsIgnoreCase("GT-P1000")) {
				parameters.set("camera-id", 2);
			}

        	// Uses the supported preview rate nearest the default and sets it only when that
        	// result is positive.
        	mFrameRate = VPHOUtil.getNearestFPS(VPHOConstant.DEFAULT_FRAMERATE, parameters.getSupportedPreviewFrameRates());
			if (mFrameRate > 0) {
	        	parameters.setPreviewFrameRate(mFrameRate);
	        }
	        mFramePeriod = VPHOConstant.DEFAULT_FRAMEPERIOD;
			
			
			VPHOCamera.camera.setParameters(parameters);
        
			mFrameRate = parameters.getPreviewFrameRate();
	        // For example, a 15 fps preview with mVideoFps at 1 gives mSkipFrames = 15.
	        mSkipFrames = mFrameRate / mVideoFps;
	        // Start the camera
			VPHOCamera.startCamera();
		} catch(Exception e) {
			doEndcall();
			return false;
		}
		return true;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		if (ActiveFrame.getMe() != null)
			ActiveFrame.getMe().DismissLoadingSpinner();
		// Registers this activity with NativeLib; the closing and hand-off paths set it back to
		// null.
		NativeLib.setVideoCallWindow(this);
		
	    // Start to make video callout
		if (isInitVideo) {
			try {
		    	new Thread(new Runnable() {
			    	
			    	@Override
			    	public void run() {
			    		initVideoCall();
			    	}
		    	}).run();
	    	} catch (Exception e) {}
			isInitVideo = false;
		}
        
		// The lock is taken only when the camera opened; onStop releases it.
		if (initCamera()) {
			VPHOLockManager.Lock(this, 1);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("VPHO:VideoCall", "onStop");
		VPHOLockManager.UnLock(this);
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("VPHO:VideoCall", "onDestroy");
		// Stops the call clock; the Timer is cancelled even when no clock was running.
		doUpdatecallTime(false);
		// Re-enables the keyguard and releases the service's wake lock only when the service
		// manages the keyguard.
		if (VPHOService.manageKeyGuard == true) {
            VPHOService.keyguardLock.reenableKeyguard();
            if (VPHOService.wakeLock != null && VPHOService.wakeLock.isHeld())
            	VPHOService.wakeLock.release();
        }
		
		// The old instance is destroyed while the restarted one is already running, so clearing
		// mute here during a camera switch would undo the mute state carried in the restart
		// extras.
		if (!isSwitchingCamera) {
			NativeLib.svpMute(false);
		}
		VPHOAudio.dialPlayerStop();
		// Nulled after cancelling because other callers check titleTimer for null before using it.
		if(titleTimer!=null) {
			titleTimer.cancel();
    		titleTimer = null;
    		
    	}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void showPopupWindow(View v){
		VideoCallPopupWindow popup = new VideoCallPopupWindow(v);
		popup.setOnMenuItemClickListener(miOnClickListener);
		// Places the popup 30 percent of the view's height below its anchor; an 800-pixel view
		// gives an offset of 240.
		int height = v.getHeight()*30/100;
		popup.showLikeCenterPopDownMenu(0, height);
		
	}
	
	/**
	 * Only the add-contacts item has an action; other ids are ignored.
	 */
	private VideoCallPopupWindow.OnMenuItemClickListener miOnClickListener = new VideoCallPopupWindow.OnMenuItemClickListener() {
		@Override
		public void onClick(android.view.View v, int itemId) {
			switch (itemId) {
			case VideoCallPopupWindow.MI_ADDCONTACTS:
				doMenuAddContacts();
				break;
			default:
				break;
			}
		}
		
	};
	
	/*
	 * UI USER ACTION
	 */
	private void applyWidgets() {
		btnMute = (Button)findViewById(R.id.btnMute);
		btnEndcall = (LinearLayout) findViewById(R.id.btnEndcall);
		btnSwitch = (Button)findViewById(R.id.btnSwith);
		btnMute.setOnClickListener(btnOnClickListener);
		btnEndcall.setOnClickListener(btnOnClickListener);
		btnSwitch.setOnClickListener(btnOnClickListener);
		// Called after btnMute is found so the mute flag from the extras takes effect.
		setMute(isMuted);
		
		tvTitle = (TextView)findViewById(R.id.titleName);
		tvComent = (TextView)findViewById(R.id.titleComent);
		ivContactVideo = (ImageView)findViewById(R.id.video_contact);
		ivPreviewBorder = (ImageView)findViewById(R.id.video_own_container);
		svPreviewFull = (SurfaceView)findViewById(R.id.video_own_preview);
		ivNetworkQuality = (ImageView)findViewById(R.id.video_call_quality);
		rrLowQuality = (LinearLayout)findViewById(R.id.video_call_quality_lay);
		llTitle = (LinearLayout)findViewById(R.id.titleLay);
		llBottomLayout = (LinearLayout)findViewById(R.id.bottomlay);
		
        // surfaceCreated on this holder attaches the camera preview once the surface exists.
        shHolderFull = svPreviewFull.getHolder();
        shHolderFull.addCallback(this);
        shHolderFull.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        svPreviewFull.setVisibility(View.VISIBLE);
        
        ivContactVideo.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventaction = event.getAction();

				switch (eventaction) {
				case MotionEvent.ACTION_DOWN: 
					// Show the title again, and the add-participant menu, while the call is connected
					if (NativeLib.svpGetCallStatus(mVpCall) == 8) {
						// Cancelling before start makes the five-second hide countdown restart
						// from full on each touch.
						if (titleTimer != null) {
							titleTimer.cancel();
						}
						llTitle.setVisibility(View.VISIBLE);
						ivNetworkQuality.setVisibility(View.VISIBLE);
						if (titleTimer != null) {
							titleTimer.start();
						}
						showPopupWindow(v);
					}
					break;
				}
				// Returns false so the touch is not consumed.
				return false;
			}
		});

        tvTitle.setText(StringUtil.removeVN(mCurContact.getFullName()));
        tvComent.setText(videoParticipant.getStatusCall());
        // The switch button stays disabled for two seconds, then enableButtonAfterTime turns it
        // back on.
        btnSwitch.setEnabled(false);
        
        // Run a timer to enable switch button
        enableButtonAfterTime(2000);
	}
	
	
	private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnMute:
					doMute();
					break;
				case R.id.btnEndcall:
					doEndcall();
					break;
				case R.id.btnSwith:
					doSwitchCamera();
					break;
				default:
					break;	
			}
		}
	};
	
	private void doMute() {
		setMute(!isMuted);
	}
	
	/**
	 * Stops tones and audio output and the clock, releases the camera, disconnects only a valid
	 * call handle, then shows the end message and finishes about a second later.
	 */
	private void doEndcall() {
		Log.d(LOG_TAG, "doEndCall()");
		VPHOAudio.dialPlayerStop();
		VPHOAudio.restoreAudioState();
		VPHOAudio.closeAudioOutput();
		doUpdatecallTime(false);
		VPHOCamera.stopCamera();
		if (mVpCall > 0 ) {
		  NativeLib.svpDisconnectCall(mVpCall, mVname);
		}
		closeActivityWithTimer(getResources().getString(R.string.callended));
	}

	/**
	 * Switches camera by restarting this activity on the same call: camera, clock, native window
	 * registration and audio output are released first, and the button is disabled with a
	 * two-second loading dialog.
	 */
	private void doSwitchCamera() {
        Log.d(LOG_TAG, "doSwithCam() isMuted?" + isMuted);
        btnSwitch.setEnabled(false);
        showLoadingDialog(2000);
		VPHOCamera.switchCamera();
		VPHOCamera.stopCamera();
		doUpdatecallTime(false);
		NativeLib.setVideoCallWindow(null);
		
		VPHOAudio.closeAudioOutput();
		// Restart this activity with the current call
		Intent intent = getIntent();
	    Bundle bundle = new Bundle();
	    bundle.putInt("EXTRA_CALLID", mVpCall);
	    bundle.putLong("EXTRA_CALL_TIME", videoParticipant.getCallStart());
	    bundle.putBoolean("EXTRA_NEED_TO_ACCEPT_CALL" , false);
	    bundle.putBoolean("EXTRA_CALL_IS_MUTED" , isMuted);
	    intent.putExtras(bundle);
	    // Must be set before finish so onDestroy sees it.
	    isSwitchingCamera = true;
	    finish();
	    startActivity(intent);
	}
	
	private void doMenuAddContacts() {
		Intent intent = new Intent(this, VideoCallAddContactActivity.class);
		startActivityForResult(intent, RC_TO_ADDCONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful add-contact result with data places the second call; the number is
		// kept for the conference hand-off.
		if ((RC_TO_ADDCONTACT == requestCode) && (resultCode == Activity.RESULT_OK)) {
			if (data != null) {
				Bundle extras = data.getExtras();
				mVNumber2 = extras.getString("EXTRA_VNUMBER");
				String vname = extras.getString("EXTRA_VNAME");
				doAddPaticipant(mVNumber2, vname);			
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void doAddPaticipant(String vnumber, String vname)
	{
		// The conference screen opens later, when NotifyRoutine case 10 reports this call id.
		mVpCall2 = VPHOCallManager.getMe().makeNewVideoCall(vnumber, vname);
	}
	
	/**
	 * Clears the native window registration and the dial tone, then passes both call ids, both
	 * numbers and the clock start to the conference screen; confmaster is true when this side
	 * added the participant and false when the remote side set up the conference.
	 */
	private void doShowConference(boolean confmaster)
	{
    	NativeLib.setVideoCallWindow(null);
		VPHOAudio.dialPlayerStop();
		Intent intent = new Intent(this, VideoConferenceActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putInt("EXTRA_CONF_VPCALL1", mVpCall);
	    bundle.putLong("EXTRA_CALL_TIME", videoParticipant.getCallStart());
	    bundle.putInt("EXTRA_CONF_VPCALL2", mVpCall2);
	    bundle.putString("EXTRA_CONF_VNUMBER1",videoParticipant.getVnumber());
	    bundle.putString("EXTRA_CONF_VNUMBER2", mVNumber2);
	    bundle.putBoolean("EXTRA_CONF_MASTER", confmaster);
	    intent.putExtras(bundle);
	    startActivity(intent);
	    finish();
	}
	
	/*
	 * Additional methods for incoming and end call from voice to video call
	 */
	public void onCallBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}
	
	/**
	 * Cancels the current timer every time; a cancelled Timer cannot be reused, so starting
	 * creates a new one that ticks every second after a one-second delay.
	 */
	synchronized public void doUpdatecallTime(final boolean start) 
	{
		callTimer.cancel();
		if (start) {
			callTimer = new Timer();
			callTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// Holds the activity lock that doUpdatecallTime and the conference
							// hand-off also use, so a tick does not interleave with them.
							synchronized (VideoCallActivity.this) {
								if (videoParticipant != null) {
									videoParticipant.updateCallTime();
									tvComent.setText(videoParticipant.getStatusCall());
									int quality = NativeLib.svpGetNetworkQuality();
									// Below 3 shows the low icon and fades the warning banner in
									// once; 3 shows the medium icon and above 3 the high icon.
									// Both of those fade the banner out only after a fade-in and
									// otherwise just hide it. Quality 2 then 4 gives one fade-in,
									// then one fade-out.
									if (quality < 3) {
										ivNetworkQuality.setImageResource(R.drawable.networkquality_low);
										rrLowQuality.setVisibility(View.VISIBLE);
										if (!hasNetBeenAnimated) {
											AnimationUtil.runFadeInAnimationOn(VideoCallActivity.this, rrLowQuality);
											hasNetBeenAnimated = true;
										}
										
									} else if (quality == 3) {
										ivNetworkQuality.setImageResource(R.drawable.networkquality_med);
										
										if (hasNetBeenAnimated) {
											AnimationUtil.runFadeOutAnimationOn(VideoCallActivity.this, rrLowQuality);
											hasNetBeenAnimated = false;
										} else {
											rrLowQuality.setVisibility(View.INVISIBLE);
										}
										
									} else {
										ivNetworkQuality.setImageResource(R.drawable.networkquality_high);
										
										if (hasNetBeenAnimated) {
											AnimationUtil.runFadeOutAnimationOn(VideoCallActivity.this, rrLowQuality);
											hasNetBeenAnimated = false;
										} else {
											rrLowQuality.setVisibility(View.INVISIBLE);
										}
									} 
								}
							}
						}
					});
				}
			}, 1000, 1000);
		}
	}
	
	
	/**
	 * Dispatches native call events by msg code; pcall is the call the event is about, which may
	 * be the main or the second call.
	 */
	public void NotifyRoutine(int uparam, int msg, int pcall, int param) {
		Log.d(LOG_TAG,"NotifyRoutine");
		switch (msg) {
			case 9:
				// Call info: busy or offline
				if (param == 6) {
				    ActiveFrame.getMe().CallIsBusy(this);
				} else if (param == 0) {
				    ActiveFrame.getMe().CallOffline(this);
				}
				break;
			case 10:
				// Stops the dial tone, cancels the 40-second timeout, restarts the camera only for
				// the main call, and starts the clock from zero.
				VPHOAudio.dialPlayerStop();
				if (!isFromVoiceToVideo) {
					NativeLib.svpSpeaker(1);
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				}

				if (dismissTimeoutTask != null) {
					dismissTimeoutTask.cancel();
				}
				if (pcall == mVpCall) {
					VPHOCamera.startCamera();
				}
				videoParticipant.setCallStart(0);
			    doUpdatecallTime(true);
			    
			    if (NativeLib.sVoiceCallWindow != null) {
			    	NativeLib.sVoiceCallWindow.onCallBack();
			    }
			    
			    // An event for the second call means the added participant joined, so this side
			    // enters the conference as master; otherwise the preview is shrunk and the title
			    // shown for five seconds.
			    if ((pcall == mVpCall2) && (mVpCall2 > 0)) {
					VPHOCamera.stopCamera();
					doShowConference(true);
			    } else {
			    	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ivNetworkQuality.setVisibility(View.VISIBLE);
			    			resizePreview();
						}
					});
			    	
					if (titleTimer != null) {
						titleTimer.start();
					} 
				}
				break;
			case 13:
				Log.d(LOG_TAG,LOG_TAG+"|| Call Established!");
			    // Restarts the clock; doUpdatecallTime cancels any running timer first, so
			    // repeated events never stack timers.
			    doUpdatecallTime(true);
	    		break;
			case 17:
				
				Log.d(LOG_TAG,"VideoCall DEBUG . . . Call end from remote side pcall:" + pcall + " mvpcall:" + mVpCall);
				// Only the main call's end tears down the screen; the dial tone and title timer
				// below are stopped for any call id.
				if (pcall == mVpCall) {
					// Wait for activity created
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(LOG_TAG,"isFinishedLoadingWindow"+isFinishedLoadingWindow);
					// Waits until onPostResume has run before tearing down.
					while (!isFinishedLoadingWindow) {}
					Log.d(LOG_TAG,"isFinishedLoadingWindow"+isFinishedLoadingWindow);
					
					// Audio and the clock are stopped on this thread; the tab, camera and window
					// registration are cleared on the UI thread before the delayed close.
					VPHOAudio.restoreAudioState();
					VPHOAudio.closeAudioOutput();
					doUpdatecallTime(false);
		
					runOnUiThread(new Runnable() {
						
						@Override
						public void run()
						{
							ActiveFrame.getMe().removeInCallTab();
							VPHOCamera.stopCamera();
							NativeLib.setVideoCallWindow(null);
							closeActivityWithTimer(getResources().getString(R.string.callended));
						}
					});
				}
				VPHOAudio.dialPlayerStop();
				if(titleTimer!=null) {
					titleTimer.cancel();
		    		titleTimer = null;
		    	}
				
				break;
			case 27:
				// Accepts the conference request on the main call and records the requesting call
				// id.
				NativeLib.svpAcceptConference(mVpCall, true);
				mConferenceMasterCall = pcall;
				break;
			case 28:
				Log.d(LOG_TAG,"Conference ESTABLISHED,Starting conf window");
				// The remote side built the conference, so its number is unknown and left empty,
				// and this side joins as slave.
				mVpCall2 = pcall;
				mVNumber2 = "";
				mContactId2 = 0;
				synchronized (this) {
					doShowConference(false);
				}
			
				break;
			default:
				break;
		}
		
	}
 
	/**************************************** Supporting class Android **********************************************************/

	/* Images and camera */
	public SurfaceHolder shHolderFull;
	public SurfaceView svPreviewFull;
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Nothing is attached if the camera is not open yet.
			if(VPHOCamera.camera!=null) {
				VPHOCamera.camera.setPreviewDisplay(holder);
				VPHOCamera.camera.setPreviewCallback(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	
	@Override
	public void onPreviewFrame(byte[] frameData, Camera camera) {
		// Frames within mFramePeriod ms of the last sent frame are dropped, and mLastFrameTime
		// advances only when a frame is sent. With a 100 ms period and frames every 40 ms, frames
		// at 0, 120 and 240 ms are sent.
		mThisFrameTime = new Date().getTime();
		mThisFramePeriod = mThisFrameTime - mLastFrameTime;
		
		if ( mThisFramePeriod > mFramePeriod ) {
			byte[] loopback;
			if (DeviceCompatibility.useVideoSmallerResolution()) {
				// These sizes must match the preview size set in initCamera.
				loopback = SendVideo(frameData, frameData.length, mVideoBuffer, 320, 240);
			} else {
				loopback = SendVideo(frameData, frameData.length, mVideoBuffer, 176, 144);
			}
			
			try {
				// Drawing errors are ignored so a bad frame does not stop later frames.
				ivContactVideo.setImageBitmap(VPHOVideo.getRawBitmap(loopback, mVideoBuffer));
			} catch (RuntimeException e) {

			}

			mLastFrameTime = mThisFrameTime;
		} 
	}
	
	/**
	 * An empty body makes the back key do nothing, so the call can only be left through the
	 * end-call button or a call event.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Implemented in the native library; passes the raw preview frame for the call's video buffer
	 * and returns bytes that onPreviewFrame draws.
	 */
	private native byte[] SendVideo(byte[] frameData, int frameSize, int buffer, int width, int height);

	/**
	 * Gives NativeLib a Context through the VPHONative interface.
	 */
	@Override
	public Context getContext() {
		return this;
	}
	
	private void showLoadingDialog(long howLong) {
		pdLoading = new VPHOProgressDialog(this, R.style.Theme_Transparent);
    	pdLoading.setMessage("Preparing");
    	pdLoading.setCanceledOnTouchOutside(false);
        pdLoading.show();

    	// The task cancels itself on its first run, so despite the two-second repeat rate the
    	// dialog is dismissed once, howLong ms after showing.
    	loadingTimerTask = new TimerTask() {
    		@Override
    		public void run() {
    			loadingTimerTask.cancel();
    			
    			runOnUiThread(new Runnable() {
    				
    				@Override
    				public void run() {
    					if(pdLoading!=null) {
    						try {
    							pdLoading.dismiss();
    						} catch (Exception e) {
    							
    						}
    					}
    				}
    			});

    		}
    	};

    	Timer loadingTimer = new Timer(true);
    	loadingTimer.scheduleAtFixedRate(loadingTimerTask, howLong, 2000);
	}
	
	private void enableButtonAfterTime(long howLong) {

    	// One-shot like the loading task; it re-enables the switch button howLong ms after being
    	// scheduled.
    	buttonTimerTask = new TimerTask() {
    		@Override
    		public void run() {
    			buttonTimerTask.cancel();
    			
    			runOnUiThread(new Runnable() {
    				
    				@Override
    				public void run() {
    					btnSwitch.setEnabled(true);
    				}
    			});

    		}
    	};

    	Timer loadingTimer = new Timer(true);
    	loadingTimer.scheduleAtFixedRate(buttonTimerTask, howLong, 2000);
	}
	
	private void closeActivityWhenTimeout(final String message, long duration) {
		// Kept in a field so case 10 of NotifyRoutine and closeActivityWithTimer can cancel it;
		// when it fires, it ends the call on the UI thread after duration ms.
		dismissTimeoutTask = new TimerTask() {

			@Override
			public void run() {
				dismissTimeoutTask.cancel();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						doEndcall();
					}
				});
				
			}
			
		};
		Timer uploadCheckerTimer = new Timer(true);
		uploadCheckerTimer.scheduleAtFixedRate(dismissTimeoutTask, duration, 2000);
	}
	
	private void closeActivityWithTimer(final String message) {
		// Cancels a pending call timeout so doEndcall cannot run again after the close has
		// started.
		if (dismissTimeoutTask != null) {
			dismissTimeoutTask.cancel();
		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				tvComent.setText(message);
			}
		});
		// Finishes about one second later, after the message has been shown, clearing the native
		// window registration first.
		dismissTimerTask = new TimerTask() {

			@Override
			public void run() {
				dismissTimerTask.cancel();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						NativeLib.setVideoCallWindow(null);
						finish();
					}
				});
				
			}
			
		};
		Timer uploadCheckerTimer = new Timer(true);
		uploadCheckerTimer.scheduleAtFixedRate(dismissTimerTask, 1000, 2000);
	}
}
