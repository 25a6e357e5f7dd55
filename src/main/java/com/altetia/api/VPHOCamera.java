/*
 * Opens, previews and releases a single static Camera, and reports a rotation to native code.
 * openCamera picks how to open the camera by SDK level: reflection above 8, a device-specific
 * front-camera class at 8, and the default camera below that. The volatile flags opened, started
 * and stoped track the lifecycle, and stopCamera releases the camera on either path. switchCamera
 * flips camerafacing and sets cameraswitched, which blocks selectCamera until the next openCamera.
 * Rotation is read per facing from SharedPreferences and passed to NativeLib.svpSetCameraRotation.
 */
package com.altetia.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.altetia.NativeLib;
import com.altetia.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * camera management class
 */
public class VPHOCamera {

	/**
	 * variables
	 */
	public static Camera camera = null;

	/**
	 * Starts true, so stopCamera before any preview takes the release path meant for a camera that
	 * is only opened.
	 */
	public static volatile boolean stoped = true;
	public static volatile boolean started = false;
	public static volatile boolean opened = false;
	/**
	 * Set by switchCamera so that a later selectCamera cannot override the user's choice;
	 * openCamera clears it.
	 */
	public static volatile boolean cameraswitched = false;
	/**
	 * Last rotation sent to native code by setCameraRotation.
	 */
	public static volatile int camerarotation = 0;
	/**
	 * When zero, setCameraRotation forces rotation 0 and ignores stored values.
	 */
	public static volatile int displayorientation = 0;
	/**
	 * Defaults to CAMERA_FACING_FRONT and is compared directly with CameraInfo.facing when a
	 * camera is opened.
	 */
	public static volatile int camerafacing = 1;

	/**
	 * Constants 
	 */

	private static final String LOG_TAG = "VPHO:Camera";
	/**
	 * Preferences file holding int rotations under the keys "back" and "front".
	 */
	private static final String PREFS_NAME = "CAMERAROTATION";

	// Constants for 2.3
	public static final int CAMERA_FACING_BACK = 0;
	public static final int CAMERA_FACING_FRONT = 1;


	/**
	 * Returns the facing constant, not a device camera index.
	 */
	public static int getCameraId (){
		return camerafacing;
	}
	
	/**
	 * TO implement
	 */
	public static void initCamera() {

		// On Android >= 2.3 we can use android.hardware.Camera.getNumberOfCameras()
		// so here read the preferred camera 
		// and SWITCH_CAMERA_TAG to configure the active camera
	}

	public static void selectCamera(int cameraId) {
		if (!cameraswitched) {
			camerafacing = cameraId;
		}
	}

	/**
	 * opened is set only when a camera was obtained, so a failed open is retried on the next call.
	 * cameraswitched is cleared on every call, including when the camera is already open.
	 */
	public static void openCamera(int idx,Context context) {
		Log.i(LOG_TAG, "openCamera("+idx+")");

		if (!opened) {
			if (NativeLib.getSDKNumber() > 8) {
				camera = openFrontFacingCamera(context);
			} else if (NativeLib.getSDKNumber() == 8) {
				switch (camerafacing) {
				case (CAMERA_FACING_FRONT):
					camera = openFihFrontFacingCamera();
				if(camera == null) {
					camera = Camera.open();
				}
				break;
				default:
					camera = Camera.open();
				break;
				}
				setCameraRotation(camerarotation, context);
			} else if (NativeLib.getSDKNumber() < 8) {
				camera = Camera.open();
				setCameraRotation(camerarotation, context);
			}

			if (camera != null) {
				opened = true;
			}
		}else{
			Log.i(LOG_TAG, "openCamera():already opened");
		}

		cameraswitched = false;
		if(camera != null) {
			if (NativeLib.getSDKNumber() > 7) {
				Log.i(LOG_TAG, "setDisplayOrientation supported");
			}
		}
	}

	/**
	 * started is set even without a camera, so later calls skip startPreview until stopPreview or
	 * stopCamera clears it.
	 */
	public synchronized static void startCamera() {
		if( !started )
		{
			started = true;
			if ( camera != null ) {
				camera.startPreview();
				Log.i(LOG_TAG, "startCamera()" );
				stoped = false;
			}
		}
		Log.i(LOG_TAG, "startCamera()" );
	}

