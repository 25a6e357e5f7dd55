/*
 * Runs a three-party video conference screen: it shows the device camera preview, hands each
 * accepted preview frame to the native layer through the first call's video buffer, and shows the
 * frames for the two remote parties side by side. onCreate reads two call handles, start times, a
 * master flag and the mute state from the intent extras, then opens and configures the camera,
 * registers this screen as the native video-call window and takes a video buffer per call. Native
 * events arrive in NotifyRoutine. An end on the first call tears the conference down, and an end
 * on the second hands the first call over to a one-to-one VideoCallActivity. A camera switch
 * restarts this activity with the same extras, and a one-second timer refreshes both participants'
 * status text.
 */
package com.altetia.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import com.altetia.constant.VPMSG;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOLockManager;
import com.altetia.util.BitmapUtil;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;
import com.altetia.util.VPHOUtil;
import com.altetia.widget.VideoCallPopupWindow;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SurfaceHolder.Callback to bind the camera preview to its surface,
 * Camera.PreviewCallback to receive frames, and VPHONative to take native call notifications.
 */
public class VideoConferenceActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, VPHONative {
	private static final String LOG_TAG = "VPHO:VideoConference";

	private TextView tvTitle1 = null;
	private TextView tvComent1 = null;

	private TextView tvTitle2 = null;
	private TextView tvComent2 = null;

	private Button btnMute = null;
	private Button btnEndcall = null;
	private Button btnSwitch = null;
	private Button btnCamoff = null;
	private Button btnCammon = null;
	private Button btnEndcallContact1 = null;
	private Button btnEndcallContact2 = null;

	private ImageView ivContact1Video = null;
	private ImageView ivContact2Video = null;
	private VideoView vvOwnVideo = null;

	private boolean isConferenceMaster = false;
	private boolean isMuted = false;
	/**
	 * Set only by doSwitchCamera, so that onDestroy keeps the mute state when this screen is
	 * restarted for a camera switch.
	 */
	private boolean isSwitchingCamera = false;

	private int mConferenceMasterCall = 0;

	public SurfaceView svPreview;
	public SurfaceHolder shSurfaceHolder;
	private Bitmap rawBitmap;
	private ByteBuffer mRgb565Buffer;

	/**
	 * Handle from the most recent NotifyRoutine call, or 0 before any arrives; onResume and the
	 * accepted-call case compare it with mVpCall1 to choose which participant's start time to
	 * reset.
	 */
	private int mVpCall = 0;
	/**
	 * Overwritten in applyBundle, which gives -1 when an extra is missing; doEndcall sets each
	 * handle to 0 once it has disconnected that call.
	 */
	private int mVpCall1 = 111;
	private int mVpCall2 = 222;

	/**
	 * Native buffer handles, where a negative value means allocation failed and onCreate then
	 * finishes. Buffer 1 receives the camera frames through SendVideo, and buffer 2 is read
	 * through getVideo.
	 */
	private int mVideobuffer1 = -1;
	private int mVideobuffer2 = -1;
	/**
	 * Static, so it is shared by every instance; onCreate clears it and doEndCallFromMaster sets
	 * it, and NotifyRoutine checks it so that a later end on the second call only unregisters the
	 * window instead of opening a one-to-one call.
	 */
	private static boolean isMasterEnd = false;
	@SuppressWarnings("unused")
	private int mSkipCounter = 0;
	private int mVideoBuffer = -1;

	/**
	 * Reset in onCreate from the camera's accepted rate; mSkipFrames is mFrameRate divided by
	 * mVideoFps.
	 */
	private int mFrameRate = 1;
	private int mVideoFps = 1;
	private int mSkipFrames = 0;
	private int mFrameCounter = 0;
	/**
	 * Minimum gap in milliseconds between processed preview frames; onPreviewFrame drops any frame
	 * that arrives sooner.
	 */
	private int mFramePeriod = 0;

