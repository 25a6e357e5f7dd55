/*
 * Shows a camera preview and records one MP4 clip with MediaRecorder, then lets the user send it,
 * retake it or cancel. onResume opens the camera chosen by the VIDEO_CAMERA extra and starts the
 * preview, and surfaceCreated attaches that preview to the SurfaceView. The first record tap
 * configures and prepares the recorder and starts it. A second tap, or reaching the duration or
 * size limit, stops it and shows a thumbnail in place of the preview. Send returns the file path
 * in the launching intent; retake and camera switch instead finish with RESULT_OK, the camera
 * index and an INTERMEDIATE flag. Camera and recorder are released in onPause and rebuilt in
 * onResume, and reflection reaches platform methods that exist only on some SDK levels.
 */
package com.altetia.ui.misc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOLockManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "VPHO:VPHOVideoRecorder";
	/**
	 * Static, so it is shared by every instance of this activity. onResume sets it from the
	 * intent, and startCamera overwrites it on SDK 9 and above. It picks the orientation hint and
	 * the next camera to switch to.
	 */
	private static int camId;
	private static final int BACK = 0;

	/**
	 * Dialog id that onCreateDialog recognises; any other id is passed to the superclass.
	 */
	private static final int IDD_SHOW_FINISH_SETTING = 10101;
	/**
	 * Intent extra keys. The first is read as a boolean, the second is written with the recorded
	 * path, and the third carries the camera index in both directions.
	 */
	public final static String CONTROLABLE_CRASH_VIDEO = "CONTROLABLE_CRASH_VIDEO";
	public final static String VIDEO_FILE_PATH = "VIDEO_FILE_PATH";
	public final static String VIDEO_CAMERA = "VIDEO_CAMERA";

	private MediaRecorder mediaRecorder;
	private SurfaceHolder surfaceHolder;
	private SurfaceHolder.Callback listener;

	private Button btnRecord;
	private Button btnSwitch;
	private Button btnCancel;
	private Button btnRetake;
	private Button btnSend;

	private SurfaceView svVideoSurfaceView;

	/**
	 * isRecording is true only between a successful mediaRecorder.start() and a stop.
	 * isRecordInited is true from initMediaRecorder until a stop, so a record tap configures the
	 * recorder only once per clip.
	 */
	private boolean isRecording;
	private ImageView ivPreviewImage;
	private boolean isRecordInited;
	private Timer videoTimer;
	private TextView tvTime;
	private ImageView ivRecSym;

	private Camera mCamera;
	private Contact mCurrentUser;
	/**
	 * Stays "" until the first record tap builds the output path, so Send before any recording
	 * returns an empty path.
	 */
	private String mVideoFilePath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		mCurrentUser = VPHOContactManager.getInstance()
		.getOwnerProfile();
		isRecording = false;
		isRecordInited = false;
		setContentView(R.layout.video_recorder);
		svVideoSurfaceView = (SurfaceView) findViewById(R.id.videoview);

		surfaceHolder = svVideoSurfaceView.getHolder();
		surfaceHolder.addCallback(this);
		ivRecSym = (ImageView) findViewById(R.id.camcorder_rec_symbol);
		// Push-buffer surfaces were required for camera preview on old platforms; newer platforms
		// ignore this setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		btnRecord = (Button) findViewById(R.id.camcorder_btn_record);
		btnRecord.setOnClickListener(recordButtonListener);
		btnCancel = (Button) findViewById(R.id.camcorder_btn_cancel);
		btnCancel.setOnClickListener(cancelButtonListener);

		btnSwitch = (Button) findViewById(R.id.camcorder_btn_switch);
		btnSwitch.setOnClickListener(switchButtonListener);

		btnRetake = (Button) findViewById(R.id.camcorder_btn_retake);
		btnRetake.setOnClickListener(retakeButtonListener);
		btnSend = (Button) findViewById(R.id.camcorder_btn_accept);
		// Reuses the launching intent as the result, adding the recorded file path.
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent resultIntent = getIntent();
				resultIntent.putExtra(VIDEO_FILE_PATH, mVideoFilePath);
				setResult(RESULT_OK, resultIntent);
				Log.d(TAG, " btnSend.setOnClickListener");
				finish();

			}
		});

		tvTime = (TextView) findViewById(R.id.camcorder_txt_time);
		ivPreviewImage = (ImageView) findViewById(R.id.videorecorder_imageview);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new recorder is built on each resume because onPause releases the previous one and
		// sets it to null.
		mediaRecorder = new MediaRecorder();
		if (getIntent().getExtras() != null) {
			// When the extra is missing, or there are no extras at all, the activity falls back to
			// camera 0.
			camId = getIntent().getExtras().containsKey(VIDEO_CAMERA) ? getIntent()
					.getExtras().getInt(VIDEO_CAMERA) : BACK;
		} else 
		{
			camId = BACK;
		}
		
		try {
			// If the camera cannot be opened, the activity finishes silently and no result is set
			// here.
			initCameraPreview(camId);
		} catch (Exception e) {
			finish();
			return;
		}

		// When the launching intent sets CONTROLABLE_CRASH_VIDEO, a message dialog appears over
		// the preview, unless the activity is already finishing.
		if(getIntent().getBooleanExtra(CONTROLABLE_CRASH_VIDEO,false))
		{
			if (!this.isFinishing())
			{
				this.showDialog(IDD_SHOW_FINISH_SETTING);  
			}
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops an active recording first so the file is finalised while the recorder still holds
		// the camera. Only then are the camera and the recorder released.
		if (isRecording) {

			if (NativeLib.getSDKNumber() >= 8) {
				stopRecordingAPI8();
			} else {
				stopRecordingPreAPI8();
			}
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		if (mediaRecorder != null) {

			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Undoes the LockScreen call made in startRecording.
		VPHOLockManager.UnLock(VideoRecorderActivity.this);
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);

	}

	private View.OnClickListener retakeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			doRetake();
		}
	};

	private View.OnClickListener recordButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Worked sequence. First tap: the recorder is not inited, so it is configured and
			// prepared; isRecording is false, so recording starts. Second tap: inited and
			// recording, so it stops.
			if (!isRecordInited) {
				initMediaRecorder(false);
				prepareMediaRecorder();
			}

			if (isRecording) {

				// Both stop paths do the same work, except that the SDK 8+ path also reconnects
				// the camera.
				if (NativeLib.getSDKNumber() >= 8) {
					stopRecordingAPI8();
				} else {
					stopRecordingPreAPI8();
				}

			} else {
			
				startRecording();
			}

		}

	};


	private void doRetake() {
		// Removes the clip just recorded and returns the current camera index with the
		// INTERMEDIATE flag, so no file path is reported back.
		File file = new File(mVideoFilePath);
		if (file.exists()) {
			file.delete();
		}
		Intent intent = getIntent();
		intent.putExtra(VIDEO_CAMERA, camId);
		intent.putExtra("INTERMEDIATE",true);
		setResult(RESULT_OK, intent);
		finish();

	}

	@TargetApi(8)
	protected void stopRecordingAPI8() {
		// Flags are cleared before stop(). If stop throws, the activity finishes at once, without
		// a thumbnail and without resetting the buttons.
		isRecordInited = false;
		isRecording = false;

		videoTimer.cancel();

		try {
			mediaRecorder.stop();
		} catch (Exception ex) {
			finish();
			return;
		}
		mediaRecorder.reset();
		ivRecSym.setVisibility(View.GONE);
		btnSend.setEnabled(true);
		btnRetake.setEnabled(true);
		btnCancel.setEnabled(true);
		// After a clip, only Send, Retake and Cancel stay usable. Record and Switch are disabled,
		// so each activity instance records at most one clip.
		btnRecord.setEnabled(false);
		btnSwitch.setEnabled(false);
		btnRecord.setBackgroundResource(R.drawable.icon_record);
		startTime = 0;
		try {
			// The camera was unlocked for MediaRecorder in initMediaRecorder; reconnect takes the
			// lock back, and a failure here is only printed.
			mCamera.reconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ivPreviewImage.setVisibility(View.VISIBLE);
		Bitmap previewBitmap = getVideoPreview(mVideoFilePath);
		if (previewBitmap != null) {
			ivPreviewImage.setImageBitmap(previewBitmap);
		} else {
			// getVideoPreview returns null when no thumbnail could be made, and a bundled drawable
			// is shown instead.
			ivPreviewImage.setImageResource(R.drawable.bl);
		}
		svVideoSurfaceView.setVisibility(View.GONE);
	}

	/**
	 * Same as stopRecordingAPI8 except that it skips Camera.reconnect, which needs SDK 8.
	 */
	protected void stopRecordingPreAPI8() {
		isRecordInited = false;
		isRecording = false;

		videoTimer.cancel();

		try {
			mediaRecorder.stop();
		} catch (Exception ex) {
			finish();
			return;
		}

		mediaRecorder.reset();
		ivRecSym.setVisibility(View.GONE);
		btnSend.setEnabled(true);
		btnRetake.setEnabled(true);
		btnCancel.setEnabled(true);
		btnRecord.setEnabled(false);
		btnSwitch.setEnabled(false);
		btnRecord.setBackgroundResource(R.drawable.icon_record);
		startTime = 0;
		ivPreviewImage.setVisibility(View.VISIBLE);
		Bitmap previewBitmap = getVideoPreview(mVideoFilePath);
		if (previewBitmap != null) {
			ivPreviewImage.setImageBitmap(previewBitmap);
		} else {
			ivPreviewImage.setImageResource(R.drawable.bl);
		}

		svVideoSurfaceView.setVisibility(View.GONE);



	}

	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	private View.OnClickListener switchButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			switchCamera();

		}
	};

	private void switchCamera() {

		// Runs only above SDK 8, where Camera.getNumberOfCameras exists; on older systems the
		// switch button does nothing.
		if (NativeLib.getSDKNumber() > 8) {
			try {
				// first get all of that reflect business out of the way
				Class<?> cameraClass = Class
						.forName("android.hardware.Camera");
				Method getNumberOfCamerasMethod = cameraClass
						.getDeclaredMethod("getNumberOfCameras");
				if (getNumberOfCamerasMethod != null) {

					int numberCams = (Integer) getNumberOfCamerasMethod.invoke(
							null, (Object[]) null);
					// Cycles through the cameras. With two cameras, camId 0 becomes 1 and camId 1
					// wraps to 0; with one camera the result is always 0. Each branch finishes the
					// activity rather than reopening the camera in place.
					if(numberCams <=1)
					{
						Log.d("VPHOVideoRecorder", "Camera is changing to back: " + camId);

						Intent intent = getIntent();
						intent.putExtra(VIDEO_CAMERA, 0);
						intent.putExtra("INTERMEDIATE",true);
						setResult(RESULT_OK, intent);
						finish();
					}
					else
					{
						if(camId < numberCams - 1)
						{
							Log.d("VPHOVideoRecorder", "Camera is changing to front: " + camId);
	
							Intent intent = getIntent();
							intent.putExtra(VIDEO_CAMERA, camId+1 );
							intent.putExtra("INTERMEDIATE",true);
							setResult(RESULT_OK, intent);
							finish();
						}
						else
						{
							Log.d("VPHOVideoRecorder", "Camera is changing to back: " + camId);

							Intent intent = getIntent();
							intent.putExtra(VIDEO_CAMERA, 0);
							intent.putExtra("INTERMEDIATE",true);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	
	@Override
	public void onBackPressed() {
		// Back is ignored on this screen
	}

	@SuppressLint("NewApi")
	private void startCamera(int cameraId) throws Exception {
		// stopCamera also clears surfaceHolder as well as the camera.
		if (mCamera != null) {
			stopCamera();
		}
		// Camera.open(int) needs SDK 9, so it is reached by reflection; older systems get the
		// default camera and camId is not updated.
		if (NativeLib.getSDKNumber() > 8) {
			Class<?> cameraClass = Class.forName("android.hardware.Camera"); 
			Method cameraOpenMethod = cameraClass
					.getMethod("open", int.class);
			camId = cameraId;
			Log.d("VPHOVideoRecorder", "CamID value " + camId);
			if (cameraOpenMethod != null) {
				mCamera = (Camera) cameraOpenMethod.invoke(null, camId);
			}
		} else {
			mCamera = Camera.open();
		}
		// A null camera becomes an exception, which onResume turns into finish().
		if (mCamera == null) {
			throw new Exception();
		}
		Camera.Parameters param = mCamera.getParameters();
		param.set("video-frame-format", "yuv420sp");
		mCamera.setParameters(param);
		// Rotates the preview 90 degrees for portrait display on SDK 8 and above.
		if (NativeLib.getSDKNumber() > 7) {
			mCamera.setDisplayOrientation(90);
		}
		mCamera.startPreview();
	}

	/**
	 * Above SDK 10, the supported sizes are fetched only to log their count, and 320x240 is
	 * returned either way. Below that, camera 0 gets 320x240 and any other camera gets 176x144.
	 */
	private int[] getSupportedVideoSize(int camId) {
		if (NativeLib.getSDKNumber() > 10) {

			try {
					Class<?> cameraClass = mCamera.getParameters().getClass();
					Method getSupportedVideoSizes = cameraClass
							.getDeclaredMethod("getSupportedVideoSizes");

					Log.d("VPHOVideoRecorder", "CamID value " + camId);
					if (getSupportedVideoSizes != null) {
						List<Camera.Size> sizes = (List<Camera.Size>) getSupportedVideoSizes
								.invoke(mCamera.getParameters(), (Object[]) null);
						if (sizes != null) {
							Log.d(TAG, "sizes:" + sizes.size());
						} else {
							Log.d(TAG, "sizes:null");
						}
						return new int[] { 320, 240 };
					}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return new int[] { 320, 240 };
		} else {
			if (camId== BACK) {
				return new int[] { 320, 240 };
			} else {
				return new int[] { 176, 144 };
			}

		}
	}

	private void stopCamera() {
		// Stops the preview before releasing the camera; after release the camera object must not
		// be used, so the field is nulled.
		mCamera.stopPreview();
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
		surfaceHolder.removeCallback(listener);
		surfaceHolder = null;
	}

	/**
	 * Uses ThumbnailUtils, available from SDK 8, through reflection. If the thumbnail call returns
	 * null, createBitmap throws, the catch swallows it, and null is returned.
	 */
	private Bitmap getVideoPreview(String fileName) {
		Bitmap bmp = null;
		Object[] argument = new Object[] { fileName, 3 };

		if (NativeLib.getSDKNumber() > 7) {

			try {
				// first get all of that reflect business out of the way
				Class<?> cameraClass = Class
						.forName("android.media.ThumbnailUtils");
				Method createVideoThumbnail = cameraClass.getDeclaredMethod(
						"createVideoThumbnail", new Class[] { String.class,
								int.class });
				if (createVideoThumbnail != null) {

					bmp = (Bitmap) createVideoThumbnail.invoke(null, argument);
					// An identity matrix, so createBitmap yields an unrotated copy of the
					// thumbnail.
					Matrix matrix = new Matrix();
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), matrix, true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bmp;
	}

	/**
	 * MediaRecorder.setOrientationHint needs SDK 9, so it is called by reflection; below that, or
	 * on any failure, no hint is set.
	 */
	private void setVideoRotation(int rotation, MediaRecorder aMediaRecorder) {
		Object[] argument = new Object[] { rotation };

		if (NativeLib.getSDKNumber() >= 9) {

			try {
				Class<?> cameraClass = Class.forName("android.media.MediaRecorder"); 
				Method createVideoThumbnail = cameraClass.getDeclaredMethod(
						"setOrientationHint", new Class[] { int.class });
				if (createVideoThumbnail != null) {

					Log.d("VideoRecorder",
							"VPHO:VideoRecorder ... DEBUG setVideoRotation: "
									+ argument[0]);
					createVideoThumbnail.invoke(aMediaRecorder, argument);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private void startRecording() {
		// The stop icon is shown before start(); if start() throws, the activity simply finishes.
		ivRecSym.setVisibility(View.VISIBLE);
		btnRecord.setBackgroundResource(R.drawable.icon_record_stop);
		try {
			mediaRecorder.start();
		} catch (Exception ex) {
			finish();
			return;
		}
		isRecording = true;
		btnSwitch.setEnabled(false);
		btnCancel.setEnabled(false);
		btnRetake.setEnabled(false);
		btnSend.setEnabled(false);
		// Elapsed time is measured from this wall-clock instant. Locking the screen keeps the
		// device awake until onStop unlocks it.
		startTime = new Date().getTime();
		updateTime();
		VPHOLockManager.LockScreen(VideoRecorderActivity.this);
	}

	/**
	 * The timer thread cannot touch views, so each tick posts to the UI thread. The first tick
	 * comes after one second, then one every second. Example: 75300 ms elapsed gives 75 s, then 1
	 * minute and 15 s, shown as "01:15".
	 */
	private synchronized void updateTime() {

		videoTimer = new Timer();
		videoTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				VideoRecorderActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						long currentTime = new Date().getTime();
						long second = (currentTime - startTime) / 1000;
						long minute = second / 60;
						second = second % 60;
						tvTime.setText(String.format("%02d:%02d", minute,
								second));
					}
				});

			}
		}, 1000, 1000);

	}

	/**
	 * Milliseconds since the epoch when recording began; 0 while not recording.
	 */
	long startTime = 0;

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		Log.d("VPHO:VIDEORECORDER", "VPHO:VIDEORECORDER:surfaceChanged");

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		try {
			// The surface may appear after onResume opened the camera, so the preview display is
			// attached here. A null camera only prints the exception.
			mCamera.setPreviewDisplay(arg0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d("VPHO:VIDEORECORDER", "VPHO:VIDEORECORDER:surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Log.d("VPHO:VIDEORECORDER", "VPHO:VIDEORECORDER:surfaceDestroyed");

	}

	private void initCameraPreview(int camId) throws Exception {
		Log.d(TAG, "Camera is init: " + camId);
		startCamera(camId);
	}

	private void initMediaRecorder(boolean useDefaultResolution) {

		// The output name is firstName_lastName_dd_MM_yyyy_HH_mm_ss.mp4 under the VPHOFiles folder
		// of the home directory.
		DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		Calendar cal = Calendar.getInstance();

		mVideoFilePath = VPHOConstant.VPHOHomeDir 
				+ "/"
				+ "VPHOFiles"
				+ "/"
				+ mCurrentUser.getFirstName()
				+ "_"
				+ mCurrentUser.getLastName() + "_"
				+ dateFormat.format(cal.getTime()) + ".mp4";
		// The camera must be unlocked before MediaRecorder can use it. The setters follow
		// MediaRecorder's required order: sources, then output format, then size and encoders,
		// then output file.
		mCamera.unlock();
		mediaRecorder.setCamera(mCamera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

		// The config flag defaults to false, so 640x480 is used unless the default-resolution
		// option is enabled.
		if (!VPHOConfigManager.getConfigBoolean(this, "is_use_default_resolution_video_rec", false)) {

			mediaRecorder.setVideoSize(640, 480);
			Log.d("VPHO:VIDEORECORDER", "VPHO:VIDEORECORDER: usePreDefine resolution");
		} 
		else
		{
			Log.d("VPHO:VIDEORECORDER", "VPHO:VIDEORECORDER: userDefaultResolution");	

		}
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// AAC audio on SDK 10 and above; otherwise the platform default audio encoder.
		if (NativeLib.getSDKNumber() >= 10) {// Gingerbread
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		} else {
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		}

		Log.d("VPHO:VideoRecorder", "device: " + android.os.Build.DEVICE);
		// Generic orientation hint, used only when no device-specific setup matched: 90 for camera
		// 0 and 270 for any other camera. setVideoRotation itself acts only on SDK 9 and above.
		if (!setMediaRecorderHacks()) {
			int orientHint = 0;
			if (NativeLib.getSDKNumber() > 7) {
				if (camId == 0) {
					orientHint = 90;
				} else {
					orientHint = 270;
				}
				setVideoRotation(orientHint, mediaRecorder);

			}
		}

		mediaRecorder.setOutputFile(mVideoFilePath);

		// Limits are 60000 ms (60 s) and 2,000,000 bytes. Reaching either one makes onInfoListener
		// stop the recording.
		mediaRecorder.setMaxDuration(60000);
		mediaRecorder.setMaxFileSize(2000000);
		mediaRecorder.setOnInfoListener(onInfoListener);
		isRecordInited = true;

	

	}

	@TargetApi(8)
	private boolean setMediaRecorderHacks() {
		int orientHint = 90;

		Log.d("VPHO:VideoRecorder",
				"VideoRecorder"
				+ " DEBUG . . . setMediaRecorderHacks: "
						+ Build.BRAND + "  " + Build.DEVICE);
		boolean hacked = false;
		if (Build.BRAND.equalsIgnoreCase("samsung")
				&& Build.DEVICE.equalsIgnoreCase("m0")) {
			mediaRecorder.setAudioEncodingBitRate(196608);
			mediaRecorder.setVideoEncodingBitRate(500000);
			mediaRecorder.setVideoFrameRate(20);
			if (camId != 0) {
				orientHint = 270;
			}
			setVideoRotation(orientHint, mediaRecorder);
			hacked = true;
		} else if (Build.BRAND.equalsIgnoreCase("samsung")
				&& Build.DEVICE.equalsIgnoreCase("GT-I9100")) {
			// Most likely Galaxy II
			mediaRecorder.setAudioEncodingBitRate(196608);
			mediaRecorder.setVideoEncodingBitRate(500000);
			mediaRecorder.setVideoFrameRate(20);
			if (camId != 0) {
				orientHint = 270;
			}
			setVideoRotation(orientHint, mediaRecorder);
			hacked = true;
		} else if (Build.BRAND.equalsIgnoreCase("samsung")
				&& Build.DEVICE.equalsIgnoreCase("maguro")) {
			// SAMSUNG / Galaxy Nexus HSPA+
			if (camId != 0) {
				orientHint = 270;
			}
			setVideoRotation(orientHint, mediaRecorder);
			hacked = true;
		} else if (Build.BRAND.equalsIgnoreCase("samsung")
				&& Build.DEVICE.contains("GT-S5830")) {
			mediaRecorder.setVideoSize(320,240);
			
			hacked = true;
		} else if (Build.BRAND.equalsIgnoreCase("samsung")
				&& Build.DEVICE.equalsIgnoreCase("GT-S6102")) {
			mediaRecorder.setVideoSize(320,240);
			hacked = true;
		}
		return hacked;
	}

	MediaRecorder.OnInfoListener onInfoListener = new MediaRecorder.OnInfoListener() {

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			// 800: max duration reached, 801: max file size reached
			if (what == 800 || what == 801) {

				if (NativeLib.getSDKNumber() >= 8) {
					stopRecordingAPI8();
				} else {
					stopRecordingPreAPI8();
				}

			}
		}
	};

	private void prepareMediaRecorder() {

		// The preview surface must be set before prepare(). Errors here are only printed, so a
		// later start() failure makes startRecording finish the activity.
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@TargetApi(8)
	@Override
	protected Dialog onCreateDialog(int id,Bundle args)
	{  
	    Dialog dialog;  
	 
	    if (id == IDD_SHOW_FINISH_SETTING) 
	    {  
	        VPHODialog alertInternetBuilder = new VPHODialog(this,R.style.Theme_Transparent);  
	        alertInternetBuilder.setTitle(getResources().getString(R.string.problemhappen));  
	     
	        alertInternetBuilder.setPositiveButton(R.string.ok,new View.OnClickListener() {  
	         @Override  
	         public void onClick(View v) { 
	       
	          
	             alertInternetBuilder.cancel();  
	          
	         }  
	        });   
	        alertInternetBuilder.setCancelable(true);  
	        alertInternetBuilder.setDescription(getResources().getString(R.string.vrecorder_msg));
	        
	        dialog = alertInternetBuilder;   
	    }
	    else
	    {
	    	dialog = super.onCreateDialog(id,args); 
	    }
	    return dialog;
	}  

}