	public synchronized static void stopPreview() {
		Log.i(LOG_TAG, "stopPreview()");

		// Clearing stoped sends the next stopCamera down the full release path.
		started = false;
		stoped = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/**
	 * The first branch handles a camera whose preview ran. The second releases one that was opened
	 * but never previewed; opened is set only with a non-null camera.
	 */
	public synchronized static void stopCamera() {

		Log.i(LOG_TAG, "stopCamera()" );

		if( !stoped )
		{
			stoped = true;
			opened = false;

			Log.i(LOG_TAG, "stopCamera(Stoping)" );

			if(camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}

			started = false;
		}
		else if (opened)
		{			
			opened = false;
			Log.i(LOG_TAG, "stopCamera( Releasing opened camera )" );
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;			
		}

		Log.i(LOG_TAG, "stopCamera(Stoped)" );
	}

	
	/**
	 * Only changes camerafacing; the new camera is used on the next openCamera, and the SDK check
	 * merely logs.
	 */
	public static void switchCamera() {
		Log.i(LOG_TAG, "switchCamera()" );
		if (camerafacing == CAMERA_FACING_FRONT ) {
			camerafacing = CAMERA_FACING_BACK;
			Log.i(LOG_TAG, "Selected CAMERA_FACING_BACK Camera" );
		} else {
			camerafacing = CAMERA_FACING_FRONT;	
			Log.i(LOG_TAG, "Selected CAMERA_FACING_FRONT Camera" );
		}
		// Native api for camera.open(int) is available from SDK 9
		if (NativeLib.getSDKNumber() > 8){
			Log.i(LOG_TAG,"switchCamera() native api supported");
		}
		cameraswitched = true;
	}

	public static void setDisplayOrientation(int displayOrientation) {
		displayorientation = displayOrientation;
	}

	/**
	 * The stored value for the current facing wins when it is zero or more; otherwise the rotation
	 * argument is used. For example, with displayorientation 90 and no saved "front" entry,
	 * camerarotation becomes the argument.
	 */
	public static void setCameraRotation (int rotation, Context context) {
		Log.i(LOG_TAG,"camera"+camerafacing+" setCameraOrientation:"+rotation);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String cameraType = "";
		switch (camerafacing){
		case CAMERA_FACING_BACK:
			cameraType = "back";
			break;

		case CAMERA_FACING_FRONT:
			cameraType = "front";
			break;

		default:
			break;
		}
		if(displayorientation > 0){
			camerarotation = settings.getInt(cameraType, -1);
			if (camerarotation < 0){ 
				camerarotation = rotation;
			}
		} else {
			camerarotation = 0;
		}
		NativeLib.svpSetCameraRotation(camerarotation);	
	}

	/**
	 *   Opens by reflection the camera matching camerafacing (SDK >= 9), falling back to the default camera.
	 */
	public static Camera openFrontFacingCamera(Context context) {
		Camera c = null;

		try {
			Class cameraClass = Class.forName("android.hardware.Camera");
			Object cameraInfo = null;
			Field field = null;
			Field field_orient = null;


			int cameraCount = 0;

			// get cameras number
			Method get_camera_number =
			cameraClass.getMethod("getNumberOfCameras");
			if (get_camera_number != null)
				cameraCount = (Integer)
				get_camera_number.invoke(null, null);

			// get camera info

			// Class
			Class cameraInfoClass =
			Class.forName("android.hardware.Camera$CameraInfo");
			if (cameraInfoClass != null)
				cameraInfo = cameraInfoClass.newInstance();
			if (cameraInfo != null) {
				// filed id
				field = cameraInfo.getClass().getField("facing");
				field_orient = cameraInfo.getClass().getField("orientation");
			}

			Method get_camera = cameraClass.getMethod("getCameraInfo",
					new Class[]{int.class, cameraInfoClass});

			// Cameras are checked until one matching camerafacing opens. When none matches or
			// opening fails, the default camera below is used.
			if (get_camera != null &&
					cameraInfoClass != null &&
					field != null) {
				// The loop stops at the first camera that opens with a matching facing.
				for (int camIdx = 0; camIdx < cameraCount && c == null; camIdx++) {
					get_camera.invoke(null, camIdx, cameraInfo);
					int facing = field.getInt(cameraInfo);
					int orientation = field_orient.getInt(cameraInfo);
					Log.e(LOG_TAG, "facing:"+facing+"  orientation:"+orientation);
					if (facing == camerafacing) {
						try {
							Method open_camera = cameraClass.getMethod("open", int.class);
							if (open_camera != null)
								c = (Camera) open_camera.invoke(null, camIdx);

							Method setDisplayOrientation_camera = cameraClass.getMethod("setDisplayOrientation", new Class[] {int.class});
							if (setDisplayOrientation_camera != null)
								setDisplayOrientation_camera.invoke(c, displayorientation);

							int rotation = orientation;
							// Converts degrees to quarter turns, so an orientation of 270 passes 3
							// to setCameraRotation.
							int defaultNum = rotation / 90;

							setCameraRotation(defaultNum, context);

						} catch (RuntimeException e) {
							Log.e(LOG_TAG, "Camera failed to open: " + e.getLocalizedMessage());
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "ClassNotFoundException"+e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			Log.e(LOG_TAG, "NoSuchMethodException"+e.getLocalizedMessage());
		} catch (NoSuchFieldException e) {
			Log.e(LOG_TAG, "NoSuchFieldException"+e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, "IllegalAccessException"+e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			Log.e(LOG_TAG, "InvocationTargetException"+e.getLocalizedMessage());
		} catch (InstantiationException e) {
			Log.e(LOG_TAG, "InstantiationException"+e.getLocalizedMessage());
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "SecurityException"+e.getLocalizedMessage());
		}

		// Reached when reflection failed or no matching camera opened; this gives the default
		// camera, or null if that fails too.
		if (c == null) {
			try {
				Log.e(LOG_TAG, "Camera failed to open: default camera");
				c = Camera.open();
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "Camera failed to open: " + e.getLocalizedMessage());
			}
		}

		return c; // returns null if camera is unavailable
	}

	/**
	 *   Opens by reflection the front camera through the device specific FihFrontFacingCamera class.
	 */
	private static Camera openFihFrontFacingCamera() {
		// A missing class or method is logged and gives null, which makes openCamera fall back to
		// Camera.open.
		Camera c = null;


		try {
			Class cameraClass = Class.forName("android.hardware.FihFrontFacingCamera");
			Log.e(LOG_TAG, "Try open method ");
			Method open_camera = cameraClass.getMethod("getCamera");
			if (open_camera != null)
				c = (Camera) open_camera.invoke(null);
			else {
				Method setDisplayOrientation_camera = cameraClass.getMethod("setDisplayOrientation", new Class[] {int.class});
				if (setDisplayOrientation_camera != null)
					setDisplayOrientation_camera.invoke(c, displayorientation);
			}
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "ClassNotFoundException"+e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			Log.e(LOG_TAG, "NoSuchMethodException"+e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, "IllegalAccessException"+e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			Log.e(LOG_TAG, "InvocationTargetException"+e.getLocalizedMessage());
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "SecurityException"+e.getLocalizedMessage());
		}

		return  c; // returns null if camera is unavailable
	}
}