	private long mLastFrameTime = 0;
	private long mThisFrameTime = 0;
	private long mThisFramePeriod = 0;

	/**
	 * Start times taken from the extras and copied into the participants, so a restarted screen
	 * keeps counting from the original start.
	 */
	private volatile long mCallTime1 = 0;
	private volatile long mCallTime2 = 0;

	private int mSeconds;
	private int mMinutes;

	private String mCallNumber = "";

	private VPHOData mVphoData = null;

	private Contact mCurContact;

	/**
	 * Lazily recreated by their getters if ever set to null.
	 */
	private StringBuilder mContactNameBuilder = new StringBuilder();
	private StringBuilder mDurationBuilder = new StringBuilder();

	public Timer callTimer = null;

	public CallParticipant videoParticipant1 = null;
	public CallParticipant videoParticipant2 = null;

	/**
	 * Handles only the add-contacts item, which leads to doMenuAddContacts.
	 */
	private VideoCallPopupWindow.OnMenuItemClickListener miOnClickListener = new VideoCallPopupWindow.OnMenuItemClickListener() {
		public void onClick(View v, int itemId) {
			switch (itemId) {
			case VideoCallPopupWindow.MI_ADDCONTACTS:
				doMenuAddContacts();
				break;
			}
		}
	};

	/**
	 * One listener serves every button; the per-contact end buttons, btnEndcall1 and btnEndcall2,
	 * have no case of their own and fall to doDefault.
	 */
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
			case R.id.btnCamoff:
				doCameraOff();
				break;
			case R.id.btnCammon:
				doCameraOn();
				break;
			default:
				doDefault(v);
				break;
			}

		}
	};

	private int volume = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(this,
				"YOUR_BUGSENSE_API_KEY");
		
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.setContentView(R.layout.video_conference);
		NativeLib.svpSetAcousticEchoCancellation(250);
		Log.i(LOG_TAG, "onCreate()");
		// Makes this screen the target of native notifications, which arrive in NotifyRoutine; the
		// teardown paths unregister it by passing null.
		NativeLib.setVideoCallWindow(this);
		Bundle extras = getIntent().getExtras();
		// Cleared before anything else so that a master end in an earlier conference does not
		// suppress this conference's second-call handling.
		isMasterEnd = false;
		if (extras != null) {
			applyBundle(extras);
		}

		// begin to find views
		tvTitle1 = (TextView) findViewById(R.id.titleName1);
		tvComent1 = (TextView) findViewById(R.id.titleComent1);

		tvTitle2 = (TextView) findViewById(R.id.titleName2);
		tvComent2 = (TextView) findViewById(R.id.titleComent2);

		ivContact1Video = (ImageView) findViewById(R.id.video_contact1);
		ivContact2Video = (ImageView) findViewById(R.id.video_contact2);

		// Both remote views show the waiting image until onPreviewFrame delivers the first decoded
		// frames.
		VPHOVideo
				.setWaitBitmap(BitmapUtil.decodeResource(getResources(),
						R.drawable.waiting_black));

		ivContact1Video.setImageBitmap(VPHOVideo.getWaitBitmap());

		ivContact2Video.setImageBitmap(VPHOVideo.getWaitBitmap());

		svPreview = (SurfaceView) findViewById(R.id.video_own);
		Log.i(LOG_TAG, "Init surfaceholder");
		shSurfaceHolder = svPreview.getHolder();
		shSurfaceHolder.addCallback(this);
		// Push buffers are the surface type the camera preview needs on older Android versions.
		shSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Log.i(LOG_TAG, "Open camera");
		VPHOCamera.selectCamera(1);
		VPHOCamera.setDisplayOrientation(0);

		// A camera still held from an earlier screen is stopped before camera 1 is opened, so the
		// open does not find the device in use.
		if (VPHOCamera.opened) {
			VPHOCamera.stopCamera();
		}

		VPHOCamera.openCamera(1, this);

		// Prepare Camera
		Camera.Parameters parameters = VPHOCamera.camera.getParameters();

		// onPreviewFrame passes the same width and height to SendVideo, so the sizes chosen here
		// must stay in step with the sizes used there.
		if (DeviceCompatibility.useVideoSmallerResolution()) {
			parameters.setPreviewSize(320, 240);
		} else {
			parameters.setPreviewSize(176, 144);
		}

		// Picks the supported rate nearest the default; a result that is not positive leaves the
		// camera's own rate unchanged.
		mFrameRate = VPHOUtil.getNearestFPS(
				VPHOConstant.DEFAULT_FRAMERATE,
				parameters.getSupportedPreviewFrameRates());

		if (mFrameRate > 0) {
			parameters.setPreviewFrameRate(mFrameRate);
		}
		// Calc Frame Period
		mFramePeriod = VPHOConstant.DEFAULT_FRAMEPERIOD;

		// The parameters are written, read back and written again, and mFrameRate ends up holding
		// the rate in the read-back copy, which is what the driver accepted. For example, a
		// request for 15 that the driver stores as 30 gives 30.
		VPHOCamera.camera.setParameters(parameters);
		parameters = VPHOCamera.camera.getParameters();
		VPHOCamera.camera.setParameters(parameters);

		mFrameRate = VPHOCamera.camera.getParameters()
				.getPreviewFrameRate();

		mFrameRate = parameters.getPreviewFrameRate();
		// Calculate skip Frames
		mSkipFrames = mFrameRate / mVideoFps;

		// Created here so that the failure path below and onStop have a timer to cancel;
		// doUpdatecallTime replaces it in onResume.
		callTimer = new Timer();
		if (getApplication() instanceof VPHOData) {
			mVphoData = (VPHOData) getApplication();
		} else {
			Log.d(LOG_TAG,
					"Can not get getApplication() instanceof VPHOData ");
		}
		// Each participant is built from the remote name of its call handle, and a name with no
		// saved contact gets a placeholder Contact through unknownContact.
		if (mVphoData != null) {

			Contact ct1 = VPHOContactManager.getInstance()
					.getContactByVNameOrVnumber(
							NativeLib.svpGetCallRemoteName(mVpCall1));
			Contact ct2 = VPHOContactManager.getInstance()
					.getContactByVNameOrVnumber(
							NativeLib.svpGetCallRemoteName(mVpCall2));

			if (ct1 == null) {
				Log.d(LOG_TAG, "contact1 == null ");
				ct1 = new Contact();
				ct1.unknownContact(NativeLib.svpGetCallRemoteName(mVpCall1));
			}
			if (ct2 == null) {
				Log.d(LOG_TAG, "contact2 == null ");
				ct2 = new Contact();
				ct2.unknownContact(NativeLib.svpGetCallRemoteName(mVpCall2));
			}

			videoParticipant1 = new CallParticipant(ct1);
			videoParticipant1.setStatusCall(this.getResources().getString(
					R.string.connecting));
			videoParticipant1.setCall(mVpCall1);

			videoParticipant2 = new CallParticipant(ct2);
			videoParticipant2.setStatusCall(this.getResources().getString(
					R.string.connecting));
			videoParticipant2.setCall(mVpCall2);

			// A positive time from the extras, for example after a camera switch, restores the
			// participant's original start so that the shown duration keeps running.
			if (mCallTime1 > 0) {
				videoParticipant1.setCallStart(mCallTime1);
			}
			if (mCallTime2 > 0) {
				videoParticipant2.setCallStart(mCallTime2);
			}

			if (!isConferenceMaster && mCallTime2 == 0) {
				videoParticipant2.setCallStart(mCallTime2);
			}

		} else {
			Log.d(LOG_TAG,
					"Can not get getApplication() instanceof VPHOData ");
			Log.d(LOG_TAG, "VPHOData not inited");
			finish();

		}

		// applyButtons also applies the mute state read from the extras, so the native mute
		// matches the button.
		applyButtons();
		updateDisplay();
		// Released in onStop, or below if a video buffer cannot be had.
		VPHOLockManager.Lock(this, 1);

		mVideobuffer1 = NativeLib.svpgetVideoBuffer(mVpCall1);
		mVideobuffer2 = NativeLib.svpgetVideoBuffer(mVpCall2);

		Log.i(LOG_TAG, "CALL=  " + mVpCall1 + "  BUFFER=" + mVideobuffer1);
		Log.i(LOG_TAG, "CALL=  " + mVpCall2 + "  BUFFER=" + mVideobuffer2);

		// FREE ALL BUFFERS IF IT FAILS
		synchronized (this) {
			if (mVideobuffer1 < 0) {

				Log.i(LOG_TAG, "VIDEO CALL BUFFER ERROR, force to clear buffers");
				NativeLib.svpfreeVideoBuffer(0);
				if (mVpCall1 > 0) {
					NativeLib.svpDisconnectCall(mVpCall1, "");
				}
				VPHOCamera.stopCamera();
				callTimer.cancel();
				VPHOLockManager.UnLock(this);
				finish();
			} else if (mVideobuffer2 < 0) {

				NativeLib.svpfreeVideoBuffer(0);
				if (mVpCall2 > 0) {
					NativeLib.svpDisconnectCall(mVpCall2, "");
				}
				VPHOCamera.stopCamera();
				callTimer.cancel();
				VPHOLockManager.UnLock(this);
				finish();
			}
		}
	}

	/**
	 * Widget object getters
	 */

	public StringBuilder getContactBuilder() {
		// The field is initialised at construction, so this normally returns the same builder on
		// every call.
		if (mContactNameBuilder == null) {
			mContactNameBuilder = new StringBuilder();
		}
		return mContactNameBuilder;
	}

	public StringBuilder getDurationBuilder() {
		if (mDurationBuilder == null) {
			mDurationBuilder = new StringBuilder();
		}

		return mDurationBuilder;
	}

	/**
	 * The flag is always stored, but the icon and the native mute change only once btnMute exists;
	 * applyButtons calls this again after it finds the button.
	 */
	private void setMute(boolean mute) {
		isMuted = mute;
		if (btnMute != null) {
			if (isMuted) {
				btnMute.setBackgroundResource(R.drawable.icon_square_mute);
			} else {
				btnMute.setBackgroundResource(R.drawable.icon_square_mute2);

			}
			Log.d(LOG_TAG, "Set MUTE:" + isMuted);
			NativeLib.svpMute(isMuted);
		}
	}

	/**
	 * Missing extras leave both call handles at -1, both times at 0, and the master and mute flags
	 * false.
	 */
	private void applyBundle(Bundle extras) {
		mVpCall1 = extras.getInt("EXTRA_CONF_VPCALL1", -1);
		mVpCall2 = extras.getInt("EXTRA_CONF_VPCALL2", -1);
		mCallNumber = extras.getString("EXTRA_CONF_VNUMBER1");
		mCallTime1 = extras.getLong("EXTRA_CALL_TIME", 0);
		mCallTime2 = extras.getLong("EXTRA_CONF_TIME2", 0);
		isConferenceMaster = extras.getBoolean("EXTRA_CONF_MASTER", false);
		isMuted = extras.getBoolean("EXTRA_CALL_IS_MUTED", false);
	}

	private void showPopupWindow(View v) {
		VideoCallPopupWindow mw = new VideoCallPopupWindow(v);
		mw.setOnMenuItemClickListener(miOnClickListener);
		int x = 0;
		// Anchors the popup 30 percent down the view, so a 200 px tall view gives a y of 60.
		int y = v.getHeight() * 30 / 100;
		mw.showLikeCenterPopDownMenu(x, y);
	}

	/**
	 * Only logs, so the camera-off and camera-on buttons have no other effect.
	 */
	private void doCameraOff() {
		Log.i(LOG_TAG, "doCameraOff()");
	}

	private void doCameraOn() {
		Log.i(LOG_TAG, "doCameraOn()");
	}

	private void doDefault(View v) {
		Log.i(LOG_TAG, "doDefault()");
	}

	private void applyButtons() {
		btnMute = (Button) findViewById(R.id.btnMute);
		btnEndcall = (Button) findViewById(R.id.btnEndcall);
		btnSwitch = (Button) findViewById(R.id.btnSwith);
		btnCamoff = (Button) findViewById(R.id.btnCamoff);
		btnCammon = (Button) findViewById(R.id.btnCammon);

		btnMute.setOnClickListener(btnOnClickListener);
		btnEndcall.setOnClickListener(btnOnClickListener);
		btnSwitch.setOnClickListener(btnOnClickListener);
		btnCamoff.setOnClickListener(btnOnClickListener);
		btnCammon.setOnClickListener(btnOnClickListener);

		btnEndcallContact1 = (Button) findViewById(R.id.btnEndcall1);
		btnEndcallContact1.setOnClickListener(btnOnClickListener);

		btnEndcallContact2 = (Button) findViewById(R.id.btnEndcall2);
		btnEndcallContact2.setOnClickListener(btnOnClickListener);

		// The per-contact end buttons are wired to the listener but are hidden from the start.
		btnEndcallContact1.setVisibility(View.GONE);
		btnEndcallContact2.setVisibility(View.GONE);

		setMute(isMuted);
	}

	/**
	 * A saved contact whose full name exceeds 19 characters is shown as the first initial, ". "
	 * and the last name, with the last name cut to 16 characters. For example, an 18-character
	 * last name shows as the initial plus its first 16 characters. A name with no saved contact
	 * shows the raw remote name.
	 */
	private void updateDisplay() {
		// contact1
		if (getApplication() instanceof VPHOData) {
			if (VPHOContactManager.getInstance().checkContactExistInDatabase(
					NativeLib.svpGetCallRemoteName(mVpCall1))) {
				Contact ct1 = VPHOContactManager.getInstance()
						.getContactByVNameOrVnumber(
								NativeLib.svpGetCallRemoteName(mVpCall1));
				if (ct1.getFullName().length() > 19) {
					if (ct1.getLastName().length() > 16) {
						tvTitle1.setText(String.valueOf(ct1.getFirstName()
								.substring(0, 1))
								+ ". "
								+ ct1.getLastName().substring(0, 16));
					} else {
						tvTitle1.setText(String.valueOf(ct1.getFirstName()
								.substring(0, 1))
								+ ". " + ct1.getLastName());
					}
				} else {
					tvTitle1.setText(ct1.getFullName());
				}
			} else {
				tvTitle1.setText(NativeLib.svpGetCallRemoteName(mVpCall1));
			}
			// contact2
			if (VPHOContactManager.getInstance().checkContactExistInDatabase(
					NativeLib.svpGetCallRemoteName(mVpCall2))) {
				Contact ct2 = VPHOContactManager.getInstance()
						.getContactByVNameOrVnumber(
								NativeLib.svpGetCallRemoteName(mVpCall2));
				if (ct2.getFullName().length() > 19) {
					if (ct2.getLastName().length() > 16) {
						tvTitle2.setText(String.valueOf(ct2.getFirstName()
								.substring(0, 1))
								+ ". "
								+ ct2.getLastName().substring(0, 16));

					} else {
						tvTitle2.setText(String.valueOf(ct2.getFirstName()
								.substring(0, 1))
								+ ". " + ct2.getLastName());
					}
				} else {
					tvTitle2.setText(ct2.getFullName());
				}
			} else {
				tvTitle2.setText(NativeLib.svpGetCallRemoteName(mVpCall2));
			}
		} else {
			tvTitle1.setText(NativeLib.svpGetCallRemoteName(mVpCall1));
			tvTitle2.setText(NativeLib.svpGetCallRemoteName(mVpCall2));
		}
	}

	private void doMute() {
		setMute(!isMuted);
	}

	/**
	 * Unregisters the window before the disconnects, so this screen is no longer the native target
	 * while its own calls are torn down. Each handle is zeroed so that it cannot be disconnected
	 * twice.
	 */
	private void doEndcall() {
		NativeLib.setVideoCallWindow(null);
		callTimer.cancel();
		VPHOCamera.stopCamera();

		NativeLib.svpStopConference();

		if (mVpCall1 > 0) {
			NativeLib.svpDisconnectCall(mVpCall1, "");
			mVpCall1 = 0;
		}
		if (mVpCall2 > 0) {
			NativeLib.svpDisconnectCall(mVpCall2, "");
			mVpCall2 = 0;
		}

		NativeLib.svpfreeVideoBuffers(0);
		VPHOAudio.restoreAudioState();
		VPHOAudio.closeAudioOutput();

		finish();
	}

	/**
	 * Restarts this activity through its own intent, carrying both handles, both participants'
	 * current start times, the master flag and the mute state, so that onCreate rebuilds the same
	 * conference. isSwitchingCamera is set before finish so that onDestroy leaves the mute state
	 * alone.
	 */
	private void doSwitchCamera() {
		Log.d(LOG_TAG, "doSwithCam()");

		VPHOCamera.switchCamera();
		VPHOCamera.stopCamera();

		callTimer.cancel();

		NativeLib.setVideoCallWindow(null);

		Intent i = getIntent();
		Bundle b = new Bundle();

		b.putInt("EXTRA_CONF_VPCALL1", mVpCall1);
		b.putInt("EXTRA_CONF_VPCALL2", mVpCall2);
		b.putLong("EXTRA_CALL_TIME", videoParticipant1.getCallStart());
		b.putLong("EXTRA_CONF_TIME2", videoParticipant2.getCallStart());
		b.putBoolean("EXTRA_CONF_MASTER", isConferenceMaster);
		b.putBoolean("EXTRA_CALL_IS_MUTED", isMuted);

		i.putExtras(b);
		isSwitchingCamera = true;
		finish();
		startActivity(i);

	}

	private void doMenuAddContacts() {
		Log.i(LOG_TAG, "doMenuAddContacts()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onResume");
		VPHOCamera.startCamera();
		doUpdatecallTime();

		if (mVpCall == mVpCall1) {
			videoParticipant1.setCallStart(0);
		} else if (mVpCall != 0) {
			videoParticipant2.setCallStart(0);
		}
		NativeLib.svpConferenceAll();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(LOG_TAG, "onStop");

		VPHOLockManager.UnLock(this);
		callTimer.cancel();

		EasyTracker.getInstance().activityStop(this);

	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().activityStart(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(LOG_TAG, "surface Changed");

	}

	/**
	 * Binds the preview to the new surface and registers this screen for frames; an IOException is
	 * only printed, which leaves the screen without a preview.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surface CREATED");
		try {
			VPHOCamera.camera
					.setPreviewDisplay(holder);

			VPHOCamera.camera.setPreviewCallback(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surface Destroyed");
	}

	/**
	 * Takes a raw preview frame with its size and dimensions for the given buffer and returns the
	 * bytes that are shown as the first contact's image.
	 */
	private native byte[] SendVideo(byte[] data, int size, int cBuffer,
			int width, int height);

	private native byte[] getVideo(int cBuffer);

	/**
	 * The first frame is always processed because mLastFrameTime starts at 0. After that, with a
	 * period of 100 ms, a frame 40 ms after the last processed one is dropped; mLastFrameTime
	 * advances only on processed frames. Both remote views are refreshed in the same pass.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		mThisFrameTime = new Date().getTime();
		mThisFramePeriod = mThisFrameTime - mLastFrameTime;

		if (mThisFramePeriod > mFramePeriod) {

			byte[] tp = null;
			if (DeviceCompatibility.useVideoSmallerResolution()) {
				tp = SendVideo(data, data.length, mVideobuffer1, 320, 240);
			} else {
				tp = SendVideo(data, data.length, mVideobuffer1, 176, 144);
			}

			ivContact1Video
					.setImageBitmap(VPHOVideo.getRawBitmap(tp, mVideobuffer1));

			tp = getVideo(mVideobuffer2);

			ivContact2Video
					.setImageBitmap(VPHOVideo.getRawBitmap(tp, mVideobuffer2));

			mLastFrameTime = mThisFrameTime;
		}
	}

	@Override
	public void onBackPressed() {
		// disable back button
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds step to volume, so 0 followed by +1 and then -2 gives -1.
	 */
	private void doVolumeChange(int step) {
		volume = volume + step;

	}

	public void doUpdatecallTime() {

		// A cancelled Timer cannot be rescheduled, so a fresh one is made on every call. First
		// tick after 1000 ms, then every 1000 ms. The work is posted to the UI thread because the
		// timer thread may not touch views.
		callTimer.cancel();
		callTimer = new Timer();
		callTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// Locked on the activity so that this refresh does not interleave with the
						// buffer-failure teardown or the second-call end handling.
						synchronized (VideoConferenceActivity.this) {
							videoParticipant1.updateCallTime();
							tvComent1.setText(videoParticipant1.getStatusCall());

							videoParticipant2.updateCallTime();
							tvComent2.setText(videoParticipant2.getStatusCall());
						}

					}
				});
			}
		}, 1000, 1000);

	}

	public void onCallBack() {
		Log.d(LOG_TAG, "onCallBack()");
	}

	public void NotifyRoutine(int uparam, int msg, int pcall, int param) {
		Log.d(LOG_TAG, "NotifyRoutine");
		// Recorded before the switch so that onResume and the accepted-call case see the latest
		// handle.
		mVpCall = pcall;
		switch (msg) {

		case VPMSG.VPMSG_CONFERENCEFAILED:
			Log.d(LOG_TAG, "VPMSG_CONFERENCEFAILED");
			// falls through to the call-ended handling
		case VPMSG.VPMSG_CALLENDED:
			Log.d(LOG_TAG, "VideoConference DEBUG . . . VPMSG_CALLENDED:"
					+ pcall + " mvpcall1:" + mVpCall1 + " mvcall2:" + mVpCall2);
			// For the first call, the notifying thread is blocked for 1000 ms before the master
			// teardown, and an interrupt during that sleep skips the teardown. A handle that
			// matches neither call is ignored.
			if (pcall == mVpCall1) {
				try {
					Log.d(LOG_TAG,
							"VideoConference DEBUG . . . VPMSG_CALLENDED sleep");
					Thread.sleep(1000);
					Log.d(LOG_TAG,
							"VideoConference DEBUG . . . VPMSG_CALLENDED wokeup");
					doEndCallFromMaster(uparam, msg, pcall, param);

				} catch (InterruptedException ie) {
				}
			} else if (pcall == mVpCall2) {
				// While the master has not ended, an end on the second call converts to a
				// one-to-one call with the first; otherwise the window is only unregistered.
				synchronized (this) {
					if (!isMasterEnd) {
						doEndCallFromSlave();
					} else {
						NativeLib.setVideoCallWindow(null);
					}
				}
			}
			break;
		case VPMSG.VPMSG_REMOTELYUNCONFERENCED:
			Log.d(LOG_TAG, "VPMSG_REMOTELYUNCONFERENCED " + mVpCall);
			break;

		case VPMSG.VPMSG_CONNECTTIMEOUT:
			Log.d(LOG_TAG, "VPMSG_CONNECTTIMEOUT");
			break;

		case VPMSG.VPMSG_CALLDISCONNECTED:
			Log.d(LOG_TAG, "VPMSG_CALLDISCONNECTED" + mVpCall);
			break;

		case VPMSG.VPMSG_CALLREFUSED:
			Log.d(LOG_TAG, "VPMSG_CALLREFUSED");
			// 6: remote side is busy
			if (param == 6) {
				ActiveFrame.getMe().CallIsBusy(null);
			}
			break;

		case VPMSG.VPMSG_CONFERENCEEND:
			Log.d(LOG_TAG, "VPMSG_CONFERENCEEND");
			break;

		case VPMSG.VPMSG_CALLACCEPTED:
			Log.d(LOG_TAG, "Call accepted on remote side");

			// Any handle other than the first call's resets the second participant's start.
			// updateDisplay touches views, so it is posted to the UI thread.
			if (mVpCall == mVpCall1) {
				videoParticipant1.setCallStart(0);
			} else {
				videoParticipant2.setCallStart(0);
			}
			NativeLib.svpConferenceAll();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateDisplay();
				}
			});

			break;

		}
		Log.d(LOG_TAG, "NotifyRoutine:End");
	}

	private void doEndCallFromMaster(int uparam, int msg, int pcall, int param) {
		Log.d(LOG_TAG, "VideoConference DEBUG . . . doEndCallFromMaster");
		// The notification is forwarded only to a registered window whose class name contains
		// "VideoCall". "class com.altetia.ui.call.VideoConferenceActivity" does not match, so this
		// activity never re-enters its own NotifyRoutine.
		if (NativeLib.sVideoCallWindow != null) {
			if (NativeLib.sVideoCallWindow.getClass().toString()
					.contains("VideoCall")) {
				NativeLib.sVideoCallWindow.NotifyRoutine(uparam, msg, pcall,
						param);
			}
		} else {
			NativeLib.setVideoCallWindow(null);
		}

		// Frees the media without disconnecting any call, then marks the master end so that a
		// later end on the second call does not start a one-to-one screen.
		callTimer.cancel();
		VPHOCamera.stopCamera();
		NativeLib.svpfreeVideoBuffers(0);
		VPHOAudio.restoreAudioState();
		VPHOAudio.closeAudioOutput();
		isMasterEnd = true;
		finish();
	}


	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unmutes on the way out, except on a camera switch, so that mute does not carry into the
		// next call.
		if (!isSwitchingCamera) {
			NativeLib.svpMute(false);
		}
	}

	/**
	 * Releases the same media as the master path, then opens VideoCallActivity for the first call.
	 * It passes the call's vnumber only when a contact is found by the remote name, and the first
	 * participant's start so that its duration continues.
	 */
	private void doEndCallFromSlave() {
		if (callTimer != null) {
			callTimer.cancel();
		}
		VPHOCamera.stopCamera();
		NativeLib.svpfreeVideoBuffers(0);
		VPHOAudio.restoreAudioState();
		VPHOAudio.closeAudioOutput();

		Intent intent = new Intent(ActiveFrame.getTabContext(),
				VideoCallActivity.class);

		Bundle b = new Bundle();
		b.putInt("EXTRA_CALLID", mVpCall1);
		Contact cu = VPHOContactManager.getInstance().getContactByVName(
				NativeLib.svpGetCallRemoteName(mVpCall1));
		if (cu != null) {
			b.putString("EXTRA_VNUMBER", cu.getVnumber());
		}

		if (videoParticipant1 != null) {
			b.putLong("EXTRA_CALL_TIME", videoParticipant1.getCallStart());
		}

		intent.putExtras(b);
		Log.d(LOG_TAG, "VideoConference DEBUG . . . Will start video call with pcall:"
				+ mVpCall1);
		startActivity(intent);

		finish();
	}

}
